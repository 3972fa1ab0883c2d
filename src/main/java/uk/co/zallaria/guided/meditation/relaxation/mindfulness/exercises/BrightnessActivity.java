/*
 * Recolours the background view to match Sublime.brightness by reading its current colour and
 * writing a new ARGB value. grab must find the view before updateDisplay can change anything.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class BrightnessActivity extends AlertActivity {
    TextView bg;


    int lastBrightnessSet = -1;

    public void grab() {
        bg = (TextView)findViewById(R.id.bg);
    }

    public void updateDisplay() {
        if (bg == null) {
            return;
        }
        if (Sublime.brightness == lastBrightnessSet) {
            return;
        }

        // Assumes the background is a plain ColorDrawable, or the cast throws.
        int c = ((ColorDrawable)bg.getBackground()).getColor();

        int alpha = Color.alpha(c);
        int red = Color.red(c);
        int green = Color.green(c);
        int blue = Color.blue(c);

        MLog.info("BG Color " + alpha + " " + red + " " + green + " " + blue);


        if (Sublime.brightness >= 80) {
            // From 80 to 100, alpha fades from 68 to 0 and the RGB is kept; e.g. 90 gives 34.
            alpha = (int) ((100.0 - Sublime.brightness) * 68 / 20);
        } else {
            // Below 80, alpha is fixed at 68 and RGB rises from a dark base; e.g. 40 gives perc
            // 0.5 and RGB (68, 112, 157).
            float perc = Sublime.brightness/80.0F;
            alpha = 68;
            blue = (int) (60.0F + 195.0F*perc);
            green = (int) (20.0F + 184.0F*perc);
            red = (int) (0.0F + 136.0F*perc);
        }


        bg.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }
}
