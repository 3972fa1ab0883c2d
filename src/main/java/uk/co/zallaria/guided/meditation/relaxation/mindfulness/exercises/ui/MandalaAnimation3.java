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
    Mandala m;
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

    public MandalaAnimation3(Mandala m) {
        this.m = m;
        // Only the first instance builds beads. orderedBeads holds them in ascending x, and the
        // loop below copies that order into the array. For later instances orderedBeads is empty
        // and the array is left as it was.
        if (beads == null) {
            m.initAnimation();
            beads = new Bead[m.numBeads / 2];
            for (int i = 0; i < beads.length; i++) {
                Bead b = new Bead();
                if (debug) {
                    b.x = (float) i / (float) beads.length;
                    doV(b, 0);
                } else {
                    b.x = (float) i / (float) beads.length;
                    doV(b, 0);
                    doA(b);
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
    void doV(Bead b, float f) {
        MLog.info("Doing V");
        b.v = (float) (Math.random() - 0.5) ;
        if (b.v < 0) {
            b.v -= 0.1;
        } else {
            b.v += 0.1;
        }
        b.t = (float) (Math.random() + 0.5);
    }

    /**
     * Set bead acceleration
     */
    void doA(Bead b) {
        MLog.info("Doing a");
        b.a = (float) (Math.random() - 0.5) ;
        if (b.a < 0) {
            b.a -= 0.1;
        } else {
            b.a += 0.1;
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
     * Sorts ascending by x in place, and equal beads keep their relative order.
     */
    static void bubbleSort(Bead[] arr) {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            for (int j = 1; j < (n-i); j++) {
                if (arr[j-1].x > arr[j].x) {
                    //swap elements
                    Bead temp = arr[j-1];
                    arr[j-1] = arr[j];
                    arr[j] = temp;
                }
            }
        }
    }

    class Bead implements Comparable<Bead> {
        float x;
        float v;
        float a;
        float t;
        float lastSet;
        @Override
        public int compareTo(@NonNull Bead bead) {
            // Ascending by x, which Arrays.sort below relies on.
            if (x < bead.x) {
                return -1;
            } else if (x > bead.x) {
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
        prob = diff * m.numBeads / 180f;
        lastInterpolatedTime = interpolatedTime;
        // Slow the movement down
        diff /= 8f;
        // First step of the animation, move the beads
        lastLoc = 0;
        for (i = 0; i < beads.length; i++) {
            // Randomly accelerate
            if (!debug) {
                if (Math.random() < prob) {
                    doA(beads[i]);
                }
            }
            // Only accelerate while under the speed limit
            if (!(beads[i].v > maxSpeed && beads[i].a > 0) && !(beads[i].v < -1 * maxSpeed && beads[i].a < 0)) {
                beads[i].v += (beads[i].a * diff);
            }
            // After the divide by 8, a bead at v = 0.5 covers 1/16 of the circle over the whole
            // duration.
            beads[i].x += (beads[i].v * diff);
            // Wrap around
            if (beads[i].x < 0) {
                beads[i].x += 1;
            } else if (beads[i].x > 1) {
                beads[i].x -= 1;
            }
        }

            // Do a sort
            n = beads.length;
            temp = null;

           // Beads are re-sorted every frame because wrapping moves a bead from one end to the
           // other, and beads at different speeds pass each other.
           Arrays.sort(beads);

            // Needs at least one bead, so numBeads must be 2 or more.
            first = beads[0].x;
            lastLoc = beads[n-1].x;

            // Midpoint of the gap that wraps around zero
            zeroPos = (first - (1-lastLoc))/2f;

            addZeroAtEnd = false;
            i = 1;
            // For example, first 0.4 and last 0.8 give 0.1, and zeroAmount 0.1 / (0.1 + 0.2) ≈
            // 0.33, alpha 85. A negative value wraps to just below 1 and is written after the last
            // bead.
            if (zeroPos < 0) {
                zeroPos += 1;
                // useColors refers to the same array, so writing its ends changes m.colors or
                // m.colorsAlt itself.
                m.useColors = m.colors;
                zeroAmount = (1 - zeroPos) / ((1 - zeroPos ) + first);
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                m.useColors[0] = color;
                m.useColors[m.useColors.length - 1] = color;
                addZeroAtEnd = true;
            } else {
                if (zeroPos > 1) {
                    zeroPos -= 1;
                }

                m.useColors = m.colorsAlt;
                zeroAmount =  zeroPos/(zeroPos + (1 - lastLoc));
                color = Color.argb((int) (255 * zeroAmount), 0xff, 0xff, 0xff);
                m.useColors[0] = color;
                m.useColors[m.useColors.length - 1] = color;
                // A zeroPos between 0 and the first bead goes in front of the beads so positions
                // stay ascending.
                m.positions[i] = zeroPos;
                i++;
            }

            // Each bead after the first also gets the midpoint to the previous one
            firstBead = true;
            j = 0;
            // Writes n bead positions and n - 1 midpoints. With the zero midpoint this fills
            // indices 1 to 2n, and index 0 is not written.
            while (j < n) {
                b = beads[j];
                pos = b.x;
                if (firstBead) {
                    firstBead = false;
                    m.positions[i] = pos;
                    i++;
                    first = pos;
                    lastLoc = pos;

                } else {
                    m.positions[i] = (lastLoc + pos) / 2f;
                    i++;
                    m.positions[i] = pos;
                    lastLoc = pos;
                    i++;
                }
                j++;

            }

        if (addZeroAtEnd) {
            m.positions[i] = zeroPos;
        }


        if (isFirst) {
            // innerBeadWidth grows from strokeWidth to 1.4 × strokeWidth, and heightFactor reaches
            // 1 at interpolatedTime 0.05.
            m.innerBeadWidth = (int) Math.ceil(m.strokeWidth + m.strokeWidth * beadFactor * interpolatedTime / 2f);
            m.heightFactor = (float) Math.min(interpolatedTime * 20.0, 1.0);
        }
        m.invalidate();
    }

    ArrayList<Float> toAdd = new ArrayList<Float>();


    int skip = 0;

}
