package mm.futurecode.videostudio;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's SigningInfo shadow, whose signers are null, with the framework's own code
 * (registered in robolectric.properties).
 */
@Implements(SigningInfo.class)
public class ShadowPlainSigningInfo {
}
