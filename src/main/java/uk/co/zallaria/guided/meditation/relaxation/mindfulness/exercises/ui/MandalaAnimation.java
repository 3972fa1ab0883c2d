/*
 * Animates the wobble ring: a static set of beads, shared by every instance, drifts round the unit
 * circle with random velocities and accelerations. Each frame, the beads' sorted positions are
 * written into the Mandala's positions and useColors for its sweep gradient. The Mandala restarts
 * the same instance at the end of each 5000 ms pass and resets lastInterpolatedTime, so movement
 * follows time differences within a pass. While isFirst is set, the pass also widens the bead ring
 * and grows the icon height.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import java.util.ArrayList;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class MandalaAnimation extends Animation {

    float maxSpeed = 0.5f;
    Mandala mandala;
    /**
     * Built once with 40 evenly spaced beads and then reused by every later instance, so positions
     * carry on from one wobble to the next.
     */
    public static Bead[] beads;
    boolean debug = false;
    float avgSave;

    public MandalaAnimation(Mandala mandalaIn) {
        mandala = mandalaIn;
        if (beads == null) {
            mandalaIn.initAnimation();
            beads = new Bead[mandala.numBeads / 2];
            for (int i = 0; i < beads.length; i++) {
                Bead bead = new Bead();
                if (debug) {
                    bead.position = (float) i / beads.length;
                    randomizeVelocity(bead, 0);
                } else {
                    bead.position = (float) i / beads.length;
                    randomizeVelocity(bead, 0);
                    randomizeAcceleration(bead);
                }
                beads[i] = bead;
            }
        }
        setInterpolator(new LinearInterpolator());
        lastInterpolatedTime = 0;
    }

    float avg;
    Bead b;
    float diff;
    float prob;
    Bead b2;
    float pos;
    float lastLoc;
    float first;
    float zeroPos;
    float zeroAmount;
    int color;
    float beadFactor = 0.5f;
    int i, j;
    boolean isFirst = false;
    float lastInterpolatedTime = 0;
    int n;
    Bead temp;
    ArrayList<Float> toAdd = new ArrayList<>();
    int skip = 0;
    boolean addZeroAtEnd = false;
    boolean firstBead;

    /**
     * Velocity lands in ±[0.1, 0.6), never near zero; acceleration below uses the same range.
     */
    void randomizeVelocity(Bead bead, float time) {
        MLog.info("Doing V");
        bead.velocity = (float) (Math.random() - 0.5);
        if (bead.velocity < 0) bead.velocity -= 0.1;
        else bead.velocity += 0.1;
        bead.time = (float) (0.5 + Math.random());
    }

    void randomizeAcceleration(Bead bead) {
        MLog.info("Doing a");
        bead.acceleration = (float) (Math.random() - 0.5);
        if (bead.acceleration < 0) bead.acceleration -= 0.1;
        else bead.acceleration += 0.1;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // prob is the chance for each bead to get a new acceleration this frame: a step of 0.01
        // gives about 0.0044.
        diff = interpolatedTime - lastInterpolatedTime;
        prob = diff * mandala.numBeads / 180f;
        lastInterpolatedTime = interpolatedTime;
        diff = diff / 8;
        lastLoc = 0;
        avg = 0;
        for (i = 0; i < beads.length; i++) {
            b = beads[i];

            if (!debug && Math.random() < prob) randomizeAcceleration(b);
            // Speed can still grow by one step past maxSpeed, but never further in the same
            // direction.
            if (!(b.velocity > maxSpeed && b.acceleration > 0) && !(b.velocity < -1 * maxSpeed && b.acceleration < 0)) {
                b.velocity += b.acceleration * diff;
            }
            b.position = b.position + b.velocity * diff;
            // Wraps round the circle: -0.02 becomes 0.98.
            if (b.position < 0) b.position += 1;
            else if (b.position > 1) b.position -= 1;
            // One insertion pass keeps the beads sorted, since each bead moves only a little per
            // frame.
            for (j = i; j > 0; ) {
                b2 = beads[j - 1];
                if (b.position < b2.position) {
                    beads[j] = b2;
                    beads[--j] = b;
                } else break;
            }
        }
        n = beads.length;
        temp = null;
        first = beads[0].position;
        lastLoc = beads[n - 1].position;
        // The midpoint of the gap that crosses angle 0, taken from the first and last beads. With
        // first 0.02 and last 0.9, it is -0.04, which becomes 0.96.
        zeroPos = (first - (1 - lastLoc)) / 2;

        addZeroAtEnd = false;
        i = 1;
        if (zeroPos < 0) {
            zeroPos++;
            mandala.useColors = mandala.colors;
            // How far angle 0 lies from the gap midpoint toward the first bead, used as the seam's
            // alpha: 0.04 / 0.06 gives alpha 170.
            zeroAmount = (1 - zeroPos) / (1 - zeroPos + first);
            color = Color.argb((int) (zeroAmount * 255), 255, 255, 255);
            mandala.useColors[0] = color;
            mandala.useColors[mandala.useColors.length - 1] = color;
            addZeroAtEnd = true;
        } else {
            if (zeroPos > 1) zeroPos--;
            mandala.useColors = mandala.colorsAlt;
            zeroAmount = zeroPos / (zeroPos + (1 - lastLoc));
            color = Color.argb((int) (zeroAmount * 255), 255, 255, 255);
            mandala.useColors[0] = color;
            mandala.useColors[mandala.useColors.length - 1] = color;
            mandala.positions[i++] = zeroPos;
        }
        firstBead = true;
        // Writes 1 + 2·39 = 79 stops after the optional seam midpoint, so with the seam entry the
        // positions reach index 80, and index 81 keeps its 1.
        for (j = 0; j < n; j++) {
            b = beads[j];
            pos = b.position;
            if (firstBead) {
                firstBead = false;
                mandala.positions[i++] = pos;
                lastLoc = first = pos;
            } else {
                mandala.positions[i++] = (lastLoc + pos) / 2f;
                mandala.positions[i++] = pos;
                lastLoc = pos;
            }

        }
        if (addZeroAtEnd) mandala.positions[i++] = zeroPos;
        if (isFirst) {
            // On the first pass only, the bead ring grows to 1.25 strokes (20 becomes 25), and
            // heightFactor reaches 1 at 5% of the pass.
            mandala.innerBeadWidth = (int) Math.ceil(mandala.strokeWidth + mandala.strokeWidth * beadFactor * interpolatedTime / 2f);
            mandala.heightFactor = (float) Math.min(interpolatedTime * 20, 1);
        }
        mandala.invalidate();
    }

    static class Bead implements Comparable<Bead> {
        float position;
        float velocity;
        float acceleration;
        float lastSet;
        float time;

        @Override
        public int compareTo(@NonNull Bead bead) {
            return (this.position < bead.position ? -1 :
                    (this.position > bead.position ? 1 : 0));
        }
    }
}
