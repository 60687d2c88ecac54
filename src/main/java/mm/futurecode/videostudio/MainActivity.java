package mm.futurecode.videostudio;

import android.app.Activity;

/**
 * The launcher activity: notifications open it, and its resumes drive the update checks.
 */
public final class MainActivity extends Activity {
}
