package com.solsavia.militarynewsfeed;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCompatibility;

/**
 * The host's answer to compat change 119147584 (SharedPreferences calls its listeners with a null
 * key after clear()): enabled only for apps that target SDK 30 or higher, as on Android. Every other
 * change is answered by Robolectric's own shadow. Named in robolectric.properties.
 */
@Implements(value = Compatibility.class, isInAndroidSdk = false, minSdk = Build.VERSION_CODES.R)
public class ShadowTargetSdkCompatibility extends ShadowCompatibility {

  private static final long CALLBACK_ON_CLEAR_CHANGE = 119147584L;

  /**
   * Static, matching the static method this shadows. Robolectric sends every call of it here.
   */
  @Implementation
  protected static boolean isChangeEnabled(long changeId) {
    if (changeId == CALLBACK_ON_CLEAR_CHANGE) {
      // Reads the target SDK of the app under test, so the answer follows its manifest rather than
      // the SDK the test runs on.
      return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
    }
    return ShadowCompatibility.isChangeEnabled(changeId);
  }
}
