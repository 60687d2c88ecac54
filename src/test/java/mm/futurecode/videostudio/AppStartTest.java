/*
 * Checks what the app does when it starts from its manifest and when its launcher activity first
 * resumes. The application class creates the notification channel and schedules a single periodic
 * poll job. The activity asks for the notification permission only when it is not already granted,
 * and only once per activity.
 */
package mm.futurecode.videostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app as the manifest starts it, and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersChannelAndPoll() {
        Application app = Host.app();
        assertTrue(app instanceof FutureCodeUpdateApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("fc_owner_updates"));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(1032194, job.getId());
        assertEquals(FutureCodeUpdateApp.PollJob.class.getName(), job.getService().getClassName());
        // 21,600,000 ms is six hours; the job accepts any network and is not persisted across
        // reboots.
        assertEquals(21600000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertFalse(job.isPersisted());
        // A later process start leaves the pending job, and so its period, as it is.
        Host.restart();
        assertSame(job, app.getSystemService(JobScheduler.class).getPendingJob(1032194));
        // The manifest must declare a launcher entry for the package, or this intent would be
        // null.
        assertNotNull(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void notificationPermissionAskedOnce() {
        ActivityController<MainActivity> main = Host.resume();
        ShadowActivity shadow = shadowOf(main.get());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(4046, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A pause and resume of the same activity must not ask again: the last request is still
        // the very object recorded on the first resume.
        main.pause().resume();
        assertSame(request, shadow.getLastRequestedPermission());
    }

    @Test
    public void grantedPermissionIsNotAsked() {
        shadowOf(Host.app()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Host.resume().get();
        // When the permission is already held, the first resume makes no request at all.
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
