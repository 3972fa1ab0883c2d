/*
 * Inflates the sep layout into this view and gathers its five Block children, sep1 to sep5, into
 * the blocks list inherited from DigitBase, in that order.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.util.ArrayList;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

/**
 * Separator between numbers
 */
public class Separator extends DigitBase {

    public Separator(Context context) {
        this(context, null);
    }

    public Separator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Separator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can find them.
        mInflater.inflate(R.layout.sep,
                this, true);

        blocks = new ArrayList<Block>();
        blocks.add(((Block) findViewById(R.id.sep1)));
        blocks.add(((Block) findViewById(R.id.sep2)));
        blocks.add(((Block) findViewById(R.id.sep3)));
        blocks.add(((Block) findViewById(R.id.sep4)));
        blocks.add(((Block) findViewById(R.id.sep5)));
    }
}
