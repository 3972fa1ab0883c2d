/*
 * Base for the letter and digit grids: a TableLayout that holds the blocks and their reveal order,
 * and turns touches into logo clicks or upward flings. It shares sizing and spelling state across
 * all instances through static fields. Each touch goes to a GestureDetector first. ACTION_DOWN
 * clears hadFling, and an ACTION_UP with no fling since then calls onLogoClick on the Sublime
 * instance. An upward fling slides the view out and back and appends its character to the static
 * word; once word ends with SIMILES, developer mode turns on.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Settings;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * DigitBase, for views that are a letter/digit in a large grid.
 */
public class DigitBase extends TableLayout
{
    /**
     * Character text from the layout attribute, or null when none was given.
     */
    String digitStr;
    /**
     * The shown character: 0 to 9 for numerals, or one of the letter codes below, 10 to 16.
     */
    int digit = 0;
    boolean inTap = false;
    boolean hadFling = false;
    /**
     * Every block of the grid, in row-major order.
     */
    ArrayList<Block> blocks = new ArrayList<Block>();
    /**
     * Visible blocks in the order fadeIn reveals them; empty for characters that have no reveal
     * order.
     */
    ArrayList<Block> writing = new ArrayList<Block>();
    GestureDetector gd;
    /**
     * Letter codes start at 10, so they never clash with the numerals 0 to 9.
     */
    static final int S = 10;
    static final int U = 11;
    static final int B = 12;
    static final int L = 13;
    static final int I = 14;
    static final int M = 15;
    static final int E = 16;
    
    @Override
    public String toString()
    {
        return digitStr != null ? "Digit" + digitStr : "Digit" + digit;
    }
    
    public DigitBase(Context context)
    {
        this(context, null);
    }
    
    /**
     * Names an action for the log; any code other than the three listed prints as UNKNOWN followed
     * by the number.
     */
    public static String getActionStr(int action) 
    {
        String str;
        switch (action) {
        case MotionEvent.ACTION_BUTTON_PRESS:
            str = "BUTTON PRESS";
            break;
        case MotionEvent.ACTION_DOWN:
            str = "DOWN";
            break;
        case MotionEvent.ACTION_UP:
            str = "UP";
            break;
        default:
            str = "UNKNOWN" + action;
        }
        return str;
    }

    public DigitBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
                MLog.info ("GD gets fling " + DigitBase.this + " " + velocityX + " " + velocityY);
                // This is set for any fling, upward or not, so onTouchEvent skips the logo click
                // after every fling.
                hadFling = true;
                
                // Treat the fling as an upward fling if it is
                // upward and more vertical than horizontal.
                if (velocityY < 0 && 
                    Math.abs(velocityY) > Math.abs(velocityX)) {
                    onVerticalFling();  
                }
                return true;
            }

        });
    }

    /**
     * Add upward fling
     * 
     */
    public void onVerticalFling() {
        // The out-and-back animation runs only on API 12 and later, but the spelling below runs on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Slides the view up by its own height. When that ends, the view jumps to one height
            // below its place and animates back to 0, so it seems to wrap round. The listener is
            // cleared before the return animation so the end handler does not run again.
            animate().translationY(getHeight() * -1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    DigitBase.this.setTranslationY(getHeight());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        DigitBase.this.animate().translationY(0f).setListener(null);
                    }
                }
            });
        }
        // word is static, so flings on different letters in turn spell one word. For example,
        // flinging S, I, M, I, L, E, S in that order makes word end with SIMILES. A null digitStr
        // adds the text null.
        word += digitStr;
        MLog.info ("GD gets upward fling on " + this + " spelling " + word);
        if (word.endsWith("SIMILES")) {
            onSimiles();
        }
        // When Settings.isLogDebug is set, a fling whose character ends word with B calls
        // contribute on the Sublime instance.
        if (Settings.isLogDebug && word.endsWith("B")) {
            Sublime.instance.contribute();
        }
    }

    /**
     * Block width and margin shared by all instances; both are -1 until doBlockHeight sees a
     * measured block.
     */
    static int width = -1;
    static int margin = -1;
    static String word = "";
    static long doubleStart = -1L;
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        MLog.info("TouchEvent " + this + " " + 
                getActionStr(event.getAction()));
        // The detector sees the event before the switch, so a fling found on the UP event sets
        // hadFling before it is checked.
        gd.onTouchEvent(event);
        super.onTouchEvent(event);
        // Always true, so the view consumes the DOWN and keeps getting the rest of the gesture,
        // including the UP.
        boolean ret = true;
        MLog.info("TouchEvent " + this + " returning " + ret);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            hadFling = false;
            break;
        case MotionEvent.ACTION_UP:
            if (hadFling) {
                MLog.info(this + " has had fling - ignoring.");
                break;
            }
            
            // if the action is an UP, treat this as a logo click
            // instead.
            if (Sublime.instance != null) {
                Sublime.instance.onLogoClick();
            }
        }

        return ret;
    }

    // Hidden developer-mode unlock, reached by spelling a word with upward flings.
    public void onSimiles()
    {
        Toast.makeText(Sublime.appContext, "Developer mode unlocked.", Toast.LENGTH_LONG).show();
        Settings.developerMode = true;
    }
    
    /**
     * Gives each block a newHeight square when newHeight is positive; otherwise it sets only the
     * height, to the shared width. It also sets the shared margin on all sides. The first block
     * with a nonzero width fixes width and margin for all instances: width 40 with minMargin 3
     * gives margin max(5.0, 3) = 5. Nothing changes until some block has been measured.
     */
    public void doBlockHeight(int newHeight, int minMargin)
    {
        for (Block block : blocks) {
            if (width < 0 && block.getWidth() > 0) {
                width = block.getWidth();
                // margin is 1/8 of the block width, but at least minMargin.
                margin = (int)Math.max(width * 0.125, minMargin);
            }
            // A later call can raise the shared margin to a larger minMargin but never lowers it.
            margin = Math.max(margin,minMargin);
            if (width > 0) {
                ViewGroup.LayoutParams params = block.getLayoutParams();
                if (newHeight > 0) {
                    params.width = newHeight;
                    params.height = newHeight;
                }
                else
                    params.height = width;
                
                MLog.info("Params is " + params);
                if (params instanceof TableRow.LayoutParams) {
                    MLog.info("Doing margin " + this);
                    TableRow.LayoutParams tlp = (TableRow.LayoutParams)params;

                    MLog.info("Margin is " + margin + " " + tlp.topMargin);

                    MLog.info("Setting margin to " + margin);
                    tlp.setMargins(margin,margin,margin,margin);
                }
                
                block.setLayoutParams(params);
                block.requestLayout();
                MLog.info ("block height " + digitStr + " " + block.getWidth() + " " + block.getHeight());
            }
        }
    }

    /**
     * Starts each visible block's fadeIn animation after when milliseconds. If when is above 0,
     * the blocks follow writing when it has entries, else blocks, each starting 20 ms after the
     * last. For L with when 100, the seven blocks start at 100, 120 and so on up to 220. If when
     * is 0 or less, every block starts together at that offset. Hidden blocks are skipped and do
     * not add a step.
     */
    public void fadeIn(long when)
    {
        Collection<Block> w = blocks;
        
        long add = 0;
        if (when > 0 && writing != null && writing.size() > 0) {
            w = writing;
        }

        for (Block block : w) {
            if (block.getVisibility() == VISIBLE) {
                block.fadeIn.setStartOffset(when + add);
                block.startAnimation(block.fadeIn);
                if (when > 0)
                    add += 20; 
            }
        }
    }
}
