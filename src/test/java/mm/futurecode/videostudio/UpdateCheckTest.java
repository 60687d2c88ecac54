/*
 * Checks the update checks that run on each activity resume and in the background poll job. A
 * check reads the release feed and the notice endpoint from FeedServer, which records every
 * request so the tests can count reads. A newer matching release opens an offer dialog whose
 * buttons decide how this version and later ones are downloaded, and new notices become
 * notifications when the permission is held. Host.resumeLater steps past the check throttle, and
 * Host.settle runs the worker results.
 */
package mm.futurecode.videostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.FeedServer;

/** The foreground check, notices, the update dialog and the background poll. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Used as a prefix against FeedServer's host, path and query records, so each fetch of the
     * feed file counts.
     */
    private static final String FEED = "apps-feed.example/AI-Recap-GitHub/apps/latest.json";
    /**
     * FeedServer returns a notice only for the matching app and with an id above the request's
     * since value; B has the larger id.
     */
    private static final String NOTICE_A =
            "{\"app\":\"ai-studio\",\"id\":7,\"title\":\"Title A\",\"message\":\"Text A\"}";
    private static final String NOTICE_B =
            "{\"app\":\"ai-studio\",\"id\":100012,\"title\":\"Title B\",\"message\":\"Text B\"}";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf(Host.app().getSystemService(NotificationManager.class));
    }

    private static void grantNotifications() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String text(int id, String key) {
        Notification n = notifications().getNotification(id);
        // Returns null when no notification with that id is currently posted.
        return n == null ? null : n.extras.getCharSequence(key).toString();
    }

    private static long reads(String prefix) {
        return FeedServer.REQUESTS.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void newerReleaseOffersUpdate() throws Exception {
        // Only the third entry matches both the app id and the package, so the offer has to come
        // from it; its versionName 2.0 appears in the title.
        Host.feed(Host.release(2, Host.APK_NAME).put("id", "other-app"),
                Host.release(2, Host.APK_NAME).put("packageName", "other.package"),
                Host.release(2, Host.APK_NAME));
        Host.resume();
        assertEquals("Future Code 2.0 Update",
                shadowOf(Host.dialogAfter(null)).getTitle().toString());
    }

    @Test
    public void refusedReleasesOfferNothing() throws Exception {
        // Each feed must open no dialog: versionCode 1, a signer digest taken from a single zero
        // byte, a malformed file digest, truncated JSON, and a missing file.
        String[] feeds = {
                Host.feedOf(Host.release(1, Host.APK_NAME)),
                Host.feedOf(Host.release(2, Host.APK_NAME)
                        .put("certificateSha256", Host.sha256(new byte[1]))),
                Host.feedOf(Host.release(2, Host.APK_NAME).put("sha256", "abc")),
                "{\"apps\": [",
                null, // no feed file: HTTP 404
        };
        ActivityController<MainActivity> main = null;
        for (String feed : feeds) {
            if (feed == null) {
                Files.delete(Host.APPS.resolve("latest.json"));
            } else {
                Host.write(Host.APPS.resolve("latest.json"), feed);
            }
            // The first round starts the activity, and later rounds wait 301 s so that every round
            // reaches the server.
            main = Host.resumeLater(main);
            Host.settle();
            assertNull(feed, Host.dialog());
        }
        // Five feeds give five reads: a refused or failed feed is still fetched on each check.
        assertEquals(feeds.length, reads(FEED));
    }

    @Test
    public void checkIsThrottledForFiveMinutes() throws Exception {
        Host.feed(Host.release(1, Host.APK_NAME));
        ActivityController<MainActivity> main = Host.resume();
        Host.settle();
        // Worked times: the first resume reads at 0 s, and the resume at 200 s falls inside the
        // five-minute window and reads nothing. resumeLater then adds 301 s, so the feed is read
        // again at 501 s, for 2 reads in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        main.pause().resume();
        Host.settle();
        Host.resumeLater(main);
        Host.settle();
        assertEquals(2, reads(FEED));
    }

    @Test
    public void noticesArePostedAndCursorMoves() throws Exception {
        grantNotifications();
        Host.notices(NOTICE_A, NOTICE_B);
        ActivityController<MainActivity> main = Host.resume();
        Host.await(() -> notifications().size() == 2);
        Host.settle();
        assertEquals("Title A", text(240007, Notification.EXTRA_TITLE));
        assertEquals("Text A", text(240007, Notification.EXTRA_TEXT));
        assertEquals("Title B", text(240012, Notification.EXTRA_TITLE));
        Host.app().getSystemService(NotificationManager.class).cancelAll();
        Host.resumeLater(main);
        Host.settle();
        // The next check asks only for notices after 100012, the highest id already posted, so
        // cancelled notices are not posted again.
        assertEquals(1, reads("notices.example/functions/v1/future-code-updates?app=ai-studio&since=100012"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void noticesWithoutPermissionKeepCursor() throws Exception {
        Host.notices(NOTICE_A);
        ActivityController<MainActivity> main = Host.resume();
        Host.settle();
        Host.resumeLater(main);
        Host.settle();
        assertEquals(0, notifications().size());
        // Without the permission nothing is posted and the cursor stays at 0, so both checks
        // request since=0.
        assertEquals(2, reads("notices.example/functions/v1/future-code-updates?app=ai-studio&since=0"));
    }

    /**
     * Answers the offer of version 2 with the button, which downloads it, then publishes version 3
     * and resumes after the throttle; returns the "started" dialog of the first download.
     */
    private static AlertDialog downloadThenPublishNext(int button) throws Exception {
        ActivityController<MainActivity> main = Host.answerOffer(Host.APK_NAME, button);
        assertEquals(1, Host.downloads().getRequestCount());
        AlertDialog started = Host.dialog();
        assertTrue(Host.message().startsWith("APK Download စတင်ပါပြီ"));
        // Version 3 is published only after the first download has started, so the next check
        // finds a release newer than the downloaded one.
        Host.feed(Host.release(3, Host.APK_NAME));
        Host.resumeLater(main);
        return started;
    }

    @Test
    public void autoDownloadOptInDownloadsLaterVersionsWithoutDialog() throws Exception {
        // The positive button opts in: version 3 is downloaded with only a started message and no
        // offer dialog.
        Host.dialogAfter(downloadThenPublishNext(AlertDialog.BUTTON_POSITIVE));
        assertEquals(2, Host.downloads().getRequestCount());
        assertTrue(Host.message().startsWith("APK Download စတင်ပါပြီ"));
    }

    @Test
    public void downloadNowAsksAgainForNextVersion() throws Exception {
        AlertDialog started = downloadThenPublishNext(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button downloads only this version, so version 3 is offered by dialog again
        // and nothing more is downloaded.
        assertEquals("Future Code 3.0 Update",
                shadowOf(Host.dialogAfter(started)).getTitle().toString());
        assertEquals(1, Host.downloads().getRequestCount());
    }

    @Test
    public void laterIsNotAskedAgainInProcess() throws Exception {
        ActivityController<MainActivity> main =
                Host.answerOffer(Host.APK_NAME, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog offered = Host.dialog();
        // The negative button closes the offer; a later check in the same process opens no new
        // dialog and downloads nothing.
        assertFalse(offered.isShowing());
        Host.resumeLater(main);
        Host.settle();
        assertSame(offered, Host.dialog());
        assertEquals(0, Host.downloads().getRequestCount());
    }

    @Test
    public void pollPostsNoticesAndEachReleaseOnce() throws Exception {
        grantNotifications();
        Host.notices(NOTICE_A);
        Host.feed(Host.release(2, Host.APK_NAME));
        for (int run = 0; run < 2; run++) {
            FutureCodeUpdateApp.PollJob job =
                    Robolectric.buildService(FutureCodeUpdateApp.PollJob.class).create().get();
            // True means the job continues after returning; the test then waits until the job
            // reports itself finished.
            assertTrue(job.onStartJob(null));
            ShadowJobService shadow = shadowOf(job);
            Host.await(shadow::getIsJobFinished);
            assertTrue(shadow.getIsJobFinished());
            assertFalse(shadow.getIsRescheduleNeeded());
            if (run == 0) {
                assertEquals("Title A", text(240007, Notification.EXTRA_TITLE));
                assertEquals("Future Code Update", text(330000, Notification.EXTRA_TITLE));
                // Clearing the first run's notifications lets the second run's output be seen on
                // its own.
                Host.app().getSystemService(NotificationManager.class).cancelAll();
            }
        }
        // The second run finds the same version 2 and does not post its release notification
        // again.
        assertNull(notifications().getNotification(330000));
    }
}
