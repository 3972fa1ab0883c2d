/*
 * Draws one letter or digit as a five-row, three-column grid of Block views by showing some blocks
 * and hiding the rest; rows run a to e from the top and columns 1 to 3 from the left. The
 * constructor inflates the grid and reads the character from the layout attribute into digit. It
 * then calls grab(), which collects the blocks and builds the reveal order in writing, and
 * updateDisplay(), which applies the visibility pattern. The attribute must be read before grab()
 * because the reveal order is chosen from digit. A global-layout listener then sizes the blocks
 * from a width that every Digit shares through storedWidth, and DigitI reads that width as well.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableRow;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

public class Digit extends DigitBase 
{
    /**
     * Block width taken from the first Digit to finish layout, or -1 until then. It is static, so
     * every later Digit, and each DigitI, gives its blocks this height instead of measuring its
     * own.
     */
    static int storedWidth = -1;
    /**
     * Grid cells named by row letter, a at the top to e at the bottom, and column, 1 on the left
     * to 3 on the right; grab() fills them from the inflated layout.
     */
    Block a1;
    Block a2;
    Block a3;
    Block b1;
    Block b2;
    Block b3;
    Block c1;
    Block c2;
    Block c3;
    Block d1;
    Block d2;
    Block d3;
    Block e1;
    Block e2;
    Block e3;
    
    public Digit(Context context)
    {
        // With null attributes digitStr stays null, so digit keeps its default 0 and the grid
        // shows a zero.
        this(context, null);
    }
    
    public Digit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the R.layout.digit grid as children of this TableLayout, so the findViewById
        // calls in grab() can find the fifteen blocks.
        layoutInflater.inflate(R.layout.digit, this, true);

        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Digit, 0, 0);
        try {
            // Index 0 is the first attribute of the Digit styleable; a null result leaves digit at
            // 0.
            digitStr = ta.getString(0);
            if (digitStr != null) {
                // Letters map to the codes 10 to 16 from DigitBase; for example "M" gives 15. Any
                // other text must parse as an integer, so "7" gives 7, and otherwise
                // Integer.parseInt throws NumberFormatException out of the constructor.
                if ("S".equals(digitStr))
                    digit = S;
                else if ("U".equals(digitStr))
                    digit = U;
                else if ("B".equals(digitStr))
                    digit = B;
                else if ("L".equals(digitStr))
                    digit = L;
                else if ("I".equals(digitStr))
                    digit = I;
                else if ("M".equals(digitStr))
                    digit = M;
                else if ("E".equals(digitStr))
                    digit = E;
                else
                    digit = Integer.parseInt(digitStr);
            }
        } finally {
            // The TypedArray is recycled even when parsing throws.
            if (ta != null)
                ta.recycle(); 
        }
        
        // This must run after the attribute is parsed, because grab() picks the reveal order from
        // digit.
        grab();
        
        // once this view is inflated and laid out, fix the layout params
        // width/height so it is square.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (View block : blocks)
                {
                    TableRow.LayoutParams layout = (TableRow.LayoutParams)block.getLayoutParams();
                    
                    // it may take multiple calls to get the
                    // layout to complete (have width!=0).  If this isn't
                    // complete, try again next time.
                    if (block.getWidth() == 0)
                        return;
                    
                    // The first nonzero width seen by any Digit is kept, and later passes and
                    // other instances reuse it. Blocks handled before an early return keep the
                    // height set in that pass.
                    if (storedWidth == -1) {
                        storedWidth = block.getWidth();
                    }
                    // Only the height changes; the width stays as the layout made it, so a block
                    // is square only when its own width equals storedWidth.
                    layout.height = storedWidth;
                    block.setLayoutParams(layout);
                }
                // This is reached only after every block reports a nonzero width, so the listener
                // detaches after its first complete pass.
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        // Applies the pattern for the parsed character; with no attribute this shows the zero.
        updateDisplay();
    }

    /**
     * Gives every block a square size taken from a dimension resource, in pixels. It edits the
     * existing params objects in place, so the new size shows on the next layout pass.
     */
    public void setBlockSizeByID(int id) {
        int amount = getResources().getDimensionPixelSize(id);
        for (Block block : blocks) {
            block.getLayoutParams().width = amount;
            block.getLayoutParams().height = amount;
        }
    }

    /**
     * Sets the same pixel margin on all four sides of every block. The cast needs each block's
     * params to be TableRow.LayoutParams, which holds because the blocks sit in table rows.
     */
    public void setMarginByID(int id) {
        int amount = getResources().getDimensionPixelSize(id);
        for (Block block : blocks) {
            TableRow.LayoutParams params = (TableRow.LayoutParams)block.getLayoutParams();
            params.setMargins(amount, amount, amount, amount);
        }
    }

    private void grab()
    {
        a1 = (Block)findViewById(R.id.a1); a2 = (Block)findViewById(R.id.a2); a3 = (Block)findViewById(R.id.a3);
        b1 = (Block)findViewById(R.id.b1); b2 = (Block)findViewById(R.id.b2); b3 = (Block)findViewById(R.id.b3);
        c1 = (Block)findViewById(R.id.c1); c2 = (Block)findViewById(R.id.c2); c3 = (Block)findViewById(R.id.c3);
        d1 = (Block)findViewById(R.id.d1); d2 = (Block)findViewById(R.id.d2); d3 = (Block)findViewById(R.id.d3);
        e1 = (Block)findViewById(R.id.e1); e2 = (Block)findViewById(R.id.e2); e3 = (Block)findViewById(R.id.e3);
        
        blocks.add(a1); blocks.add(a2); blocks.add(a3);
        blocks.add(b1); blocks.add(b2); blocks.add(b3);
        blocks.add(c1); blocks.add(c2); blocks.add(c3);
        blocks.add(d1); blocks.add(d2); blocks.add(d3);
        blocks.add(e1); blocks.add(e2); blocks.add(e3);
        
        // Each list names exactly the blocks that the matching doX method makes visible; for L
        // these are the seven blocks a1 down to e1, then e2 and e3. The list is built once, here,
        // and setDigit does not rebuild it.
        switch (digit) { 
            // Starts at the bottom left and traces the S upward: the bottom row left to right,
            // then d3, the middle row right to left, b1, and finally the top row.
            case S:
                writing.add(e1); writing.add(e2); writing.add(e3);
                writing.add(d3);
                writing.add(c3); writing.add(c2); writing.add(c1);
                writing.add(b1);
                writing.add(a1); writing.add(a2); writing.add(a3);
                break;
            // Goes down the left column, across the bottom through e2, then up the right column.
            case U:
                writing.add(a1); writing.add(b1); writing.add(c1); writing.add(d1); writing.add(e1);
                writing.add(e2);
                writing.add(e3); writing.add(d3); writing.add(c3); writing.add(b3); writing.add(a3);
                break;
            // Covers the top stroke, then the right-hand bumps at b3, c2 and d3, then the bottom
            // row leftward, then up the left column to b1.
            case B:
                writing.add(a1); writing.add(a2);
                writing.add(b3);
                writing.add(c2);
                writing.add(d3);
                writing.add(e2); writing.add(e1); writing.add(d1); writing.add(c1); writing.add(b1);
                break;
            case L: writing.add(a1); writing.add(b1); writing.add(c1); writing.add(d1);writing.add(e1);
                writing.add(e2);writing.add(e3);
                break;
            // Goes up the left column, through the middle point b2, then down the right column.
            case M: writing.add(e1); writing.add(d1); writing.add(c1); writing.add(b1); writing.add(a1);
                writing.add(b2);
                writing.add(a3); writing.add(b3);writing.add(c3);writing.add(d3);writing.add(e3);
                break;
            // Runs along the top row from right to left, down to c1, along the middle bar, down to
            // e1, then along the bottom.
            case E: writing.add(a3); writing.add(a2); writing.add(a1); writing.add(b1); writing.add(c1);
                writing.add(c2);writing.add(c3);
                writing.add(d1);writing.add(e1);
                writing.add(e2);writing.add(e3);
        }
    }
    
    /**
     * Changes the shown character and redraws it; writing keeps the order built in the
     * constructor.
     */
    public void setDigit(int digit) {
        this.digit = digit;
        updateDisplay();
    }

    /**
     * Numerals use the codes 0 to 9 and letters use 10 to 16. Any other value matches no case and
     * leaves every block as it was.
     */
    public void updateDisplay() {
        switch (digit) {
            case 0: doZero(); break;
            case 1: doOne(); break;
            case 2: doTwo(); break;
            case 3: doThree(); break;
            case 4: doFour(); break;
            case 5: doFive(); break;
            case 6: doSix(); break;
            case 7: doSeven(); break;
            case 8: doEight(); break;
            case 9: doNine(); break;
            case S: doS(); break;
            case U: doU(); break;
            case B: doB(); break;
            case L: doL(); break;
            case I: doI(); break;
            case M: doM(); break;
            case E: doE(); break;
        }
    }

    /**
     * Each doX method sets all fifteen blocks, so nothing carries over from an earlier character.
     * INVISIBLE keeps a hidden block's space, so the grid keeps its shape. Zero is the full border
     * with column 2 hollow from b2 to d2.
     */
    private void doZero() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(INVISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
        
    /**
     * One has a2 on top, a flag at b1 and b2, a stem down column 2, and the full bottom row as its
     * base.
     */
    private void doOne() {
        a1.setVisibility(INVISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(INVISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(VISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(INVISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(INVISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(VISIBLE); d3.setVisibility(INVISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }

    private void doTwo() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(INVISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(INVISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    private void doThree() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(INVISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    /**
     * Four, from top to bottom, with X for a visible block: X.X, X.X, XXX, ..X, ..X.
     */
    private void doFour() {
        a1.setVisibility(VISIBLE); a2.setVisibility(INVISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(INVISIBLE); e2.setVisibility(INVISIBLE); e3.setVisibility(VISIBLE);
    }
    
    /**
     * Five uses the same pattern as the letter S.
     */
    private void doFive() {
        doS();
    }
    
    private void doSix() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    private void doSeven() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(INVISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(INVISIBLE); c2.setVisibility(INVISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(INVISIBLE); e2.setVisibility(INVISIBLE); e3.setVisibility(VISIBLE);
    }
    
    private void doEight() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    /**
     * Nine is eight with d1, e1 and e2 hidden, which leaves only the right column below the middle
     * bar.
     */
    private void doNine() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(INVISIBLE); e2.setVisibility(INVISIBLE); e3.setVisibility(VISIBLE);
    }
    
    private void doS() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    private void doU() {
        
        a1.setVisibility(VISIBLE); a2.setVisibility(INVISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(INVISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }
    
    /**
     * B, from top to bottom: XX., X.X, XX., X.X, XX. The right column steps in at a3, c3 and e3 to
     * form the bowls.
     */
    private void doB() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(INVISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(INVISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(INVISIBLE);
    }

    private void doL() {
        a1.setVisibility(VISIBLE); a2.setVisibility(INVISIBLE); a3.setVisibility(INVISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(INVISIBLE); c3.setVisibility(INVISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(INVISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }

    private void doM() {
        a1.setVisibility(VISIBLE); a2.setVisibility(INVISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(VISIBLE); b3.setVisibility(VISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(INVISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(VISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(INVISIBLE); e3.setVisibility(VISIBLE);
    }

    private void doE() {
        a1.setVisibility(VISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(VISIBLE);
        b1.setVisibility(VISIBLE); b2.setVisibility(INVISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(VISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(VISIBLE);
        d1.setVisibility(VISIBLE); d2.setVisibility(INVISIBLE); d3.setVisibility(INVISIBLE);
        e1.setVisibility(VISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(VISIBLE);
    }

    private void doI() {
        a1.setVisibility(INVISIBLE); a2.setVisibility(VISIBLE); a3.setVisibility(INVISIBLE);
        b1.setVisibility(INVISIBLE); b2.setVisibility(VISIBLE); b3.setVisibility(INVISIBLE);
        c1.setVisibility(INVISIBLE); c2.setVisibility(VISIBLE); c3.setVisibility(INVISIBLE);
        d1.setVisibility(INVISIBLE); d2.setVisibility(VISIBLE); d3.setVisibility(INVISIBLE);
        e1.setVisibility(INVISIBLE); e2.setVisibility(VISIBLE); e3.setVisibility(INVISIBLE);

    }
}
