/*
 * Moves a static set of beads around a circle whose positions are fractions from 0 to 1, one step
 * per frame. Each frame applies random acceleration, limits speed and wraps positions. It then
 * gathers the sorted bead positions, the midpoints between neighbours and the midpoint of the gap
 * across zero, and copies them into mandala.positions. The ends of the chosen color array become
 * white, with an alpha set by where zero falls in that gap. Because beads is static, the first
 * instance builds them and later instances keep moving the same beads.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.TreeSet;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * Animation that randomly moves the beads of the mandala
 */
public class MandalaAnimation2 extends Animation {
    Mandala mandala;
    public static Bead[] beads;
    /**
     * Each frame steps by the gap from this value; reset to 0 in the constructor, so the first
     * frame steps by its whole interpolatedTime.
     */
    float lastInterpolatedTime;

    /**
     * A bead past this speed stops accelerating further in the same direction, so its speed can
     * pass the limit by at most one frame's increment.
     */
    float maxSpeed = 1f;
    boolean debug = false;
    // Grows the bead width with the animation time
    boolean isFirst = false;
    /**
     * With isFirst set, at interpolatedTime 1 the bead width reaches 1.8 times strokeWidth and the
     * inner width 1.4 times.
     */
    float beadFactor = 4/5f;

    /**
     * Sorted ascending with duplicates dropped, so two beads at the same position yield one entry.
     */
    TreeSet<Float> locs = new TreeSet<Float>();

    public MandalaAnimation2(Mandala mandala) {
        this.mandala = mandala;
        // initAnimation runs only on the instance that builds the beads.
        if (beads == null) {
            mandala.initAnimation();
            beads = new Bead[mandala.numBeads / 2];
            for (int i = 0; i < beads.length; i++) {
                Bead b = new Bead();
                if (debug) {
                    b.position = (float) i / beads.length;
                    randomizeVelocity(b, 0);
                } else {
                    // Evenly spaced start: with 18 beads they sit at 0, 1/18, 2/18 and so on.
                    b.position = (float) i / beads.length;
                    randomizeVelocity(b, 0);
                    randomizeAcceleration(b);
                }
                beads[i] = b;
            }
        }
        this.setInterpolator(new LinearInterpolator());
        lastInterpolatedTime = 0;
    }

    /**
     * Set bead velocity
     */
    void randomizeVelocity(Bead b, float time) {
        MLog.info("Doing V");
        // Random in [-0.5, 0.5), pushed 0.1 away from zero, so the speed is between 0.1 and 0.6
        // and never zero.
        b.velocity = (float) (Math.random() - 0.5) ;
        if (b.velocity < 0) {
            b.velocity -= 0.1;
        } else {
            b.velocity += 0.1;
        }
        b.time = (float) (Math.random() + 0.5);
    }

    /**
     * Set bead acceleration
     */
    void randomizeAcceleration(Bead b) {
        MLog.info("Doing a");
        b.acceleration = (float) (Math.random() - 0.5) ;
        if (b.acceleration < 0) {
            b.acceleration -= 0.1;
        } else {
            b.acceleration += 0.1;
        }
    }

