package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

/**
 * The host's part, done before Sublime starts: lets the display's frames follow the looper's clock
 * instead of advancing it (so animations take their time), starts the lesson server stand-in, gives
 * the audio device stand-in (Robolectric's MediaPlayer) a lesson length for every data source, and
 * hands the billing service stand-in to bindService. The download service stand-in is a shadow, attached by
 * robolectric.properties.
 */
public class Host {
    /**
     * The audio device stand-in plays every lesson for this long.
     */
    public static final int LESSON_LENGTH = 90_000;

    public static void attach() throws IOException {
        attach(new PlayBilling());
    }

    public static void attach(IBinder billing) throws IOException {
        ShadowChoreographer.setPaused(true);
        LessonServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(LESSON_LENGTH, 0));
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }
}
