package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * A custom View that displays the Meditation or timer as large Digits.
 */
public class Clock extends LinearLayout implements Runnable {
    
    /**
     * In TIMER mode, time holds the msec left in the player. CLOCK is declared below.
     */
    public static final int TIMER = 1;
    
    /**
     * Display the meditation duration or time of day? 
     */
    static final int CLOCK = 0;
    
    /**
     * The Activity that we're in, notified on each tick and asked for the player's time left.
     */
    public Sublime activity;
    
    Digit h1, h2;
    Digit m1, m2;
    Digit s1, s2;
    
    Separator colon1, colon2;
    
    TextView spacer1, spacer2, spacer3;
    
    /**
     * The time that we display (msec); if in timer mode, the msec remaining, otherwise the local time as msec since epoch 1970 
     */
    public volatile long time;

    /**
     * The time of the last update, msec since 1970.
     */
    long lastUpdate = -1;

    /**
     * The current mode, either CLOCK or TIMER.
     */
    public int mode = CLOCK;
    
    /**
     * True if the digits are hidden.
     */
    boolean hidden = false;
    
    /**
     * True if the clock is ticking.  Only have one ticker running at a time.
     */
    boolean ticking = false;
    
    /**
     * True if the next tick has been queued.
     */
    boolean nextTickQueued = false;
    
    /**
     * The time in seconds when we last updated the clock;
     * if the current time in seconds is later we set the clock again,
     * otherwise we skip updating it.
     */
    volatile long  lastSeclong = -1;
    
    /**
     * The state of the main activity during the last update.
     */
    int  lastState  = -1;
    
    public Clock(Context context){
        this(context, null);        
    }

    public Clock(Context context, AttributeSet attrs){
        this(context, attrs, 0);

    }

    public Clock(Context context, AttributeSet attrs, int defaultValue){
        super(context, attrs);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.clock, this, true);

        grab();
        
        // -1 makes the first update() hide the digits.
        time = -1;
        
