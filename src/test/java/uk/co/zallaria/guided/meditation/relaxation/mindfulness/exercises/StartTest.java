/*
 * Robolectric tests of Sublime's first screen after launch, of the info text when it is updated
 * while the activity is paused, and of the old-style digit view, which squares its blocks on
 * layout and colours blocks to draw a number.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.DigitOld;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Info;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

public class StartTest extends AppTestBase {

    @Test
    public void launchShowsLogoMandalaAndFirstLesson() {
        Sublime sublime = launch().get();

        assertEquals(View.VISIBLE, sublime.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, sublime.findViewById(R.id.mandala).getVisibility());
        assertEquals(View.VISIBLE, sublime.findViewById(R.id.libraryButton).getVisibility());
        assertEquals("Tap to Sublime", ((TextView) sublime.findViewById(R.id.info)).getText().toString());
        assertEquals(ActivityState.READY, Model.getActivityState());
        // A fresh launch starts on Welcome, with two lessons listed.
        assertEquals("Welcome", Library.getCurrentItem().toString());
        assertEquals(2, Library.getLessons().size());
        assertNotNull("questions are attached to their items", Library.getCurrentItem().getQuestion(1));
    }

    @Test
    public void infoStaysHiddenWhilePaused() {
        ActivityController<Sublime> controller = launch();
        Info info = (Info) controller.get().findViewById(R.id.info);
        assertEquals(View.VISIBLE, info.getVisibility());
        controller.pause();
        Library.setCurrentItem(Item.getItem("Immerse Breath"));
        // An update made while paused leaves the info hidden; resuming shows it again.
        info.updateDisplay();
        assertEquals(View.INVISIBLE, info.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void oldDigitSquaresTheBlocksOfIAndDrawsAThree() {
        Sublime sublime = launch().get();
        // Built from an attribute set, as if inflated from XML with digit set to I.
        DigitOld letter = new DigitOld(sublime, Robolectric.buildAttributeSet().addAttribute(R.attr.digit, "I").build());
        View middle = letter.findViewById(R.id.c2);
        // The height is set to 1 so that a later match with the width proves the layout listener
        // changed it.
        middle.getLayoutParams().height = 1;
        letter.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        letter.layout(0, 0, letter.getMeasuredWidth(), letter.getMeasuredHeight());
        // The view is never added to a window, so the global-layout event that squares the blocks
        // is dispatched by hand.
        letter.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("the blocks of I are made square", middle.getWidth(), middle.getLayoutParams().height);

        // The three is checked through one block, c3, which must carry the block colour.
        letter.setDigit(3);
        ColorDrawable middleRight = (ColorDrawable) letter.findViewById(R.id.c3).getBackground();
        assertEquals("a three's right column is whole", sublime.getResources().getColor(R.color.block), middleRight.getColor());
    }
}
