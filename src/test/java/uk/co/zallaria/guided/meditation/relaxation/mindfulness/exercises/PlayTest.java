/*
 * Tests playback on the main screen. Mandala taps play, pause and continue, the seek bar pauses
 * while dragged, and audio focus changes duck, pause or stop. A finished lesson moves on, and a
 * finished meditation locks the meditations for eight hours. The static helpers are shared with
 * the other tests: info reads the info text, playToEnd runs the player past its end, and
 * startMeditation taps, answers Yes twice and taps again. Results are read from Model's activity
 * state and the static Library and Item data.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.Seeker;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

public class PlayTest extends AppTestBase {

    static String info(Sublime sublime) {
        return ((TextView) sublime.findViewById(R.id.info)).getText().toString();
    }

    /**
     * The audio device jumps to just before the end of the lesson, which then finishes.
     */
    static void playToEnd(Sublime sublime) {
        // Seeking to 300 ms before Host.LESSON_LENGTH leaves the 1000 ms idle enough time to pass
        // the end.
        sublime.player.player.seekTo(Host.LESSON_LENGTH - 300);
        idle(1000);
    }

    /**
     * From Immerse Breath current: answers its pre question Yes and plays it.
     */
    static void startMeditation(Sublime sublime) {
        tap(sublime.mandala);
        answer(YES);
        answer(YES);
        tap(sublime.mandala);
    }

    @Test
    public void tapPlaysPausesContinuesAndSeeks() {
        Sublime sublime = launch().get();

        // The first tap plays and shows the clock and seek bar. After 3 s the clock is below the
        // length minus 2000 ms.
        tap(sublime.mandala);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        assertEquals(View.VISIBLE, sublime.clock.getVisibility());
        Seeker seeker = (Seeker) sublime.findViewById(R.id.seeker);
        assertEquals(View.VISIBLE, seeker.getVisibility());
        assertNotNull("the seek bar keeps its theme's track and thumb", seeker.getThumb());
        idle(3000);
        assertTrue("the clock counts down", sublime.clock.time < Host.LESSON_LENGTH - 2000);

        // The second tap pauses. The 2 s wait before the logo tap means a player that kept running
        // would fail the 1000 ms check on the resumed position.
        tap(sublime.mandala);
        assertEquals(ActivityState.PAUSED, Model.getActivityState());
        int pausedAt = sublime.player.getCurrentPosition();
        idle(2000);
        tap(sublime.logo);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        assertTrue("continues where it paused", Math.abs(sublime.player.getCurrentPosition() - pausedAt) < 1000);

        // Starting a drag pauses. Stopping it seeks to the seek bar's progress and plays again.
        sublime.onStartTrackingTouch(seeker);
        assertEquals(ActivityState.PAUSED, Model.getActivityState());
        seeker.setProgress(60_000);
        sublime.onStopTrackingTouch(seeker);
        idle(500);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        assertTrue(sublime.player.getCurrentPosition() >= 60_000);

        // Back stops playback and returns to READY.
        sublime.onBackPressed();
        assertEquals(ActivityState.READY, Model.getActivityState());
        assertFalse(sublime.player.isPlaying());
    }

    @Test
    public void backOnALaterLessonOffersToContinueIt() {
        Sublime sublime = launch().get();
        // Welcome is finished, the meditation plays for 2 s, then back. The info text offers to
        // continue, and a tap resumes.
        tap(sublime.mandala);
        playToEnd(sublime);
        startMeditation(sublime);
        idle(2000);
        sublime.onBackPressed();
        idle(500);
        assertEquals("Tap to continue:\nImmerse Breath", info(sublime));
        tap(sublime.mandala);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
    }

    @Test
    public void audioFocusLossStopsTransientLossPausesDuckLowersVolume() throws Exception {
        Sublime sublime = launch().get();
        tap(sublime.mandala);
        // The player takes a loss within a second of starting, by the wall clock, as its own.
        Thread.sleep(1100);
        AudioManager audio = (AudioManager) sublime.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request, called directly as the system would call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer device = shadowOf(sublime.player.player);

        // Ducking sets the volume to 0.1 and a gain restores 1.0. A transient loss pauses until
        // the next tap. A full loss releases the player, sets sublime.player to null, returns to
        // READY and abandons focus with the same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, device.getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, device.getLeftVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ActivityState.PAUSED, Model.getActivityState());
        tap(sublime.mandala);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(sublime.player);
        assertEquals(ActivityState.READY, Model.getActivityState());
        assertEquals("the released player gives the focus up", focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void clockHidesItsDigitsWhenThePlayerIsGone() {
        Sublime sublime = launch().get();
        tap(sublime.mandala);
        View seconds = sublime.clock.findViewById(R.id.s2);
        assertEquals(View.VISIBLE, seconds.getVisibility());
        // The player is released directly, outside any state change, yet the seconds digit must
        // still become invisible.
        sublime.player.release();
        idle(500);
        assertEquals(View.INVISIBLE, seconds.getVisibility());
    }

    @Test
    public void mandalaShownAgainBeforeItsHideRunsStaysShown() {
        Sublime sublime = launch().get();
        // A hide followed at once by a show must leave the mandala visible after 1 s, so a delayed
        // hide from the first call must not win.
        sublime.mandala.setVisibility(View.GONE);
        sublime.mandala.setVisibility(View.VISIBLE);
        idle(1000);
        assertEquals(View.VISIBLE, sublime.mandala.getVisibility());
    }

    @Test
    public void finishedLessonMovesToTheNextAndAMeditationLocksTheMeditations() throws Exception {
        Sublime sublime = launch().get();
        // Finishing Welcome unlocks Immerse Breath and makes it current.
        tap(sublime.mandala);
        playToEnd(sublime);
        assertEquals("Next up:\nImmerse Breath", info(sublime));
        Item meditation = Library.getCurrentItem();
        assertFalse("the next lesson unlocks", meditation.isLocked());

        // The finished meditation sets its count to 1. Its next lesson is locked, so it stays
        // current in the LOCKED state with an eight-hour countdown. The 20 ms real sleep shows
        // that the clock follows the wall clock, and a tap toasts the unlock time.
        startMeditation(sublime);
        playToEnd(sublime);
        assertEquals(1, meditation.getCount());
        assertEquals("next is locked, so nextIfLocked keeps the meditation", meditation, Library.getCurrentItem());
        assertEquals(ActivityState.LOCKED, Model.getActivityState());
        assertEquals("Waiting for unlock:\nImmerse Breath", info(sublime));
        assertTrue(sublime.mandala.clocking);
        idle(1000);
        long left = sublime.clock.time;
        assertTrue("counts down the 8 hours", left > 7 * 3600_000L && left <= 8 * 3600_000L);
        Thread.sleep(20);
        idle(500);
        assertTrue("the clock keeps ticking", sublime.clock.time < left);
        tap(sublime.mandala);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Immerse Breath unlocks at"));
    }

    @Test
    public void meditationLockLastsEightHoursThenLifts() {
        Sublime sublime = launch().get();
        tap(sublime.mandala);
        playToEnd(sublime);
        startMeditation(sublime);
        playToEnd(sublime);
        // The unlock time must fall within the last minute before eight hours from now, a margin
        // for the test's own run time. Immerse Kindness is clocked along with the meditations,
        // while Reflect is not.
        long unlocks = Library.getUnclocks().getTime() - System.currentTimeMillis();
        assertTrue(unlocks > 8 * 3600_000L - 60_000 && unlocks <= 8 * 3600_000L);
        assertTrue("meditations are clocked, others not", Item.getItem("Immerse Kindness").isClocked());
        assertFalse(Item.getItem("Reflect").isClocked());

        // Eight hours later:
        Library.setMedUnclocks(new Date(System.currentTimeMillis() - 1000));
        // Setting a date already past lifts the lock at once: the state is READY and no unlock
        // date remains.
        assertEquals(ActivityState.READY, Model.getActivityState());
        assertNull(Library.getUnclocks());
        sublime.updateDisplay();
        assertEquals("Next up:\nImmerse Breath", info(sublime));
    }

    @Test
    public void nextItemFollowsTheLockOfNextAndUnlockingQuestions() {
        launch();
        Item meditation = Item.getItem("Immerse Breath");
        Item reflect = Item.getItem("Reflect");
        // getNext gives nextIfLocked, here the meditation itself, while Reflect is locked, and
        // Reflect once it is unlocked. With nextIfUnlocked set to Immerse Kindness, that item is
        // returned instead.
        assertEquals("nextIfLocked while Reflect is locked", meditation, meditation.getNext());
        reflect.setLocked(false);
        assertEquals(reflect, meditation.getNext());
        meditation.nextIfUnlocked = Item.getItem("Immerse Kindness");
        assertEquals("nextIfUnlocked once it is unlocked", meditation.nextIfUnlocked, meditation.getNext());

        Item inform = Item.getItem("Inform Kindness");
        // Inform Kindness stays locked until its unlocking question is satisfied, and it is then
        // clocked until 04:00 the next day. The Calendar builds that time in the default zone with
        // the smaller fields zeroed. For example, satisfying the question at 02:00 still gives
        // 04:00 on the following day, not on the same day.
        assertFalse("guarded by the unanswered question", inform.conditionalUnlock());
        assertTrue(inform.isLocked());
        inform.getUnlockingQuestion().setSatisfied(true);
        assertFalse(inform.isLocked());
        Calendar fourTomorrow = Calendar.getInstance();
        fourTomorrow.add(Calendar.DATE, 1);
        fourTomorrow.set(Calendar.HOUR_OF_DAY, 4);
        fourTomorrow.set(Calendar.MINUTE, 0);
        fourTomorrow.set(Calendar.SECOND, 0);
        fourTomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals("an unlocked Inform item waits for 04:00", fourTomorrow.getTime(), inform.getUnclocksDate());
        assertTrue(inform.isClocked());
        // The item is marked progression="false", so Welcome stays current.
        assertEquals("progression=\"false\" leaves the current item", "Welcome", Library.getCurrentItem().toString());
    }
}
