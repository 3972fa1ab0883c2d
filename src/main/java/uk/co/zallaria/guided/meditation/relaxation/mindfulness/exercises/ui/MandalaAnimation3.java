package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * Animation that randomly moves the beads of the mandala
 */
public class MandalaAnimation3 extends Animation {
    Mandala mandala;
    /**
     * Static, so every instance shares one set of beads and a later animation carries on from the
     * previous one.
     */
    public static Bead[] beads;
    float lastInterpolatedTime;

    float maxSpeed = 1f;
    boolean debug = false;
    // Grows the inner bead width with the animation time
    boolean isFirst = false;
    float beadFactor = 4/5f;

    TreeSet<Float> locs = new TreeSet<Float>();

    public MandalaAnimation3(Mandala mandala) {
        this.mandala = mandala;
        // Only the first instance builds beads. orderedBeads holds them in ascending position, and
        // the loop below copies that order into the array. For later instances orderedBeads is
        // empty and the array is left as it was.
        if (beads == null) {
            mandala.initAnimation();
            beads = new Bead[mandala.numBeads / 2];
            for (int i = 0; i < beads.length; i++) {
                Bead b = new Bead();
                if (debug) {
                    b.position = (float) i / beads.length;
                    randomizeVelocity(b, 0);
                } else {
                    b.position = (float) i / beads.length;
                    randomizeVelocity(b, 0);
                    randomizeAcceleration(b);
                }
                // Starting values i / n are distinct, so the set keeps every bead.
                orderedBeads.add(b);
            }
        }
        i = 0;
        for (Bead bead : orderedBeads) {
            beads[i++] = bead;
        }
        this.setInterpolator(new LinearInterpolator());
        lastInterpolatedTime = 0;
    }

    /**
     * Set bead velocity
     */
    void randomizeVelocity(Bead b, float time) {
        MLog.info("Doing V");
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

    // Swap two beads
    public void swap(int i, int j) {
        MLog.info("SWAPPING " + i + " " + j);
        Bead temp;
        temp = beads[i];
        beads[i] = beads[j];
        beads[j] = temp;
    }

    /**
     * Sorts ascending by position in place, and equal beads keep their relative order.
     */
    static void bubbleSort(Bead[] arr) {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            for (int j = 1; j < (n-i); j++) {
                if (arr[j-1].position > arr[j].position) {
                    //swap elements
                    Bead temp = arr[j-1];
                    arr[j-1] = arr[j];
                    arr[j] = temp;
                }
            }
        }
    }

    class Bead implements Comparable<Bead> {
        float position;
        float velocity;
        float acceleration;
        float time;
        float lastSet;
        @Override
        public int compareTo(@NonNull Bead bead) {
            // Ascending by position, which Arrays.sort below relies on.
            if (position < bead.position) {
                return -1;
            } else if (position > bead.position) {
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
    int j;
    float pos;
    float zeroPos;
    int n;
    Bead b;
    Bead b2;
    boolean firstBead;
    Bead temp;
    boolean addZeroAtEnd = false;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Because the interpolator is linear, diff is the share of the duration since the last
        // frame.
        diff = interpolatedTime - lastInterpolatedTime;

        // Probability that we will randomly speed up a bead
        prob = diff * mandala.numBeads / 180f;
        lastInterpolatedTime = interpolatedTime;
        // Slow the movement down
        diff /= 8f;
        // First step of the animation, move the beads
        lastLoc = 0;
        for (i = 0; i < beads.length; i++) {
            // Randomly accelerate
            if (!debug) {
                if (Math.random() < prob) {
                    randomizeAcceleration(beads[i]);
                }
            }
            // Only accelerate while under the speed limit
            if (!(beads[i].velocity > maxSpeed && beads[i].acceleration > 0) && !(beads[i].velocity < -1 * maxSpeed && beads[i].acceleration < 0)) {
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
        }

            // Do a sort
            n = beads.length;
            temp = null;

           // Beads are re-sorted every frame because wrapping moves a bead from one end to the
           // other, and beads at different speeds pass each other.
           Arrays.sort(beads);

            // Needs at least one bead, so numBeads must be 2 or more.
            first = beads[0].position;
            lastLoc = beads[n-1].position;

            // Midpoint of the gap that wraps around zero
            zeroPos = (first - (1-lastLoc))/2f;

            addZeroAtEnd = false;
            i = 1;
            // For example, first 0.4 and last 0.8 give 0.1, and zeroAmount 0.1 / (0.1 + 0.2) ≈
            // 0.33, alpha 85. A negative value wraps to just below 1 and is written after the last
            // bead.
            if (zeroPos < 0) {
                zeroPos += 1;
                // useColors refers to the same array, so writing its ends changes mandala.colors or
                // mandala.colorsAlt itself.
                mandala.useColors = mandala.colors;
                zeroAmount = (1 - zeroPos) / ((1 - zeroPos ) + first);
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                mandala.useColors[0] = color;
                mandala.useColors[mandala.useColors.length - 1] = color;
                addZeroAtEnd = true;
            } else {
                if (zeroPos > 1) {
                    zeroPos -= 1;
                }

                mandala.useColors = mandala.colorsAlt;
                zeroAmount =  zeroPos/(zeroPos + (1 - lastLoc));
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                mandala.useColors[0] = color;
                mandala.useColors[mandala.useColors.length - 1] = color;
                // A zeroPos between 0 and the first bead goes in front of the beads so positions
                // stay ascending.
                mandala.positions[i] = zeroPos;
                i++;
            }

            // Each bead after the first also gets the midpoint to the previous one
            firstBead = true;
            j = 0;
            // Writes n bead positions and n - 1 midpoints. With the zero midpoint this fills
            // indices 1 to 2n, and index 0 is not written.
            while (j < n) {
                b = beads[j];
                pos = b.position;
                if (firstBead) {
                    firstBead = false;
                    mandala.positions[i] = pos;
                    i++;
                    first = pos;
                    lastLoc = pos;

                } else {
                    mandala.positions[i] = (lastLoc + pos) / 2f;
                    i++;
                    mandala.positions[i] = pos;
                    lastLoc = pos;
                    i++;
                }
                j++;

            }

        if (addZeroAtEnd) {
            mandala.positions[i] = zeroPos;
        }


        if (isFirst) {
            // innerBeadWidth grows from strokeWidth to 1.4 × strokeWidth, and heightFactor reaches
            // 1 at interpolatedTime 0.05.
            mandala.innerBeadWidth = (int) Math.ceil(mandala.strokeWidth + mandala.strokeWidth * beadFactor * interpolatedTime / 2f);
            mandala.heightFactor = (float) Math.min(interpolatedTime * 20.0, 1.0);
        }
        mandala.invalidate();
    }

    ArrayList<Float> toAdd = new ArrayList<Float>();


    int skip = 0;

}
