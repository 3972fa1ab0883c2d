/*
 * Draws a round play-control button: a ring whose stroke scales with arcFactor, and an icon chosen
 * by mode (sun cross, play triangle, pause bars, lock or clock) whose size scales with
 * heightFactor. While wobbling, it also draws a second ring painted with a sweep gradient of
 * moving beads. updateDisplay maps the Model's activity state to a mode and starts or stops the
 * animations, unless manageAnim is off. MandalaAnimation writes useColors, positions, heightFactor
 * and innerBeadWidth each frame; ClockAnimation and MandalaTransitioner are given this view as
 * their mandala field. A View holds one animation at a time, so startTransition is skipped while
 * another runs, and setVisibility stops them all before hiding.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class Mandala extends AppCompatButton {

    /**
     * Static, so it is shared by every Mandala; when false, updateDisplay only changes the mode
     * and never starts or stops an animation.
     */
    public static boolean manageAnim = true;
    public Sublime activity;
    MandalaAnimation animation;
    ClockAnimation clockAnim;
    SweepGradient gradient;
    Shader oldShader;
    double beadRadius;
    MandalaTransitioner trans;
    int clockSkip = -1;
    /**
     * True from startClocking until stopClocking; the clock animation's end listener restarts it
     * only while this is set and mode is CLOCK.
     */
    public boolean clocking = false;
    public float startAngle = 0;
    public long transitionLength = 300;
    volatile AtomicBoolean wobbling = new AtomicBoolean(false);
    /**
     * Transition lengths in ms, indexed by MandalaTransitioner type in startTransition, so the
     * type must be 0 to 3; for example, type 2 runs for 500 ms.
     */
    public long[] times = new long[]{300,300,500, 300};
    boolean firstRun = true;
    int numBeads = 80;
    int whiteTrans = getResources().getColor(R.color.whitetrans);
    int whiteFull = getResources().getColor(R.color.whiteFull);
    int whiteSemi = getResources().getColor(R.color.whiteSemi);
    /**
     * A transition type to start when a wobble pass ends after wobbling was stopped; -1 means
     * none.
     */
    int animQueue = -1;
    int[] colors = new int[numBeads + 2];
    int[] colorsAlt = new int[numBeads + 2];
    int[] transColors = new int[numBeads + 2];
    int[] transColorsAlt = new int[numBeads + 2];
    /**
     * Points at colors or colorsAlt; MandalaAnimation switches it each frame according to where
     * the seam at angle 0 falls.
     */
    int[] useColors = colors;
    /**
     * With 80 beads, MandalaAnimation fills 82 stops: 40 beads, 39 midpoints between them, the
     * midpoint of the gap across angle 0, and the two ends. All colour arrays match this length,
     * as SweepGradient needs.
     */
    float[] positions = new float[numBeads + 2];
    float[] from = new float[numBeads + 2];
    float[] to = new float[numBeads + 2];
    TreeSet<Float> positionsSet = new TreeSet<>();
    int beadWidth, innerBeadWidth;
    int mode = SOLAR;
    /**
     * -1 means not yet measured; onDraw sets it once and then keeps it.
     */
    public int strokeWidth = -1;
    static final int CLOCK = -2, SOLAR = 1, PAUSE = 2, PLAY = 3, LOCK = 5;
    /**
     * Scale factors from 0 to 1: arcFactor 0 makes onDraw draw nothing, and heightFactor sizes the
     * icon.
     */
    float heightFactor = 1.0f, arcFactor = 1.0f;
    RectF oval = new RectF();
    float radius = -1;
    int height = -1;
    int width = -1;
    /**
     * The Model state seen by the previous updateDisplay, or -1 before the first call.
     */
    int lastActivityState = -1;
    /**
     * The Hider posted by the last hide and not yet run, or null.
     */
    Runnable pendingHide;

    public Mandala(Context context) {
        super(context);
        init();
    }

    public Mandala(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Mandala(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        initAnimation();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Computed on the first draw only: width / 20, so a width of 400 gives 20, or the
        // dimension resource when the view is not laid out yet. Both bead widths start at the same
        // value.
        if (strokeWidth == -1) {
            if (getWidth() <= 0) {
                strokeWidth = (int) getResources().getDimension(R.dimen.mandalaStroke);
            } else {
                strokeWidth = (int) (getWidth() / 20.0f);
            }
            beadWidth = strokeWidth;
            innerBeadWidth = strokeWidth;
        }
        int height = getHeight();
        int width = getWidth();
        // Integer division, then one stroke is taken off so the ring fits: a height of 400 with
        // stroke 20 gives a radius of 180.
        radius = height / 2;
        radius -= strokeWidth;
        // A new Paint for each draw, so style and width changes made by the helpers never carry
        // over to the next frame.
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.block));
        paint.setStrokeWidth(strokeWidth * arcFactor);
        paint.setStyle(Paint.Style.STROKE);
        float centreX = width / 2;
        float centreY = height / 2;
        if (arcFactor != 0) {
            canvas.drawCircle(centreX, centreY, radius, paint);
            // The beads are drawn over the base ring and under the icon.
            if (isWobbling()) {
                drawBeads(centreX, centreY, canvas, paint);
            }

            switch (mode) {
                case CLOCK:
                    drawClock(centreX, centreY, canvas, paint);
                    break;
                case LOCK:
                    drawLock(centreX, centreY, canvas, paint);
                    break;
                case PAUSE:
                    drawPause(centreX, centreY, canvas, paint);
                    break;
                case PLAY:
                    drawPlay(centreX, centreY, canvas, paint);
                    break;
                case SOLAR:
                    // A heightFactor of 0 skips the sun cross entirely; the stroke is scaled only
                    // for it and then set back to the ring width.
                    if (heightFactor > 0) {
                        paint.setStrokeWidth(strokeWidth * heightFactor);
                        drawSolar(centreX, centreY, canvas, paint, strokeWidth * heightFactor);
                        paint.setStrokeWidth(strokeWidth * arcFactor);
                    }
                    break;

            }
        }
    }

    /**
     * Paints one full circle on the ring's radius with a sweep gradient of useColors at positions,
     * with positions rising from 0 to 1. The old shader is restored so the icon drawn next uses
     * the flat colour.
     */
    private void drawBeads(float centreX, float centreY, Canvas canvas, Paint paint) {
        beadRadius = radius;
        oval.top = (int) (centreY - beadRadius);
        oval.bottom = (int) (centreY + beadRadius);
        oval.left = (int) (centreX - beadRadius);
        oval.right = (int) (centreX + beadRadius);

        paint.setStrokeWidth((int) Math.ceil(innerBeadWidth));
        gradient = new SweepGradient(
                centreX, centreY, useColors,
                positions);
        oldShader = paint.getShader();
        paint.setShader(gradient);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setShader(oldShader);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * The strokeWidth parameter hides the field. Each end is inset by half a stroke, and the
     * horizontal halves stop at the vertical bar's edges, so the strokes never overlap.
     */
    private void drawSolar(float centreX, float centreY, Canvas canvas, Paint paint, float strokeWidth) {
        canvas.drawLine(centreX, centreY - radius + strokeWidth / 2,
                centreX, radius + centreY - strokeWidth / 2, paint);
        canvas.drawLine(centreX - radius + strokeWidth / 2, centreY,
                centreX - strokeWidth / 2, centreY, paint);
        canvas.drawLine(centreX + strokeWidth / 2, centreY,
                radius + centreX - strokeWidth / 2, centreY, paint);
    }

    /**
     * Builds an equilateral triangle centred on its centroid: the back edge is 2·playSize tall and
     * the tip sits playSize / cos 30° ahead. For example, with playSize 30, playWidth ≈ 34.64 and
     * playBack ≈ 17.32, so every side is 60.
     */
    private void drawPlay(float centreX, float centreY, Canvas canvas, Paint paint) {
        float u = (float) Math.sin(Math.PI / 6);
        float v = (float) Math.cos(Math.PI / 6);
        float playSize = radius * getResources().getInteger(R.integer.playSize) / 100f * heightFactor;
        MLog.info("Drawing play");
        float playHeight, playWidth, playBack;
        playWidth = playSize / v;
        playBack = playWidth * u;
        playHeight = playSize;

        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(centreX + playWidth, centreY);
        path.lineTo(centreX - playBack, centreY - playHeight);
        path.lineTo(centreX - playBack, centreY + playHeight);
        path.lineTo(centreX + playWidth, centreY);
        path.close();
        canvas.drawPath(path, paint);
    }

    private void drawClock(float centreX, float centreY, Canvas canvas, Paint paint) {
        // Both sizes are percentages held in integer resources; the tick size is a percent of the
        // clock size, not of the radius.
        float clockSize = radius * getResources().getInteger(R.integer.clockSize) / 100f;
        float tickSize = clockSize * getResources().getInteger(R.integer.tickSize) / 100f;
        LockView.drawClock(centreX, centreY, clockSize, tickSize, canvas, paint, clockSkip);
    }

    private void drawLock(float centreX, float centreY, Canvas canvas, Paint paint) {
        RectF loop = new RectF();
        LockView.drawLock(canvas, paint, centreX, centreY, radius, loop, false);
    }

    /**
     * The pause bars are three times the ring stroke and scale with heightFactor; before layout,
     * the dimension resource is used instead.
     */
    private void drawPause(float centreX, float centreY, Canvas canvas, Paint paint) {
        if (getHeight() == 0) {
            paint.setStrokeWidth((int) getResources().getDimension(R.dimen.pauseStroke) * heightFactor);
        } else {
            paint.setStrokeWidth((int) (strokeWidth * heightFactor * 3));
        }
        float pauseSeparation = radius * getResources().getInteger(R.integer.pauseSeparation) / 100f * heightFactor;
        float pauseHeight = radius * getResources().getInteger(R.integer.pauseHeight) / 100f * heightFactor;
        canvas.drawLine(centreX - pauseSeparation, centreY - pauseHeight, centreX - pauseSeparation, centreY + pauseHeight, paint);
        canvas.drawLine(centreX + pauseSeparation, centreY - pauseHeight, centreX + pauseSeparation, centreY + pauseHeight, paint);
    }

    public void setMode(int m) {
        // The Throwable only puts the caller's stack into the log.
        MLog.info("Mandala setting mode to " + m, new Throwable());
        mode = m;
        invalidate();
    }

    public void updateDisplay() {
        MLog.info("Updating display " + ActivityState.getCodeName(Model.getActivityState()));
        boolean changing = false;
        if (lastActivityState != -1 && Model.getActivityState() != lastActivityState)
            changing = true;
        // This is recorded even while the view is hidden, so a state change made while hidden does
        // not count as changing afterwards.
        lastActivityState = Model.getActivityState();
        if (getVisibility() == View.VISIBLE)
            switch (Model.getActivityState()) {
                case ActivityState.PLAYING:
                    setMode(PAUSE);
                    if (manageAnim)
                        startWobbling();
                    break;
                case ActivityState.PAUSED:
                    setMode(PLAY);
                    if (manageAnim) {
                        stopWobbling();
                        stopClocking();
                        if (changing) {
                            // The icon starts collapsed and transition PLAY_IN grows it back.
                            // stopWobbling and stopClocking clear the running animation first,
                            // since startTransition does nothing while one is set.
                            heightFactor = 0;
                            startTransition(MandalaTransitioner.PLAY_IN);
                        }
                    }
                    break;
                case ActivityState.NOT_INITIALISED:
                case ActivityState.READY:
                    if (manageAnim) {
                        stopWobbling();
                        if (changing)
                            startTransition(MandalaTransitioner.SOLAR_IN);
                    }
                    // READY and NOT_INITIALISED show the lock icon when the current library item
                    // is locked.
                    if (Library.getCurrentItem() != null && Library.getCurrentItem().isLocked())
                        setMode(LOCK);
                    else
                        setMode(SOLAR);
                    break;
                case ActivityState.LOCKED:
                    setMode(CLOCK);
                    if (manageAnim) {
                        stopWobbling();
                        // startClocking returns at once while clocking is set, so the flag is
                        // cleared when the clock animation is gone but the flag stayed true.
                        if (!clocking || getAnimation() == null) {
                            clocking = false;
                            startClocking();
                        }
                    }
                    break;
                default:
                    setMode(SOLAR);
                    if (manageAnim)
                        stopWobbling();
            }
    }

    /**
     * Writes 0 at index 0, 1 at index numBeads, and between them up to numBeads - 1 random values
     * in ascending order, sorted by the TreeSet. Index numBeads + 1 is not touched.
     */
    public void randPositions(float[] into) {
        positionsSet.clear();
        int i;
        for (i = 1; i < numBeads; i++) {
            positionsSet.add((float) Math.random());
        }
        into[0] = 0;
        into[numBeads] = 1;
        i = 1;
        for (float pos : positionsSet) {
            into[i++] = pos;
        }
    }

    /**
     * The first call builds the colour tables and two random position sets, and starts positions
     * at from. Each later call shifts to into from and draws a new to.
     */
    public void initAnimation() {
        MLog.info("Init animation");

        if (firstRun) {
            colors[0] = whiteTrans;
            colors[numBeads + 1] = whiteTrans;
            transColors[0] = whiteTrans;
            transColors[numBeads + 1] = whiteTrans;
            colorsAlt[0] = whiteFull;
            colorsAlt[numBeads + 1] = whiteFull;
            transColorsAlt[0] = whiteSemi;
            transColorsAlt[numBeads + 1] = whiteSemi;
            int i;
            // Odd stops are opaque and even stops transparent in colors and transColors; the Alt
            // tables swap this, and the trans tables use the semi-white in place of full white.
            for (i = 1; i < colors.length; i++) {
                if (i % 2 == 0) {
                    colors[i] = whiteTrans;
                    colorsAlt[i] = whiteFull;
                    transColors[i] = whiteTrans;
                    transColorsAlt[i] = whiteSemi;
                } else {
                    colors[i] = whiteFull;
                    colorsAlt[i] = whiteTrans;
                    transColors[i] = whiteSemi;
                    transColorsAlt[i] = whiteTrans;
                }
            }
            randPositions(from);
            randPositions(to);
            for (i = 0; i <= numBeads; i++) {
                positions[i] = from[i];
            }
            positions[numBeads + 1] = 1;
            firstRun = false;
        } else {
            for (int i = 0; i <= numBeads; i++) {
                from[i] = to[i];
            }
            randPositions(to);
        }
    }

    /**
     * With transitions off, this jumps straight to the fully shown state. Otherwise it does
     * nothing while any animation is attached, so callers must clear a running one first.
     */
    public void startTransition(final int type) {
        MLog.info("Showing transition " + type + " " + Sublime.doTransitions(), new Throwable());
        if (!Sublime.doTransitions()) {
            MLog.info("Not showing transition " + type);
            heightFactor = 1;
            arcFactor = 1;
            invalidate();
            return;
        }

        if (getAnimation() != null) {
            MLog.info("ClockSkip Already animating!");
            return;
        }
        trans = new MandalaTransitioner();
        trans.mandala = this;
        trans.type = type;
        trans.setDuration(times[type]);
        startAnimation(trans);
    }

    public void stopClocking() {
        if (clocking) {
            clocking = false;
            clockAnim.cancel();
            clearAnimation();
        }
    }

    public void startClocking() {
        if (clocking) {
            return;
        }
        if (Sublime.paused) {
            MLog.info("App is paused.");
            return;
        }
        MLog.info("ClockSkip current animation is " + getAnimation());
        // Drops any transition or wobble still attached, so the clock animation can run.
        clearAnimation();
        clocking = true;
        clockAnim = new ClockAnimation();
        clockAnim.mandala = this;
        clockAnim.isFirst = true;
        clockAnim.setDuration(500);
        arcFactor = 1.0f;
        heightFactor = 1.0f;
        // Each 500 ms pass restarts itself with isFirst false and starts the clock ticking, until
        // the mode leaves CLOCK or stopClocking clears the flag.
        clockAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                MLog.info("ClockSkip starting");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MLog.info("ClockSkip end");
                if (mode == CLOCK && clocking) {
                    clockAnim.isFirst = false;
                    startAnimation(clockAnim);
                    Sublime.instance.clock.startTicking();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                MLog.info("ClockSkip repeating");
            }

        });
        startAnimation(clockAnim);
    }

    public void startWobbling() {
        if (isWobbling()) {
            MLog.info("Already animating.");
            return;
        }
        if (Sublime.paused) {
            MLog.info("App is paused.");
            return;
        }
        if (!Sublime.animateMandala) {
            MLog.info("Wobble disabled.");
            return;
        }
        MLog.info("Starting wobble.");
        setWobbling(true);
        // The icon starts hidden; the first wobble pass grows heightFactor back to 1 within its
        // first 250 ms.
        heightFactor = 0;
        arcFactor = 1.0f;
        animation = new MandalaAnimation(this);
        animation.setDuration(5000);
        animation.isFirst = true;
        startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                MLog.info("Anim start");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MLog.info("Anim end " + isWobbling() + " " + animQueue);
                Mandala.this.animation.isFirst = false;
                if (isWobbling()) {
                    // Reset so the restarted pass measures its time step from 0 and does not jump
                    // back by a whole pass.
                    Mandala.this.animation.lastInterpolatedTime = 0;
                    startAnimation(Mandala.this.animation);
                } else if (animQueue != -1) {
                    MLog.info("Ending. We have queue.");
                    startTransition(animQueue);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                MLog.info("Anim repeat.");
            }

        });
    }

    /**
     * Clearing the flag first makes the end listener start the queued transition, if any, instead
     * of another pass.
     */
    public void stopWobbling() {
        if (!isWobbling()) {
            MLog.info("Not wobbling.");
            return;
        }
        MLog.info("Clearing animation");
        setWobbling(false);
        animation.cancel();
        clearAnimation();
    }

    public boolean isWobbling() {
        return wobbling.get();
    }

    public void setWobbling(boolean newVal) {
        wobbling.set(newVal);
    }

    @Override
    public void setVisibility(final int visibility) {
        // Hiding stops all animation and draws nothing at once, but the real change is posted.
        // getVisibility() reports the old value until it runs, so a pending Hider also counts as
        // a change; it is removed, and a later call decides the visibility.
        if (visibility != getVisibility() || pendingHide != null) { //If visibility has changed
            removeCallbacks(pendingHide);
            pendingHide = null;
            if (visibility != View.VISIBLE) {
                MLog.info("Not Showing Mandala " + Sublime.doTransitions(), new Throwable());
                stopAnimating();
                arcFactor = 0;
                heightFactor = 0;
                invalidate();
                // Keeps the requested value, INVISIBLE or GONE, and applies it through the
                // superclass, so it bypasses this override's checks.
                class Hider implements Runnable {
                    int visibility = View.INVISIBLE;

                    public Hider(int vis) {
                        visibility = vis;
                    }

                    @Override
                    public void run() {
                        pendingHide = null;
                        Mandala.super.setVisibility(visibility);
                    }
                };
                pendingHide = new Hider(visibility);
                post(pendingHide); //Apply the new visibility later on the message queue
            } else {
                MLog.info("Showing Mandala " + Sublime.doTransitions(), new Throwable());
                if (!Sublime.doTransitions()) {
                    super.setVisibility(visibility);
                    arcFactor = 1;
                    heightFactor = 1;
                    invalidate();
                } else {
                    // Visible but with both factors 0, so nothing shows until transition
                    // SOLAR_FULL_IN (500 ms) starts half a second later.
                    super.setVisibility(visibility);
                    arcFactor = 0;
                    heightFactor = 0;
                    MLog.info("Showing Fade in");
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            startTransition(MandalaTransitioner.SOLAR_FULL_IN);
                        }

                    }, 500);
                }
            }
        }
    }

    /**
     * Cancels the wobble, the clock and the last transition, then clears whatever animation is
     * still attached.
     */
    public void stopAnimating() {
        stopWobbling();
        stopClocking();
        if (trans != null) {
            trans.cancel();
        }
        clearAnimation();
    }

}
