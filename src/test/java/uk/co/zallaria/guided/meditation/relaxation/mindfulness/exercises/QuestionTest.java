/*
 * Robolectric tests of the dialogs the app shows around a lesson: a question before playing whose
 * Yes opens the daily lessons, a question after a lesson that waits until the lesson has been
 * played enough times and whose No lowers that count, a note that a No settles, and a dialog after
 * Welcome that subscribers never get. Each test launches Sublime, usually plays Welcome to its end
 * with finishWelcome, then reads the dialog on screen and answers it with YES or NO.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;

import java.util.Date;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.PreferenceHelper;

public class QuestionTest extends AppTestBase {

    /**
     * AlertDialog has setMessage but no getter, so the text is read from the Robolectric shadow.
     */
    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Starts the current lesson, which at launch is Welcome, and plays it to the end; the dialog
     * that follows is left open for the caller.
     */
    static void finishWelcome(Sublime sublime) {
        tap(sublime.mandala);
        PlayTest.playToEnd(sublime);
    }

    @Test
    public void preQuestionIsAskedBeforePlayingAndYesUnlocks() {
        Sublime sublime = launch().get();
        finishWelcome(sublime);
        // Kept so the next assertion can show that tapping the mandala opens a new dialog rather
        // than leaving this one up.
        AlertDialog support = dialog();

        tap(sublime.mandala);
        AlertDialog asked = dialog();
        assertNotSame(support, asked);
        assertEquals("Before you begin", shadowOf(asked).getTitle().toString());
        assertTrue(message(asked).startsWith("Are you sitting somewhere quiet"));
        assertEquals("Yes", asked.getButton(YES).getText().toString());
        assertEquals("No", asked.getButton(NO).getText().toString());
        assertEquals("asking comes before playing", ActivityState.READY, Model.getActivityState());

        // The reply to Yes has a single button, so its No is GONE and the second Yes only closes
        // it.
        answer(YES);
        assertEquals("Good. Let the breath settle and begin.\nThe Daily lessons are now open.", message(dialog()));
        assertEquals(View.GONE, dialog().getButton(NO).getVisibility());
        answer(YES);
        assertFalse(Item.getItem("Inform Kindness").isLocked());
        assertEquals("progression=\"false\" keeps the lesson", "Immerse Breath", Library.getCurrentItem().toString());

        // With the question answered, the same tap now plays instead of asking again.
        tap(sublime.mandala);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
    }

    @Test
    public void postQuestionWaitsForItsCountAndNoPutsTheCountBack() {
        Sublime sublime = launch().get();
        finishWelcome(sublime);
        Item meditation = Library.getCurrentItem();
        PlayTest.startMeditation(sublime);
        PlayTest.playToEnd(sublime);
        assertEquals(1, meditation.getCount());
        // After one play the count is 1, so the dialog still up is the pre-question, not the
        // post-question.
        assertEquals("askat 2 is not reached", "Before you begin", shadowOf(dialog()).getTitle().toString());

        Library.setMedUnclocks(new Date(System.currentTimeMillis() - 1000));
        tap(sublime.mandala);
        PlayTest.playToEnd(sublime);
        // The second play brings the count to 2, which brings up "How was that?".
        assertEquals(2, meditation.getCount());
        assertEquals("How was that?", shadowOf(dialog()).getTitle().toString());
        // No takes the count from 2 back to 1, and Reflect stays locked afterwards.
        answer(NO);
        assertEquals("resets puts the count back", 1, meditation.getCount());
        assertEquals("That is normal at the start. Keep practising.", message(dialog()));
        answer(YES);
        assertTrue(Item.getItem("Reflect").isLocked());
    }

    @Test
    public void infoQuestionIsSatisfiedByNo() throws Exception {
        Sublime sublime = launch().get();
        // Reflect must be downloaded before it plays, so the test waits for its download before
        // playing it to the end.
        DownloadTest.current(sublime, "Reflect");
        tap(sublime.mandala);
        DownloadTest.awaitDownload(Library.getCurrentItem());
        PlayTest.playToEnd(sublime);
        assertEquals("A note", shadowOf(dialog()).getTitle().toString());
        // No is enough for this note: once the reply is closed, the preference
        // questionSatisfiednotice reads "true".
        answer(NO);
        answer(YES);
        assertEquals("true", PreferenceHelper.getPreference(sublime, "questionSatisfiednotice"));
        // The info line moves on to Inform Kindness even though that lesson is still locked.
        assertEquals("Next up:\nInform Kindness", PlayTest.info(sublime));
        assertTrue("still guarded by its own question", Library.getCurrentItem().isLocked());
    }

    @Test
    public void contributeQuestionIsSkippedForSubscribers() throws Exception {
        play.subscriber = true;
        Sublime sublime = launch().get();
        // The subscription is found in the background, so the test waits until isSubscribed leaves
        // 0 before checking that it is 3.
        await(() -> ContributeActivity.isSubscribed() > 0);
        assertEquals(3, ContributeActivity.isSubscribed());
        finishWelcome(sublime);
        // For a subscriber, finishing Welcome leaves no dialog at all.
        assertNull(dialog());
    }
}