    /**
     * compareTo returns -1 when this bead's position is larger, so the ordering is by descending
     * position.
     */
    class Bead implements Comparable<Bead> {
        float position;
        float velocity;
        float acceleration;
        float time;
        float lastSet;
        @Override
        public int compareTo(@NonNull Bead bead) {
            if (bead.position < position) {
                return -1;
            } else if (bead.position > position) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    float avgSave;
    float avg;

    float diff;
    float prob;

    float lastLoc;

    TreeSet<Bead> orderedBeads = new TreeSet<Bead>();
    int i;

    float first;
    float zeroAmount;
    int color;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        diff = interpolatedTime - lastInterpolatedTime;

        // Probability that we will randomly speed up a bead
        prob = diff * mandala.numBeads / 180f;
        lastInterpolatedTime = interpolatedTime;
        // Slow the movement down
        diff /= 8f;
        // First step of the animation, move the beads
        locs.clear();
        orderedBeads.clear();
        lastLoc = 0;
        for (i = 0; i < beads.length; i++) {
            // Randomly accelerate
            if (!debug) {
                // With numBeads 36 and frames 0.01 of the duration apart, prob is 0.002; summed
                // over the run, each bead averages 36/180 = 0.2 re-randomisations.
                if (Math.random() < prob) {
                    randomizeAcceleration(beads[i]);
                }
            }
            // Only accelerate while under the speed limit
            if (!(beads[i].velocity > maxSpeed && beads[i].acceleration > 0) && !(beads[i].velocity < -1 * maxSpeed && beads[i].acceleration < 0)) {
                // diff is already divided by 8, so a constant acceleration of 0.6 adds only 0.075
                // to velocity over the whole run.
                beads[i].velocity += (beads[i].acceleration * diff);
            }
            // After the divide by 8, a bead at velocity 0.5 covers 1/16 of the circle over the
            // whole duration.
            beads[i].position += (beads[i].velocity * diff);
            // Wrap around
            if (beads[i].position < 0) {
                beads[i].position += 1;
            } else if (beads[i].position > 1) {
                beads[i].position -= 1;
            }
            locs.add(beads[i].position);
        }

        // Add the midpoints between neighbouring beads
        lastLoc = 0;
        i = 1;
        toAdd.clear();
        // Local that shadows the field first; after the loop it holds the smallest position and
        // lastLoc the largest.
        float first = 0;
        for (float k : locs) {
            if (i == 1) {
                first = k;
                lastLoc = k;
                i++;
                continue;
            }
            toAdd.add((lastLoc + k) / 2f);
            if (k - lastLoc < 0.05) {
            }
            lastLoc = k;
            i++;
        }
        // Added after iterating, since changing locs inside its own for-each would throw
        // ConcurrentModificationException.
        locs.addAll(toAdd);

            // Midpoint of the gap that wraps around zero
            float zeroPos = (first - (1-lastLoc))/2f;
            // zeroPos is the gap midpoint minus 1. With first 0.1 and lastLoc 0.8 it is -0.05,
            // which becomes 0.95, the middle of 0.8 and 1.1.
            if (zeroPos < 0) {
                zeroPos += 1;
                // useColors refers to the same array, so writing its ends changes mandala.colors
                // itself.
                mandala.useColors = mandala.colors;
                // Distance from the midpoint to zero over the half gap: (1 - 0.95) / (0.05 + 0.1)
                // = 1/3, giving an alpha of about 85.
                zeroAmount = (1 - zeroPos) / ((1 - zeroPos ) + first);
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                mandala.useColors[0] = color;
                mandala.useColors[mandala.useColors.length - 1] = color;
            } else {
                if (zeroPos > 1) {
                    zeroPos -= 1;
                }


                // Here the midpoint lies at or past zero: first 0.3 and lastLoc 0.9 give zeroPos
                // 0.1, and zeroAmount is 0.1 / (0.1 + 0.1) = 0.5, giving an alpha of 127.
                mandala.useColors = mandala.colorsAlt;
                zeroAmount = zeroPos/((1 - lastLoc) + zeroPos);
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                mandala.useColors[0] = color;
                mandala.useColors[mandala.useColors.length - 1] = color;
            }
                locs.add(zeroPos);

        // Copies in ascending order from index 1; index 0 of positions is not written here.
        i = 1;
        for (float k : locs) {
            mandala.positions[i++] = k;
        }


        // isFirst defaults to false; when it is set, heightFactor reaches 1 at interpolatedTime
        // 0.05.
        if (isFirst) {
            mandala.beadWidth = (int) Math.ceil(mandala.strokeWidth + mandala.strokeWidth * beadFactor * interpolatedTime);
            mandala.innerBeadWidth = (int) Math.ceil(mandala.strokeWidth + mandala.strokeWidth * beadFactor * interpolatedTime / 2f);
            mandala.heightFactor = (float) Math.min(interpolatedTime * 20.0, 1.0);
        }
        mandala.invalidate();
    }

    ArrayList<Float> toAdd = new ArrayList<Float>();


    int skip = 0;

}
