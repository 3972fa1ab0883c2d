/*
 * Checks developer mode. An upward fling over each logo letter, in the order that spells the word,
 * unlocks the mode. After that, a long press on info resets lessons, counts, answers and clocks,
 * and a tap on info either ends the playing lesson or lifts the meditation clock. flingUp builds
 * its touch events by hand. Results are read from the static Item, Library, ClockManager, Settings
 * and Model state.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.ClockManager;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.PreferenceHelper;

public class DeveloperTest extends AppTestBase {

    /**
     * A quick upward swipe over one letter of the logo.
     */
    static void flingUp(View letter) {
        // All three events share the down time. The pointer starts at the letter's centre, one
        // pixel above its bottom edge, and rises 60 and then 120 pixels in 10 ms steps, a fast
        // movement that must not count as a tap.
        long start = SystemClock.uptimeMillis();
        float x = letter.getWidth() / 2f;
        float y = letter.getHeight() - 1f;
        letter.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        letter.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        letter.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, x, y - 120, 0));
        idle(500);
    }

    static void unlockDeveloperMode(Sublime sublime) {
        // Letters are flung in the order the array spells, with R.id.I and R.id.S each used twice.
        for (int id : new int[] {R.id.S, R.id.I, R.id.M, R.id.I, R.id.L, R.id.E, R.id.S}) {
            flingUp(sublime.logo.findViewById(id));
        }
    }

    @Test
    public void similesOnTheLogoUnlocksDeveloperModeAndLongPressResetsAll() {
        Sublime sublime = launch().get();
        Item reflect = Item.getItem("Reflect");
        reflect.setLocked(false);
        Item meditation = Item.getItem("Immerse Breath");
        meditation.setCount(3);
        meditation.getQuestion(0).setSatisfied(true);
        ClockManager.clockMeditations();
        // Before the mode is unlocked, a long press must change nothing, shown by Reflect staying
        // unlocked.
        sublime.info.performLongClick();
        assertFalse("no reset before developer mode", reflect.isLocked());

        unlockDeveloperMode(sublime);
        assertTrue(Settings.developerMode);
        assertEquals("Developer mode unlocked.", ShadowToast.getTextOfLatestToast());
        assertEquals("flings are not taps", ActivityState.READY, Model.getActivityState());

        // After unlocking, the same long press relocks lessons, empties Welcome's download state,
        // zeroes counts, stores the question answer as false and clears the meditation clock.
        sublime.info.performLongClick();
        assertTrue(reflect.isLocked());
        assertTrue(Item.getItem("Welcome").isLocked());
        assertEquals(Item.EMPTY, Item.getItem("Welcome").getDownloadState());
        assertEquals(0, meditation.getCount());
        assertEquals("false", PreferenceHelper.getPreference(sublime, "questionSatisfiedready"));
        assertFalse(ClockManager.isMedClocked());
    }

    @Test
    public void infoTapLiftsTheClocksWhenLockedAndEndsTheLessonWhenPlaying() {
        Sublime sublime = launch().get();
        unlockDeveloperMode(sublime);
        // Tapping info while a lesson plays ends it as if it had finished: Immerse Breath becomes
        // current and the player is dropped.
        tap(sublime.mandala);
        tap(sublime.info);
        assertEquals("the lesson ends as if finished", "Immerse Breath", Library.getCurrentItem().toString());
        assertNull(sublime.player);

        // Finishing the meditation leaves the state LOCKED. An info tap then returns it to READY
        // and clears the unlock date.
        PlayTest.startMeditation(sublime);
        PlayTest.playToEnd(sublime);
        assertEquals(ActivityState.LOCKED, Model.getActivityState());
        tap(sublime.info);
        assertEquals(ActivityState.READY, Model.getActivityState());
        assertNull(Library.getUnclocks());
    }
}
