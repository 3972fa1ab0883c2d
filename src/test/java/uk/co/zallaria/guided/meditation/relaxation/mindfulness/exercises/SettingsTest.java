/*
 * Robolectric tests of the Settings screen, reached from Sublime through the library. One test
 * moves the brightness from 80 to 40 and clicks a row, then checks that Sublime's background
 * colour changed and that the playing mandala does not wobble. The other turns the monthly switch
 * off as a subscriber and follows the dialogs to the store page. openSettings builds each screen
 * from the intent the previous one started, and clickRow clicks a row and then lets time pass.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

    /**
     * Opens the library from Sublime, then its Settings button.
     */
    static SettingsActivity openSettings(ActivityController<Sublime> controller) {
        // Robolectric only records started intents, so each next screen is built by hand from the
        // recorded one; Sublime is paused first, matching the controller.resume() that the tests
        // call on return.
        tap(controller.get().libraryButton);
        controller.pause();
        Intent libraryIntent = shadowOf(controller.get()).getNextStartedActivity();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, libraryIntent).setup().get();
        tap(library.findViewById(R.id.settingsButton));
        // Settings is started for a result, so its intent is read from the for-result record.
        Intent settingsIntent = shadowOf(library).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // Callers read rows with getChildAt, which only returns rows the list has already laid
        // out.
        idle(500);
        return settings;
    }

    static void clickRow(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // Passes the row's view, position and id, as a real tap would; positions count from the
        // first visible row, so they match only while the list is unscrolled.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(500);
    }

    @Test
    public void settingsChangeBrightnessAndStopTheMandalaWobbling() {
        ActivityController<Sublime> controller = launch();
        Sublime sublime = controller.get();
        // Colour before any change, compared after returning from Settings.
        int before = ((ColorDrawable) sublime.findViewById(R.id.bg).getBackground()).getColor();

        SettingsActivity settings = openSettings(controller);
        SeekBar brightness = (SeekBar) settings.getListView().getChildAt(0).findViewById(R.id.preferenceSeekBar);
        assertEquals("default brightness", 80, brightness.getProgress());
        brightness.setProgress(40);
        clickRow(settings, 1);
        // Sublime is resumed as on returning from Settings, and time is let pass before the
        // background is read again.
        settings.finish();
        controller.resume();
        idle(500);

        assertNotEquals(before, ((ColorDrawable) sublime.findViewById(R.id.bg).getBackground()).getColor());
        tap(sublime.mandala);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        assertFalse(sublime.mandala.isWobbling());
    }

    @Test
    public void subscriberTurningMonthlyOffFromSettingsIsToldHowToUnsubscribe() throws Exception {
        play.subscriber = true;
        ActivityController<Sublime> controller = launch();
        await(() -> ContributeActivity.isSubscribed() > 0);
        SettingsActivity settings = openSettings(controller);
        // Row 2 opens the contribute screen with the data "FromSettings", which is then built from
        // that intent.
        clickRow(settings, 2);
        Intent contributeIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals("FromSettings", contributeIntent.getDataString());
        ContributeActivity contribute = Robolectric.buildActivity(ContributeActivity.class, contributeIntent).setup().get();
        idle(500);

        // For a subscriber, turning the switch off asks first with Unsubscribe; Yes leads to a
        // how-to dialog whose Yes opens the app's store page.
        contribute.findViewById(R.id.switch_compat).performClick();
        idle(500);
        assertEquals("Unsubscribe", dialog().getButton(YES).getText().toString());
        answer(YES);
        assertEquals("How to Unsubscribe", shadowOf(dialog()).getTitle().toString());
        answer(YES);
        assertEquals(Uri.parse("market://details?id=" + Sublime.packageName), shadowOf(contribute).getNextStartedActivity().getData());
        assertTrue(ContributeActivity.fromSettings);
    }
}
