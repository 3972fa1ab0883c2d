package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableRow;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

public class DigitI extends DigitBase 
{
    static int storedWidth = -1;
    Block a1;
    Block b1;
    Block c1;
    Block d1;
    Block e1;
    
    public DigitI(Context context)
    {
        this(context, null);
    }
    
    public DigitI(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.digit_i, this, true);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Digit, 0, 0);
        try {
            digitStr = ta.getString(0);
            
            if (digitStr != null) {
                // Any other attribute, or none, leaves digit at 0, which updateDisplay ignores, so
                // the blocks keep their layout background.
                if ("I".equals(digitStr))
                    digit = I;
            }
        } finally {
            if (ta != null)
                ta.recycle(); 
        }
        
        grab();
        // once this view is inflated and laid out, size the blocks
        // with the width stored by Digit.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                for (View block : blocks)
                {
                    TableRow.LayoutParams layout = (TableRow.LayoutParams)block.getLayoutParams();
                    // Unlike Digit, this listener does not wait for a measured width; it runs on
                    // the first layout and detaches at once. If no Digit has stored a width yet,
                    // the height is -1, the value of MATCH_PARENT.
                    layout.height = Digit.storedWidth;
                    block.setLayoutParams(layout);
                }
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        
        updateDisplay();
    }
    
    /**
     * Sets the five blocks to a square of the dimension resource's pixel size; the change shows on
     * the next layout pass.
     */
    public void setBlockSizeByID(int id) {
        int amount = getResources().getDimensionPixelSize(id);
        for (Block block : blocks) {
            block.getLayoutParams().width = amount;
            block.getLayoutParams().height = amount;
        }
    }

    /**
     * Sets the same pixel margin on all sides of each block; the cast needs the blocks to sit in
     * table rows.
     */
    public void setMarginByID(int id) {
        int amount = getResources().getDimensionPixelSize(id);
        for (Block block : blocks) {
            TableRow.LayoutParams params = (TableRow.LayoutParams)block.getLayoutParams();
            params.setMargins(amount, amount, amount, amount);
        }
    }

    /**
     * Adds the five blocks to blocks from top to bottom. writing stays empty, so fadeIn reveals
     * them in this order.
     */
    private void grab()
    {
        a1 = (Block)findViewById(R.id.a1);
        b1 = (Block)findViewById(R.id.b1);
        c1 = (Block)findViewById(R.id.c1);
        d1 = (Block)findViewById(R.id.d1);
        e1 = (Block)findViewById(R.id.e1);
        
        blocks.add(a1);
        blocks.add(b1);
        blocks.add(c1);
        blocks.add(d1);
        blocks.add(e1);
    }
    
    public void setDigit(int digit) {
        this.digit = digit;
        updateDisplay();
    }

    public void updateDisplay() {
        switch (digit) {
            case I: doI(); break;
        }
    }
    
    /**
     * Shows the letter by painting all five blocks with the block colour instead of changing their
     * visibility.
     */
    private void doI() {
        a1.setBackgroundResource(R.color.block);
        b1.setBackgroundResource(R.color.block);
        c1.setBackgroundResource(R.color.block);
        d1.setBackgroundResource(R.color.block);
        e1.setBackgroundResource(R.color.block);
    }
}
