/*
 * Sets the mandala's heightFactor to the interpolated time on each frame and redraws it;
 * SOLAR_FULL_IN also sets arcFactor. The constructor picks SOLAR_IN, and SOLAR_OUT or any other
 * type only redraws. After cancel, every later frame returns without touching the mandala.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * mandala is not assigned here and must be set before the animation starts, since every frame
 * writes to it.
 */
public class MandalaTransitioner extends Animation {
    Mandala mandala;
    /**
     * One of the four constants below; nothing here changes it from SOLAR_IN.
     */
    int type;

    static final int PLAY_IN = 0;
    static final int SOLAR_IN = 1;
    static final int SOLAR_FULL_IN = 2;
    static final int SOLAR_OUT = 3;

    boolean cancelled = false;

    public MandalaTransitioner() {
        this.type = SOLAR_IN;
    }

    @Override
    public void cancel() {
        // Set before super.cancel, so a frame applied afterwards hits the early return.
        cancelled = true;
        super.cancel();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (cancelled) {
            return;
        }
        MLog.info("Transition " + interpolatedTime );
        switch (type) {
            case PLAY_IN:
                mandala.heightFactor = interpolatedTime;
                break;
            case SOLAR_IN:
                mandala.heightFactor = interpolatedTime;
                break;
            case SOLAR_FULL_IN:
                mandala.arcFactor = interpolatedTime;
                mandala.heightFactor = interpolatedTime;
                break;
            default:
                break;
        }
        mandala.invalidate();
    }
}
