/*
 * A text row view that also holds the library Item it shows, so a click handler can get the item
 * straight from the view.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;

/**
 * The text of a library row, remembering the Item it shows.
 */
public class ItemView extends AppCompatTextView {

    /**
     * Null until setItem is called.
     */
    Item item;

    public ItemView(Context context) {
        this(context, null);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