        update();
    }

    private void grab(){
        colon1 = (Separator)findViewById(R.id.colon1);
        colon2 = (Separator)findViewById(R.id.colon2);

        h1 = (Digit)findViewById(R.id.h1);
        h2 = (Digit)findViewById(R.id.h2);

        m1 = (Digit)findViewById(R.id.m1);
        m2 = (Digit)findViewById(R.id.m2);

        s1 = (Digit)findViewById(R.id.s1);
        s2 = (Digit)findViewById(R.id.s2);

        h1.setBlockSizeByID(R.dimen.clockBlockSize);
        h1.setMarginByID(R.dimen.clockBlockPadding);

        h2.setBlockSizeByID(R.dimen.clockBlockSize);
        h2.setMarginByID(R.dimen.clockBlockPadding);

        m1.setBlockSizeByID(R.dimen.clockBlockSize);
        m1.setMarginByID(R.dimen.clockBlockPadding);

        m2.setBlockSizeByID(R.dimen.clockBlockSize);
        m2.setMarginByID(R.dimen.clockBlockPadding);

        s1.setBlockSizeByID(R.dimen.clockBlockSize);
        s1.setMarginByID(R.dimen.clockBlockPadding);

        s2.setBlockSizeByID(R.dimen.clockBlockSize);
        s2.setMarginByID(R.dimen.clockBlockPadding);

        spacer1 = (TextView)findViewById(R.id.spacer1);
        spacer2 = (TextView)findViewById(R.id.spacer2);
        spacer3 = (TextView)findViewById(R.id.spacer3);
    }//end grab Views

    void hideDigits(){
        if (hidden == true) return;
        hidden = true;
        m1.setVisibility(View.INVISIBLE);
        m2.setVisibility(View.INVISIBLE);
        s1.setVisibility(View.INVISIBLE);
        s2.setVisibility(View.INVISIBLE);
        colon2.setVisibility(View.INVISIBLE);        
    }

    void showDigits(){
        hidden = false;
        m1.setVisibility(View.VISIBLE);
        m2.setVisibility(View.VISIBLE);
        s1.setVisibility(View.VISIBLE);
        s2.setVisibility(View.VISIBLE);
        colon2.setVisibility(View.VISIBLE);
    }

    /**
     * Static, so one requested size is shared by all clocks. update() replays it when the hour
     * digits return from GONE.
     */
    static int lastReqHeight = 0;
    private static int lastReqMinMargin = 1;
    
    public synchronized void update(){
        
        MLog.info("Updating clock " + time);
        
        // Null pointer on call to setDigit 
        if (h1 == null){
            grab();
        }        

        try {

            // Both this return and the same-second return below still run the finally block, so
            // the ticking continues.
            if (time == -1) {
                hideDigits();
                return;                
            }

            // milliseconds since epoch, converted into seconds
            long seclong = time / 1000;

            // did we recently set the clock with this time? if so, clock was definitely up-to-date, because we update more than once a second
            if (seclong == lastSeclong) return;

            // Example: time = 3,725,000 ms gives seclong 3725, which is displayed as 01:02:05.
            lastSeclong = seclong;
            
            int s  = (int)(seclong % 60);
            int vs1 = s / 10;
            int vs2 = s % 10;

            seclong /= 60;

            int m  = (int)(seclong % 60);
            int vm1 = m / 10;
            int vm2 = m % 10;

            int h  = (int)((seclong / 60) % 24);
            int vh1 = h / 10;
            int vh2 = h % 10;

            this.h1.setDigit(vh1);
            this.h2.setDigit(vh2);

            m1.setDigit(vm1);
            m2.setDigit(vm2);

            this.s1.setDigit(vs1);
            this.s2.setDigit(vs2);

            showDigits();
            
            boolean layoutChange = false;

            // Zero hours removes the whole hour block. This sets no layoutChange; only digits
            // coming back from GONE do.
            if (vh1 == 0 && vh2 == 0){

                this.h1.setVisibility(View.GONE);
                h2.setVisibility(View.GONE);

                colon1.setVisibility(View.GONE);
                spacer1.setVisibility(View.GONE);
                spacer2.setVisibility(View.GONE);
                spacer3.setVisibility(View.GONE);
            }
            else if (vh1 == 0){

                // hours < 10

                if (Model.getActivityState() == ActivityState.LOCKED) {
                    // In LOCKED the tens-hour digit is removed. Otherwise it is kept INVISIBLE so
                    // it still takes up its width.
                    h1.setVisibility(View.GONE);
                    spacer1.setVisibility(View.GONE);
                }
                else {
                    if (h1.getVisibility() == GONE) layoutChange = true;
                    h1.setVisibility(View.INVISIBLE);
                    spacer1.setVisibility(View.VISIBLE);
                }

                if (h2.getVisibility() == GONE) layoutChange = true;
                h2.setVisibility(View.VISIBLE);
                spacer2.setVisibility(View.VISIBLE);
                spacer3.setVisibility(View.VISIBLE);

                colon1.setVisibility(View.VISIBLE);
            } 
            else {

                // hours >= 10

                if (h1.getVisibility() == GONE) layoutChange = true;
                h1.setVisibility(View.VISIBLE);

                if (h2.getVisibility() == GONE) layoutChange = true;
                h2.setVisibility(View.VISIBLE);

                spacer1.setVisibility(View.VISIBLE);
                spacer2.setVisibility(View.VISIBLE);
                spacer3.setVisibility(View.VISIBLE);

                colon1.setVisibility(View.VISIBLE);
            }

            if (layoutChange){
                // Posted so that the resize runs after this update finishes.
                post(new Runnable(){

                    @Override
                    public void run() {
                        doBlockHeight(lastReqHeight, lastReqMinMargin);
                    }
                });
            }

        } finally {

            // At most one tick is queued, every 200 ms. The same-second check skips about four of
            // every five redraws. The chain stops once the view is GONE; it carries on through the
            // short INVISIBLE spell before a fade-in.
            if (getVisibility() != View.GONE && ticking && !nextTickQueued){
                nextTickQueued = true;
                // queue next tick
                postDelayed(this, 200);
            }
        }

    } // end update
    
    
    
    @Override
    public void run() {

        // Cleared first so that update() can queue the next tick.
        nextTickQueued = false;

        if (ticking){
            doTime();
            update();

            // Called on every tick, even when update() returned early.
            activity.onTick();
        }        
    }

    private void doTime(){
        MLog.info("Activity state is " + ActivityState.getCodeName(Model.getActivityState()));
        // In LOCKED, a non-null unclock date turns the display into a countdown to that date,
        // whatever the mode.
        if (Model.getActivityState() == ActivityState.LOCKED){
            long now = System.currentTimeMillis();
            Date until = Library.getUnclocks();
            if (until != null){
                time = until.getTime() - now;              
                return;
            }
        }
        switch(mode){
            case CLOCK:
                // show the local time of day, which is milliseconds since epoch, 1970, moved by the
                // time zone's offset
                time = System.currentTimeMillis();
                time += TimeZone.getDefault().getOffset(time);
                break;

            case TIMER:
                // -1 when there is no player, which hides the digits.
                time = -1;
                if (activity != null && activity.player != null) time = activity.player.getTimeLeft();
                break;
        }

        // Other negative values show zeros instead of hiding the digits. For example, a date 3000
        // ms past gives 0.
        if (time < 0 && time != -1) time = 0;
    }


    /* call this to update the display to be consistent with the current activity state.
     */
    public void updateDisplay(){
        MLog.info("Updating display " + ActivityState.getCodeName(Model.getActivityState()));
        boolean newState = false;

        // startTicking() treats a gap of more than 1500 ms since this stamp as a dead tick chain
        // and restarts it.
        lastUpdate = System.currentTimeMillis(); // we check that this happens regularly, and restart the clock if not

        if (Model.getActivityState() != lastState) newState = true;

        lastState = Model.getActivityState();

        switch(Model.getActivityState()){
            // NOT_INITIALISED and READY both hide the clock and stop ticking.
            case ActivityState.NOT_INITIALISED:
            case ActivityState.READY:
                this.setVisibility(View.GONE);
                stopTicking();
                break;

            // startTicking() calls back into updateDisplay() only when ticking was not already
            // set. The second pass finds it set and goes no deeper.
            case ActivityState.PLAYING:
                // start ticking to update the clock
                startTicking();
                update();
                this.setVisibility(View.VISIBLE);

                break;

            case ActivityState.LOCKED:
                // if paused, stop ticking, or let the ticker die out?
                if (Sublime.paused){
                    // While paused in LOCKED, the tick chain is stopped instead of left running.
                    stopTicking();
                }
                else {
                    update();
                    if (newState){
                        // Hiding now and showing after 100 ms forces a real visibility change, so
                        // the fade-in plays on entering the state.
                        this.setVisibility(View.INVISIBLE);

                        postDelayed(new Runnable() {
                            public void run() {
                                Clock.this.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                    else this.setVisibility(View.VISIBLE);

                    startTicking();
                    update();
                }
                break;

            default:
                // any other state: display clock so far
                // but do not start clock ticking
                update();
                this.setVisibility(VISIBLE);
                update();
                break;
        }

    }

    public void startTicking(){

        if (ticking) {
            MLog.info("Already ticking.");

            // invariant!!!
            if (System.currentTimeMillis() - lastUpdate > 1500){
                // BROKEN TICK INVARIANT!!!
                MLog.info("Broken tick!");
                // Clearing the flag sends the recursive call down the start branch, which queues a
                // fresh tick.
                ticking = false;
                startTicking();
            }
        }
        else {

            MLog.info("Begin ticking.");

            ticking = true;
            // A tick still queued from before is removed, so only one chain runs. The flag is
            // cleared so update() can queue a tick even if a dead chain left it set.
            removeCallbacks(this);
            nextTickQueued = false;

            updateDisplay();
        }

    } // end start ticking

    public void stopTicking(){
        if (!ticking) MLog.info("Not ticking.");
        else {
            MLog.info("End ticking.");
            ticking = false;

            updateDisplay();
        }           
    } // end stop ticking   

    @Override
    public void setVisibility(int vis){

        // Acts only on a real change, so the fade runs once per change to VISIBLE.
        if (vis != getVisibility()) {

            // Below API 12, visibility changes without animation.
            if (Build.VERSION.SDK_INT < 12){
                super.setVisibility(vis);
            }
            else if (vis != View.VISIBLE){
                super.setVisibility(vis);
            }
            else if (Build.VERSION.SDK_INT >= 12){
                super.setVisibility(vis);
                // this is the fade in animation
                MLog.info("Fading in");
                // Fades in after a 250 ms delay over 500 ms, so the clock is fully visible at 750
                // ms.
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setStartOffset(250);
                anim.setDuration(500);
                startAnimation(anim);            
            }
        }

    } // end set visibility


    public void doBlockHeight(int blockHeight, int minMargin){

        // Stored so update() can replay the same sizes after hour digits come back from GONE.
        lastReqHeight = blockHeight;
        lastReqMinMargin = minMargin;

        DigitBase[] digits = new DigitBase[]{ h1, h2, m1, m2, s1, s2, colon1, colon2 };

        // set width of non-digits = -1
        DigitBase.width = -1;

        // Every digit is sized twice. The first pass runs right after the shared width has been
        // reset, and only the second pass also requests layout.
        for (DigitBase digit : digits) digit.doBlockHeight(blockHeight, minMargin);
        for (DigitBase digit : digits){
            digit.doBlockHeight(blockHeight, minMargin);
            digit.requestLayout();
        }

        requestLayout();
        invalidate();

    } // end set block size

}
