/*
 * Launches the main activity under Robolectric with native graphics and lets the main looper run
 * for three seconds. It then prints the info text, the current lesson, and whether the logo,
 * mandala and library button are visible. Last, it renders the window's decor view into a bitmap
 * and saves it as a PNG. Host.attach runs before the activity is built, so what it sets up is in
 * place when setup drives the activity through onCreate to onResume.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.Host;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

/**
 * Starts the app as Android would, with the stand-ins of stubs/ attached, prints what the main
 * screen shows and writes it to target/sublime.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SublimeStart {

    @Test
    public void start() throws Exception {
        Host.attach();
        Sublime sublime = Robolectric.buildActivity(Sublime.class).setup().get();
        // Three seconds of looper time let the tasks posted during startup run before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Line breaks in the info text become " / " so that it prints on one line.
        System.out.println("Info text:      " + ((TextView) sublime.findViewById(R.id.info)).getText().toString().replace("\n", " / "));
        System.out.println("Current lesson: " + Library.getCurrentItem());
        System.out.println("Logo shown:     " + (sublime.findViewById(R.id.logo).getVisibility() == View.VISIBLE));
        System.out.println("Mandala shown:  " + (sublime.findViewById(R.id.mandala).getVisibility() == View.VISIBLE));
        System.out.println("Library button: " + (sublime.findViewById(R.id.libraryButton).getVisibility() == View.VISIBLE));

        View window = sublime.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the window must already have been
        // measured by setup.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw starts the fade-in animations; the second shows them finished.
        window.draw(new Canvas(picture));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/sublime.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/sublime.png");
    }
}
