/*
 * Follows an update from the offer dialog to the installer. Each test publishes a release, presses
 * the dialog's download button, lets Host carry out the download manager's transfer, and then
 * resumes the activity so the app verifies the file and shows its result. The tests cover which
 * file URLs are accepted, where the file is saved, and how a failed or altered download is dropped
 * so that a restarted process offers the version again. They also check that installing first asks
 * for unknown sources and checks the file once more.
 */
package mm.futurecode.videostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

/** The download, its verification on resume, and the hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {
    /**
     * These must match the app's texts exactly: messages are compared by prefix and the verified
     * dialog's title by equality.
     */
    private static final String STARTED = "APK Download စတင်ပါပြီ";
    private static final String REFUSED = "Update Download စတင်မရပါ";
    private static final String VERIFIED = "Update Download ပြီးပါပြီ";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static boolean tracked() {
        // The app stores the download it is tracking under this key; mode 0 is private.
        return Host.app().getSharedPreferences("fc_update_v2", 0).contains("download_id");
    }

    /** Offers the update APK and presses "ယခု Download". */
    private void downloadNow() throws Exception {
        main = Host.answerOffer(Host.APK_NAME, AlertDialog.BUTTON_NEUTRAL);
    }

    /** After a process restart the same version is offered again. */
    private static void offeredAgainAfterRestart() throws Exception {
        // The current dialog is kept so that the wait below ends only on a dialog that the new
        // process opens.
        AlertDialog last = Host.dialog();
        Host.restart();
        Host.resume();
        assertEquals("Future Code 2.0 Update",
                shadowOf(Host.dialogAfter(last)).getTitle().toString());
    }

    /** Downloads the update, lets the host finish the transfer and resumes for the verification. */
    private AlertDialog downloaded() throws Exception {
        downloadNow();
        AlertDialog started = Host.dialog();
        // The first download request gets id 0; transfer fetches the feed's APK over HTTPS into
        // the request's destination and then marks it successful.
        Host.transfer(0, DownloadManager.STATUS_SUCCESSFUL);
        main.pause().resume();
        return Host.dialogAfter(started);
    }

    @Test
    public void relativeFileDownloadsIntoAppDownloads() throws Exception {
        downloadNow();
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(Host.downloads().getRequest(0));
        // A bare file name in the feed resolves against the folder of the feed that lists it.
        assertEquals("https://apps-feed.example/AI-Recap-GitHub/apps/" + Host.APK_NAME,
                request.getUri().toString());
        File expected = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "future-code-ai-studio-v2.apk");
        // The file goes into the app's own external Downloads folder, under a name the app chooses
        // rather than the feed's name.
        assertEquals(expected.getPath(), request.getDestination().getPath());
        assertTrue(Host.message().startsWith(STARTED));
    }

    @Test
    public void downloadUrlRules() throws Exception {
        // The refused cases are plain HTTP, an explicit port, user info, a fragment, the feed's
        // path on another host, and a file that does not end in .apk. The accepted cases show that
        // host and path are judged as a pair, and that the extension matches in any case.
        String[][] cases = {
                {"http://apps-feed.example/AI-Recap-GitHub/apps/a.apk", REFUSED},
                {"https://apps-feed.example:8443/AI-Recap-GitHub/apps/a.apk", REFUSED},
                {"https://user@apps-feed.example/AI-Recap-GitHub/apps/a.apk", REFUSED},
                {"https://apps-feed.example/AI-Recap-GitHub/apps/a.apk#x", REFUSED},
                {"https://studio-cdn.example/AI-Recap-GitHub/apps/a.apk", REFUSED},
                {"https://apps-feed.example/AI-Recap-GitHub/apps/a.zip", REFUSED},
                {"https://studio-cdn.example/_cdn/static/a.APK", STARTED},
                {"https://updates-worker.example/updates/a.apk", STARTED},
        };
        AlertDialog previous = null;
        for (int i = 0; i < cases.length; i++) {
            // Each round publishes a higher versionCode, from 2 to 9, so every round offers a
            // release newer than the last one; resumeLater steps past the throttle.
            Host.feed(Host.release(2 + i, cases[i][0]));
            main = Host.resumeLater(main);
            Host.dialogAfter(previous);
            Host.press(AlertDialog.BUTTON_NEUTRAL);
            previous = Host.dialog();
            assertTrue(cases[i][0], Host.message().startsWith(cases[i][1]));
        }
        // Only the last two cases reach the download manager.
        assertEquals(2, Host.downloads().getRequestCount());
    }

    @Test
    public void verifiedDownloadIsOfferedOnce() throws Exception {
        AlertDialog offered = downloaded();
        assertEquals(VERIFIED, shadowOf(offered).getTitle().toString());
        main.pause().resume();
        // A later check of the feed comes after any second verification on the one worker.
        Host.resumeLater(main);
        Host.settle();
        // The verified dialog must still be the latest one, so neither the second resume nor the
        // feed check opened another dialog.
        assertSame(offered, Host.dialog());
    }

    @Test
    public void verificationLeftBeforeItsResultIsRedoneOnResume() throws Exception {
        downloadNow();
        AlertDialog started = Host.dialog();
        Host.transfer(0, DownloadManager.STATUS_SUCCESSFUL);
        // This resume starts the verification, and the pause that follows comes before its result
        // has run.
        main.pause().resume();
        main.pause();
        // The verification result runs here, while the activity is paused; the test still expects
        // the next resume to bring up the verified dialog.
        Host.settle();
        main.resume();
        assertEquals(VERIFIED, shadowOf(Host.dialogAfter(started)).getTitle().toString());
    }

    @Test
    public void tamperedDownloadIsRemoved() throws Exception {
        // Appending one byte to the served copy makes its SHA-256 differ from the digest that
        // Host.release takes of the untouched update APK.
        Files.write(Host.APPS.resolve(Host.APK_NAME), new byte[]{1}, StandardOpenOption.APPEND);
        downloaded();
        assertTrue(Host.message().startsWith("APK Security"));
        // The app removes the request from the download manager and forgets the id it was
        // tracking.
        assertEquals(0, Host.downloads().getRequestCount());
        assertFalse(tracked());
        offeredAgainAfterRestart();
    }

    @Test
    public void failedDownloadIsForgotten() throws Exception {
        downloadNow();
        Host.transfer(0, DownloadManager.STATUS_FAILED);
        main.pause().resume();
        assertFalse(tracked());
        offeredAgainAfterRestart();
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensInstaller() throws Exception {
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog offered = downloaded();
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + Host.PACKAGE, settings.getDataString());

        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        main.pause().resume();
        // After the grant, the resume shows the verified dialog again, and the second press acts
        // on it.
        Host.dialogAfter(offered);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Intent install = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives the download manager's content URI for download 0 with a read
        // grant, not the file path.
        assertEquals("content://downloads/all_downloads/0", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileChangedAfterOfferFailsInstall() throws Exception {
        downloaded();
        String path = shadowOf(Host.downloads().getRequest(0)).getDestination().getPath();
        // The file on disk changes after it was verified and offered, so the install press must
        // check it again and refuse.
        Files.write(Paths.get(path), new byte[]{1}, StandardOpenOption.APPEND);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.message().startsWith("Update Install မဖွင့်နိုင်ပါ"));
    }
}
