/*
 * Part of the host stand-in: Robolectric's own shadows of TabHost, its TabSpec, ActivityGroup and TabActivity
 * keep tabs in a list of their own and never start a tab's activity. These empty shadows, named in
 * src/test/resources/robolectric.properties, put them aside so that Android's real code runs: the
 * tabs start their activities through LocalActivityManager as on a device. That launch asks about
 * the SDK sandbox, which Robolectric's package manager can't answer: this device has none. And
 * Robolectric's AudioManager answers null to getParameters, where a device's audio driver answers
 * an empty text for the keys it doesn't know.
 */
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.media.AudioManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowViewGroup;

public class Device {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(className = "com.android.sdksandbox.flags.Flags")
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean sandboxActivitySdkBasedContext() {
            return false;
        }
    }

    @Implements(AudioManager.class)
    public static class DeviceAudio extends ShadowAudioManager {
        @Implementation
        @Override
        protected String getParameters(String keys) {
            return "";
        }
    }
}
