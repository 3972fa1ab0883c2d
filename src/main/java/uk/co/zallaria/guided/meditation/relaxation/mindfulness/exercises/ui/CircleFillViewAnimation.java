/*
 * Drives a CircleFillView through one cycle in which the arc grows to a full circle and then
 * shrinks back. Each frame works out a start angle and a sweep from the linear animation time,
 * sets both on the view and asks it to lay out again.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class CircleFillViewAnimation extends Animation{

    private float startAngle;
    private float sweep;
    int stage = 0;

    private float oldStartAngle;
    private float oldEndAngle;
    
    private float newStartAngle;
    private float newEndAngle;
    
    private float endAngle;
    private float modEndAngle;
    private float save;

    private CircleFillView arcView;


    public CircleFillViewAnimation(CircleFillView arcView){
        this.oldStartAngle = arcView.getStartAngle();

        this.arcView = arcView;
        setInterpolator(new LinearInterpolator());
    }

    @Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation){
        startAngle = 0 + (360 * interpolatedTime);
        endAngle = 0 + (1080 * interpolatedTime);
        
        // The sweep grows over the first half and shrinks over the second. For example, at t =
        // 0.25 the sweep is 180 and the start is 180. At t = 0.75 the sweep is 720 − 540 = 180,
        // and the start is 810 × 2 mod 360, which is 180.
        if (startAngle <= 180){
        	sweep = endAngle - startAngle;
        }
        else {
        	sweep = 720 - (endAngle - startAngle);
        	startAngle = endAngle;
        }
        
        startAngle = startAngle * 2;
        startAngle %= 360;
        
        arcView.setStartAngle(startAngle);
        arcView.setSweep(sweep);
        arcView.requestLayout();

    }

}
