/*
 * Steps the linear animation time through clock stages on the shared Mandala. On the first run it
 * also feeds the time to the Mandala as its arc factor.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ClockAnimation extends Animation {
    
    int clockSkip;

    public Mandala mandala;

    boolean isFirst;

    public ClockAnimation(){
        setInterpolator(new LinearInterpolator());
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation){
        // This runs from 1 at the start to 13 at the end; for example, t = 0.5 gives 7. The
        // mandala is redrawn only when the stage changes.
        clockSkip = (int)(12.0 * interpolatedTime) + 1;
        
        if (isFirst){        	
            mandala.arcFactor = interpolatedTime;
        }
        
        if (clockSkip != mandala.clockSkip){
            mandala.clockSkip = clockSkip;
            mandala.invalidate();
        }
    }
    

}
