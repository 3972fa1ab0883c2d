package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * One square block of a letter grid; its size and colour come from the layout.
 */
public class Block extends View {

    /**
     * Started by DigitBase.fadeIn, which sets its start offset.
     */
    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);

    public Block(Context context) {
        this(context, null);
    }

    public Block(Context context, AttributeSet attrs) {
        super(context, attrs);
        fadeIn.setDuration(500);
    }
}
