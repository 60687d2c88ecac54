/*
 * Checks a JSON release feed and a notice endpoint, turns notices into notifications, and walks
 * the user through downloading, verifying and installing a newer APK of this same package.
 * Foreground checks start from onActivityResumed, run on a single worker thread and return to the
 * UI thread to prompt; background checks run every six hours in PollJob and only notify. Progress
 * survives restarts in one SharedPreferences file, which holds the download id, the downloaded and
 * validated versions, the stored release JSON and the notice cursor. The order is offerUpdate,
 * then download, then resumeDownload on later resumes, which runs verifyArchive before install
 * hands the file to the system installer.
 */
package mm.futurecode.videostudio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Application object only bootstraps; install registers a separate new instance as the
 * lifecycle callback, so the instance fields below belong to that callback object, not to the
 * running Application.
 */
public final class FutureCodeUpdateApp extends Application
        implements Application.ActivityLifecycleCallbacks {
    private static final String APP_ID = "ai-studio";
    private static final String FEED = "https://apps-feed.example/AI-Recap-GitHub/apps/latest.json";
    private static final String NOTICES = "https://notices.example/functions/v1/future-code-updates";
    private static final String PREFERENCES = "fc_update_v2";
    private static final String CHANNEL = "fc_owner_updates";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000), compared against differences of
     * elapsedRealtime in onActivityResumed.
     */
    private static final long MIN_FOREGROUND_CHECK_MS = 5 * 60 * 1000L;
    /**
     * Fixed job id; while a job is pending under it, schedule leaves that job in place, so there
     * is never a second one.
     */
    private static final int JOB_ID = 1_032_194;

    /**
     * One worker thread runs network checks and archive verification in turn, so a verification
     * queued by resumeDownload waits behind any running feed check.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set on resume and cleared on pause or destroy; worker results are shown only if their
     * activity is still this one.
     */
    private Activity currentActivity;
    /**
     * Zero means no check has run yet, so the first resume always checks.
     */
    private long lastCheck;
    /**
     * True from the start of check until its UI-thread callback runs, which blocks overlapping
     * checks.
     */
    private volatile boolean checking;
    /**
     * Kept only in memory, so an update that was declined is offered again after the process
     * restarts.
     */
    private int lastPromptCode;
    private boolean receiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    /**
     * Runs on every process start, so the channel exists before any notification and the six-hour
     * poll is registered again when it is no longer pending, as after a reboot, because the job is
     * not persisted.
     */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new FutureCodeUpdateApp());
        channel(app);
        schedule(app);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the tracked one, so a callback from another
        // activity leaves a newer reference in place; onActivityDestroyed follows the same rule.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Notification permission and download progress are looked at on every resume; only the
        // feed check below is throttled.
        currentActivity = activity;
        askNotifications(activity);
        resumeDownload(activity);
        long now = SystemClock.elapsedRealtime();
        // Example: a resume 200000 ms after the last check is skipped because 200000 <= 300000,
        // while one at 301000 ms checks and moves lastCheck forward.
        if (checking || (lastCheck != 0 && now - lastCheck <= MIN_FOREGROUND_CHECK_MS)) return;
        lastCheck = now;
        check(activity);
    }

    private static SharedPreferences prefs(Context c) {
        // All persistent update state lives in this single private preferences file.
        return c.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    private static void channel(Context c) {
        NotificationManager m = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists leaves a single channel, so this can run on
        // every start and before every notification.
        m.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Future Code အသိပေးချက်များ",
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static void askNotifications(Activity a) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // Ask only once; the user's answer is not requested again
        if (prefs(a).getBoolean("requested_notice_permission", false)) return;
        // The flag is written before the request, so the resume that follows the permission dialog
        // does not ask again, whatever the answer was.
        prefs(a).edit()
                .putBoolean("requested_notice_permission", true)
                .apply();
        a.requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4046);
    }

    private static boolean canNotify(Context c) {
        // Below API 33 there is no runtime notification permission, so posting is always allowed
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || c.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void notify(Context c, int id, String title, String text) {
        // Without permission nothing is posted; callers use canNotify separately to decide whether
        // to record an item as shown.
        if (!canNotify(c)) return;
        channel(c);
        Intent launch = c.getPackageManager()
                .getLaunchIntentForPackage(c.getPackageName());
        // With no launcher activity there is nothing to open, so no notification is posted.
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent rather than one shared entry that FLAG_UPDATE_CURRENT would overwrite.
        PendingIntent pending = PendingIntent.getActivity(
                c, id, launch, PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CHANNEL);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true);
        ((NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, b.build());
    }

    private static void schedule(Context c) {
        JobScheduler scheduler =
                (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName component = new ComponentName(c, PollJob.class);
        // Six hours is 21600000 ms; any network type satisfies the constraint, and the job is not
        // persisted, so install must run again after a reboot.
        JobInfo.Builder b = new JobInfo.Builder(JOB_ID, component)
                .setPersisted(false)
                .setPeriodic(6 * 60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // Scheduling a pending id again would stop it if running and restart its period.
        if (scheduler != null && scheduler.getPendingJob(JOB_ID) == null)
            scheduler.schedule(b.build());
    }

    private void check(Activity a) {
        checking = true;
        // Notices are checked before the feed and catch their own failures, so they are still
        // posted when the feed read fails; both run off the main thread.
        executor.execute(() -> {
            JSONObject offered = null;
            try {
                checkNotices(a.getApplicationContext());
                offered = readLatest(a.getApplicationContext());
            } catch (Exception e) {
                // failures are ignored
            }
            final JSONObject result = offered;
            // The result is handled on the UI thread, which is also where checking is cleared, so
            // the flag is only changed there.
            a.runOnUiThread(() -> {
                checking = false;
                // A prompt appears only if the user is still on the same unfinished activity;
                // otherwise the result is dropped until the next check, at least five minutes
                // later.
                if (currentActivity == a && !a.isFinishing() && result != null)
                    offerUpdate(a, result);
            });
        });
    }

    /**
     * Reads the body in 4096-byte chunks and fails once it would pass limit; with limit 100000 and
     * 98000 bytes held, a 4096-byte chunk throws because 2000 < 4096, while a body of exactly
     * limit bytes is accepted.
     */
    private static byte[] read(HttpURLConnection c, int limit) throws Exception {
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                if (limit - out.size() < n) throw new IOException("Large payload");
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JSONObject jsonUrl(String value, int limit) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL(value).openConnection();
        try {
            c.setConnectTimeout(9500);
            c.setReadTimeout(12000);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Redirects are not followed, so a 3xx reply fails the status check below and throws,
            // as does any other status that is not 200.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode());
            // The body is decoded as UTF-8 and must parse as a JSON object; malformed JSON or a
            // top-level array throws to the caller.
            return new JSONObject(new String(read(c, limit), "UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Returns the first feed entry whose id and packageName match this app, and only if it is
     * newer, carries a 64-hex-digit certificate digest equal to the installed signer's and a
     * 64-hex-digit sha256; otherwise, or on any exception, the result is null.
     */
    private static JSONObject readLatest(Context app) {
        try {
            JSONArray apps = jsonUrl(FEED, 100000).getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject item = apps.getJSONObject(i);
                if (!APP_ID.equals(item.optString("id")) ||
                        !app.getPackageName().equals(item.optString("packageName")))
                    continue;
                // A missing versionCode reads as 0 and is never newer; once one entry matches,
                // later entries are not examined even if this one is rejected.
                if (item.optInt("versionCode", 0) <= currentVersion(app))
                    return null;
                String cert = item.optString("certificateSha256", "");
                if (!cert.matches("[a-fA-F0-9]{64}") ||
                        !cert.equalsIgnoreCase(currentCert(app))) return null;
                if (!item.optString("sha256", "").matches("[a-fA-F0-9]{64}"))
                    return null;
                return item;
            }
        } catch (Exception e) {
            // an unreadable feed means no update
        }
        return null;
    }

    private static void checkNotices(Context app) {
        try {
            long cursor = prefs(app).getLong("notice_cursor", 0);
            // The cursor starts at 0 on first run, and only notices after it are requested.
            JSONArray notices = jsonUrl(NOTICES + "?app=" + APP_ID +
                    "&since=" + cursor, 100000).getJSONArray("notices");
            long max = cursor;
            for (int i = 0; i < notices.length(); i++) {
                JSONObject n = notices.getJSONObject(i);
                long id = n.getLong("id");
                max = Math.max(max, id);
                // Notification ids fall in 240000..339999: notice id 123456 gives 240000 + 23456 =
                // 263456, and notice ids that differ by a multiple of 100000 share a slot, so the
                // later replaces the earlier. A notice missing id, title or message throws and
                // ends the loop before the cursor is saved, so earlier notices in that batch are
                // fetched and posted again next time.
                notify(app, (int) (240000 + (id % 100000)),
                        n.getString("title"), n.getString("message"));
            }
            // Advance the cursor only when the notices could actually be shown
            if (canNotify(app) && max > cursor)
                prefs(app).edit().putLong("notice_cursor", max).apply();
        } catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * The background path only notifies: each versionCode is announced at most once, always under
     * id 330000, so a newer release replaces the older notification.
     */
    private static void checkBackgroundVersion(Context app) {
        JSONObject latest = readLatest(app);
        if (latest == null) return;
        int version = latest.optInt("versionCode", 0);
        if (version <= prefs(app).getInt("notified_release", 0)) return;
        notify(app, 330000, "Future Code Update",
                latest.optString("versionName", "") +
                        " အသစ်ရပါပြီ။ App ဖွင့်ပြီး Update ရယူပါ။");
        // The version is recorded only if posting was possible, so a release is announced again
        // once permission is granted.
        if (canNotify(app))
            prefs(app).edit().putInt("notified_release", version).apply();
    }

    private void offerUpdate(Activity a, JSONObject latest) {
        int version = latest.optInt("versionCode", 0);
        // A version already prompted in this process gets no second dialog on later resumes.
        if (version == lastPromptCode) return;
        // If this version was already enqueued, its download state is checked instead of
        // downloading again.
        if (prefs(a).getInt("downloaded_version", 0) == version) {
            resumeDownload(a);
            return;
        }
        // Set before asking, so dismissing with the negative button keeps this version from being
        // asked again until the process restarts.
        lastPromptCode = version;
        // Once the user has opted in, later versions download without a dialog.
        if (prefs(a).getBoolean("auto_download_opt_in", false)) {
            download(a, latest);
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle("Future Code " +
                        latest.optString("versionName") + " Update")
                .setMessage("APK Version အသစ်ရပါပြီ။ Download ပြီး Android မှာ Install အတည်ပြုရပါမယ်။ နောင် Update တွေ Auto Download လုပ်ဖို့ ခွင့်ပြုနိုင်ပါတယ်။")
                .setPositiveButton("Auto Download ဖွင့်မယ်",
                        (d, w) -> {
                            // The positive button stores the opt-in and downloads; the neutral
                            // button downloads this version only.
                            prefs(a).edit()
                                    .putBoolean("auto_download_opt_in", true)
                                    .apply();
                            download(a, latest);
                        })
                .setNeutralButton("ယခု Download",
                        (d, w) -> download(a, latest))
                .setNegativeButton("နောက်မှ", null)
                .show();
    }

    /**
     * The long version code is cast to int, keeping its low 32 bits, for comparison with the
     * feed's int versionCode.
     */
    private static int currentVersion(Context c) throws Exception {
        PackageInfo info = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Two lower-case hex digits per byte; masking with 255 maps negative bytes into 0..255, so -1
     * becomes ff.
     */
    private static String hex(byte[] h) {
        StringBuilder b = new StringBuilder();
        for (byte x : h) b.append(String.format(Locale.US, "%02x", x & 255));
        return b.toString();
    }

    /**
     * Digest of the installed app's only signer; zero or several signers throw, which makes
     * readLatest and verifyArchive reject the update.
     */
    private static String currentCert(Context c) throws Exception {
        PackageInfo info = c.getPackageManager().getPackageInfo(
                c.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES);
        // On API 28 and later the older signatures field is used when signingInfo is absent.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length != 1)
            throw new IOException("Signer not singular");
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    private static String fileUrl(JSONObject latest) throws Exception {
        String value = latest.getString("file");
        if (!new URI(value).isAbsolute())
            value = "https://apps-feed.example/AI-Recap-GitHub/apps/" + value;
        URI u = new URI(value);
        // Explicit ports, user info and fragments are refused, so only a plain host on the default
        // https port reaches the host checks.
        if (!"https".equals(u.getScheme()) || u.getPort() != -1 ||
                u.getUserInfo() != null || u.getFragment() != null)
            return null;
        String host = u.getHost();
        String path = u.getPath();
        // Each allowed host is paired with its own path prefix; a path that is valid for one host
        // is refused on another.
        boolean trusted =
                ("apps-feed.example".equals(host) &&
                path.startsWith("/AI-Recap-GitHub/apps/")) ||
                ("studio-cdn.example".equals(host) &&
                path.startsWith("/_cdn/static/")) ||
                ("updates-worker.example".equals(host) &&
                path.startsWith("/updates/"));
        // Returns the URL unchanged, or null when the host and path pair is not listed or the path
        // does not end in .apk in any letter case.
        return trusted && path.toLowerCase(Locale.US).endsWith(".apk")
                ? value : null;
    }

    /**
     * App-specific external Downloads folder; the version in the file name links the file to the
     * stored release, and null means that storage is unavailable.
     */
    private static File updateFile(Context c, int version) {
        File directory = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory == null ? null :
                new File(directory, "future-code-ai-studio-v" + version + ".apk");
    }

    /**
     * Every failure below, including a refused URL or missing storage, ends in the same error
     * dialog; preferences are written only after enqueue succeeds.
     */
    private void download(Activity a, JSONObject latest) {
        try {
            String url = fileUrl(latest);
            if (url == null) throw new IOException("Invalid publisher URL");
            int version = latest.getInt("versionCode");
            File file = updateFile(a, version);
            if (file == null) throw new IOException("No download storage");
            DownloadManager manager = (DownloadManager)
                    a.getSystemService(Context.DOWNLOAD_SERVICE);
            long previous = prefs(a).getLong("download_id", -1);
            // The earlier download is removed, so DownloadManager tracks at most one update at a
            // time.
            if (previous > 0) manager.remove(previous);
            // Deleting a leftover file of the same name frees the path that verifyArchive will
            // later read for this download.
            if (file.exists() && !file.delete()) throw new IOException("Could not replace pending APK");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Future Code " + latest.optString("versionName"));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(
                    a, Environment.DIRECTORY_DOWNLOADS, file.getName());
            long id = manager.enqueue(request);
            // The whole release JSON is stored because verifyArchive needs its versionCode, sha256
            // and certificate digest, possibly after a process restart.
            prefs(a).edit()
                    .putLong("download_id", id)
                    .putInt("downloaded_version", version)
                    .putString("release", latest.toString())
                    .apply();
            new AlertDialog.Builder(a)
                    .setMessage("APK Download စတင်ပါပြီ။ Download ပြီးရင် App ဖွင့်ပြီး Install တင်နိုင်ပါတယ်။")
                    .setPositiveButton("OK", null)
                    .show();
        } catch (Exception e) {
            new AlertDialog.Builder(a)
                    .setMessage("Update Download စတင်မရပါ။ Download Link / အင်တာနက် ပြန်စစ်ပါ။")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Runs on each resume and reacts to the tracked download's status; pending or running
     * downloads are left for a later resume.
     */
    private void resumeDownload(Activity a) {
        long id = prefs(a).getLong("download_id", -1);
        if (id < 0) return;
        DownloadManager manager =
                (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(
                new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) return;
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int v = prefs(a).getInt("downloaded_version", 0);
                // Each downloaded version is verified and offered only once
                if (prefs(a).getInt("validated_version", 0) == v) return;
                // Marked before the worker runs, so a resume during verification does not start a
                // second one; if the result is later dropped because the user left, the mark is
                // cleared and the next resume verifies again.
                prefs(a).edit().putInt("validated_version", v).apply();
                executor.execute(() -> {
                    boolean valid = verifyArchive(a);
                    a.runOnUiThread(() -> {
                        if (a != currentActivity || a.isFinishing()) {
                            prefs(a).edit().remove("validated_version").apply();
                            return;
                        }
                        if (valid) {
                            new AlertDialog.Builder(a)
                                    .setTitle("Update Download ပြီးပါပြီ")
                                    .setMessage("APK Hash၊ Package နဲ့ Signing Certificate စစ်ဆေးပြီးပါပြီ။ Android Installer မှာ ဆက်အတည်ပြုပါ။")
                                    .setPositiveButton("Install",
                                            (d, w) -> install(a))
                                    .setNegativeButton("နောက်မှ",
                                            (d, w) -> prefs(a).edit()
                                                    .remove("validated_version")
                                                    .apply())
                                    .show();
                        } else {
                            // A download that fails verification is deleted and no longer tracked,
                            // so later resumes stop returning to it and the version can be offered
                            // again.
                            manager.remove(id);
                            prefs(a).edit()
                                    .remove("download_id")
                                    .remove("downloaded_version")
                                    .remove("validated_version")
                                    .apply();
                            new AlertDialog.Builder(a)
                                    .setMessage("APK Security စစ်ဆေးမှုမအောင်မြင်လို့ Install မလုပ်ပါ။")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    });
                });
            } else if (status == DownloadManager.STATUS_FAILED) {
                // A failed download is forgotten, so later resumes do not query it again and the
                // version can be offered again.
                prefs(a).edit()
                        .remove("download_id")
                        .remove("downloaded_version")
                        .remove("validated_version")
                        .apply();
            }
        } catch (Exception e) {
            // failures are ignored
        }
    }

    /**
     * Re-checks the stored release against the file: at least 1000 bytes, matching SHA-256 of the
     * content, same package name and version code, a single signer, and that signer matching both
     * the feed's digest and the installed app's. Any exception, such as a key missing from the
     * stored JSON, gives false.
     */
    private static boolean verifyArchive(Context app) {
        try {
            JSONObject info = new JSONObject(prefs(app).getString("release", "{}"));
            File file = updateFile(app, info.getInt("versionCode"));
            if (file == null || !file.isFile() || file.length() < 1000) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) != -1) digest.update(b, 0, n);
            }
            // The feed hash is compared without regard to case against the lower-case hex digest.
            if (!info.getString("sha256").equalsIgnoreCase(hex(digest.digest()))) return false;
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo p = app.getPackageManager()
                    .getPackageArchiveInfo(file.getAbsolutePath(), flags);
            if (p == null || !app.getPackageName().equals(p.packageName))
                return false;
            // The archive's long version code is compared with the feed's int value, so a
            // higher-order part of the version code would fail the match.
            long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? p.getLongVersionCode() : p.versionCode;
            if (archiveVersion != info.getInt("versionCode")) return false;
            Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? p.signingInfo.getApkContentsSigners() : p.signatures;
            if (signatures == null || signatures.length != 1) return false;
            String actual = hex(MessageDigest.getInstance("SHA-256")
                    .digest(signatures[0].toByteArray()));
            String expected = info.getString("certificateSha256");
            // Both comparisons must hold, so the new APK has to carry the running app's own
            // certificate, not just the one the feed names.
            return expected.equalsIgnoreCase(actual) &&
                    currentCert(app).equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        }
    }

    private void install(Activity a) {
        try {
            // Verification runs again right before launch because the file sits in external
            // storage and may have changed since the dialog appeared.
            if (!verifyArchive(a))
                throw new IOException("APK verification failed");
            if (!a.getPackageManager().canRequestPackageInstalls()) {
                // Clearing the mark lets the resume after returning from the settings screen
                // verify the file and offer Install again.
                prefs(a).edit().remove("validated_version").apply();
                a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                return;
            }
            DownloadManager manager = (DownloadManager)
                    a.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = manager.getUriForDownloadedFile(
                    prefs(a).getLong("download_id", -1));
            if (uri == null) throw new IOException("Missing DownloadManager URI");
            // The DownloadManager content URI with a read grant lets the installer open the file
            // without a file path.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(install);
            // Cleared after launch, so if the installer returns without installing, the next
            // resume offers the update again.
            prefs(a).edit().remove("validated_version").apply();
        } catch (Exception e) {
            new AlertDialog.Builder(a)
                    .setMessage("Update Install မဖွင့်နိုင်ပါ။ App ပြန်ဖွင့်ပြီး ထပ်စမ်းပါ။")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Background poll run by JobScheduler; it posts notices and a release notification only and
     * never downloads.
     */
    public static final class PollJob extends JobService {
        private final ExecutorService pool = Executors.newSingleThreadExecutor();

        @Override
        public boolean onStartJob(JobParameters params) {
            // The work moves off the main thread, where onStartJob is called.
            pool.execute(() -> {
                try {
                    checkNotices(this);
                    checkBackgroundVersion(this);
                } catch (Exception e) {
                    // failures are ignored
                } finally {
                    // Completion is always reported, without a retry request, even when the checks
                    // fail.
                    jobFinished(params, false);
                }
            });
            // Returning true tells the scheduler that work continues until jobFinished is called.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning true asks the scheduler to reschedule a job that was stopped before it
            // finished.
            return true;
        }

        @Override
        public void onDestroy() {
            // Interrupts the worker if the service is destroyed during a check.
            pool.shutdownNow();
            super.onDestroy();
        }
    }
}
