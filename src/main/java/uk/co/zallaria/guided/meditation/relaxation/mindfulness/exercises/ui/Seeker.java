/*
 * A seek bar that copies its visibility onto an optional outer layout and fades itself in when
 * shown. updateDisplay maps the model's activity state to VISIBLE or GONE. That value goes through
 * setVisibility to the layout first and then to the fade logic.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * This handles fading in the seekbar
 */
public class Seeker extends AppCompatSeekBar {
    /**
     * Public and set by callers; when null, only the bar changes visibility.
     */
    public View layout = null;

    public Seeker(Context context) {
        this(context, null);
    }

    public Seeker(Context context, AttributeSet attrs) {
        // Passes the appcompat seekBarStyle attribute so the theme's seek bar style applies.
        this(context, attrs, android.support.v7.appcompat.R.attr.seekBarStyle);
    }

    public Seeker(Context context, AttributeSet attrs,
                               int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

    // Also applies the visibility to the outer layout
    @Override
    public void setVisibility(int visibility) {
        if (layout != null) {
            // The layout is updated before the bar's unchanged-visibility check, so it follows the
            // value even when the bar already matches.
            layout.setVisibility(visibility);
        }
            setVisibilityWithFade(visibility);
        }

        // Fades in when becoming visible
        public void setVisibilityWithFade(int visibility) {
            // Returning when nothing changes keeps the fade from restarting if VISIBLE is set
            // twice.
            if (visibility == getVisibility()) {
                return;
            }
            // Before API level 12 the change is applied without animation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                super.setVisibility(visibility);
            } else {
                if (visibility != View.VISIBLE) {
                    super.setVisibility(visibility);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        super.setVisibility(visibility);
                        MLog.info("Fading in");
                        // Fade in
                        AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
                        a.setDuration(300);
                        // The fade starts 200 ms after the call and completes at 500 ms.
                        a.setStartOffset(200);
                        startAnimation(a);
                    }
                }
            }
        }

    public void updateDisplay() {
        MLog.info("Updating display " + ActivityState.getCodeName(Model.getActivityState()));
        // Only PLAYING and PAUSED show the seekbar. Every other state uses GONE, which also frees
        // its space in the layout.
        switch (Model.getActivityState()) {
            case ActivityState.PLAYING:
            case ActivityState.PAUSED:
                setVisibility(View.VISIBLE);
                break;
            default:
                setVisibility(View.GONE);
        }
    }
}
