package mm.futurecode.videostudio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.FeedServer;

/**
 * What Android and the servers do around the app in the tests: the stand-in server from stubs/
 * and its folder, the installed app's signer, the download transfer and the main looper to which
 * worker results return.
 */
final class Host {
    static final String PACKAGE = "mm.futurecode.videostudio.pro";
    static final String APK_NAME = "future-code-v2.apk";
    static final Path TARGET = Paths.get(System.getProperty("stub.dir"));
    static final Path WWW = TARGET.resolve("www");
    static final Path APPS = WWW.resolve("apps-feed.example/AI-Recap-GitHub/apps");
    static final Path APK = TARGET.resolve("update-v2.apk");

    private Host() {
    }

    /**
     * Starts the stand-in server once per JVM, lays its folder anew with the update APK, and gives
     * the installed app the update's signer.
     */
    static void setUp() throws Exception {
        if (System.getProperties().putIfAbsent("stub.running", "yes") == null) {
            FeedServer.start(WWW, TARGET.resolve("stub.p12"),
                    System.getProperty("stub.password").toCharArray());
        }
        if (Files.exists(WWW)) {
            try (Stream<Path> files = Files.walk(WWW)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(APPS);
        Files.copy(APK, APPS.resolve(APK_NAME));
        FeedServer.REQUESTS.clear();
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[]{new Signature(signerCertificate())};
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static byte[] signerCertificate() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(TARGET.resolve("signer.p12"))) {
            keys.load(in, System.getProperty("stub.password").toCharArray());
        }
        return keys.getCertificate("signer").getEncoded();
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    /** A valid feed entry of this app, its digests computed from the update APK and its signer. */
    static JSONObject release(int versionCode, String file) throws Exception {
        return new JSONObject().put("id", "ai-studio").put("packageName", PACKAGE)
                .put("versionCode", versionCode).put("versionName", versionCode + ".0")
                .put("file", file).put("sha256", sha256(Files.readAllBytes(APK)))
                .put("certificateSha256", sha256(signerCertificate()));
    }

    static String feedOf(JSONObject... apps) throws Exception {
        return new JSONObject().put("apps", new JSONArray(Arrays.asList(apps))).toString();
    }

    static void feed(JSONObject... apps) throws Exception {
        write(APPS.resolve("latest.json"), feedOf(apps));
    }

    static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(UTF_8));
    }

    /** One notice object a line, as the stand-in's notices.jsonl holds them. */
    static void notices(String... lines) throws Exception {
        write(WWW.resolve("notices.jsonl"), String.join("\n", lines));
    }

    /** A new process of the app over the same stored state: the callback object is made anew. */
    static void restart() {
        ReflectionHelpers.<List<?>>getField(app(), "mActivityLifecycleCallbacks").clear();
        FutureCodeUpdateApp.install(app());
    }

    static ActivityController<MainActivity> resume() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Five minutes and a second later, the same activity resumes again; null starts one. */
    static ActivityController<MainActivity> resumeLater(ActivityController<MainActivity> main) {
        if (main == null) return resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        return main.pause().resume();
    }

    /**
     * Waits up to two seconds for a worker result to reach the main looper, then runs it; the
     * result of the check that a resume starts may already have run while the activity was set up.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than the one given. */
    static AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
        await(() -> dialog() != null && dialog() != previous);
        return dialog();
    }

    /** Offers versionCode 2 with the given file and presses one of the update dialog's buttons. */
    static ActivityController<MainActivity> answerOffer(String file, int button) throws Exception {
        feed(release(2, file));
        ActivityController<MainActivity> main = resume();
        dialogAfter(null);
        press(button);
        return main;
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowDownloadManager downloads() {
        return shadowOf(app().getSystemService(DownloadManager.class));
    }

    /** Android's part of a download: the request's URI fetched into its destination. */
    static void transfer(long id, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(request.getDestination().getPath()), REPLACE_EXISTING);
            }
        }
        request.setStatus(status);
    }
}
