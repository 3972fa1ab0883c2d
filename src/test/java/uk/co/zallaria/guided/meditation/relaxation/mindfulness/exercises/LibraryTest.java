/*
 * Exercises the lesson list screen, which Sublime opens for a result with request code
 * PLAY_LESSON, and the library files that keep lesson state between process starts. openLibrary
 * builds the screen from the intent Sublime started and expands every group so each lesson has a
 * row. row finds a lesson's row by name, and returnTo feeds the screen's result back to Sublime.
 * Saves alternate between libraryA.xml and libraryB.xml, and currentLibraryFile in the
 * sublimesettings preferences names the newest file. When a file cannot be parsed, loading falls
 * back to the other file and then to the bundled library.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.ItemView;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.LockView;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

public class LibraryTest extends AppTestBase {

    /**
     * The intent and request code of the screen openLibrary last started, kept so returnTo can
     * answer it.
     */
    ShadowActivity.IntentForResult opened;

    /**
     * Taps the library button and opens the screen it asks for, every lesson expanded.
     */
    LibraryActivity openLibrary(Sublime sublime) {
        tap(sublime.libraryButton);
        opened = shadowOf(sublime).getNextStartedActivityForResult();
        assertEquals(Sublime.PLAY_LESSON, opened.requestCode);
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, opened.intent).setup().get();
        ExpandableListView list = (ExpandableListView) library.findViewById(R.id.lessonList);
        // Collapsed groups have no child row views, so row can only find lessons once every group
        // is expanded.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            list.expandGroup(group);
        }
        idle(500);
        return library;
    }

    static ItemView row(LibraryActivity library, String name) {
        ExpandableListView list = (ExpandableListView) library.findViewById(R.id.lessonList);
        // Only the list's current child views are searched, so a lesson with no laid-out row ends
        // in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemView text = (ItemView) list.getChildAt(i).findViewById(R.id.lblListItem);
            if (text != null && text.getItem().toString().equals(name)) return text;
        }
        throw new AssertionError("No row for " + name);
    }

    static LockView rowButton(ItemView row) {
        // The lock button sits in the same row layout as the text, so it is found through the text
        // view's parent.
        return (LockView) ((ViewGroup) row.getParent()).findViewById(R.id.itemButton);
    }

    void returnTo(Sublime sublime, LibraryActivity library) {
        // The result code and intent are handed to Sublime with receiveResult because the two
        // built activities are not linked, then the looper is idled.
        shadowOf(sublime).receiveResult(opened.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        idle(500);
    }

    @Test
    public void pickingAnUnlockedLessonPlaysItWhileALockedOneOnlyToasts() {
        ActivityController<Sublime> controller = launch();
        Sublime sublime = controller.get();
        LibraryActivity library = openLibrary(sublime);
        assertNotNull(row(library, "Inform Kindness"));

        // A locked lesson only toasts and keeps the screen open. An unlocked one finishes with
        // RESULT_OK and its name as the scheme-specific part of the result data, which makes
        // Sublime play it on return.
        row(library, "Reflect").performClick();
        assertEquals("Reflect is locked.", ShadowToast.getTextOfLatestToast());
        assertFalse(library.isFinishing());

        row(library, "Welcome").performClick();
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        assertEquals("Welcome", shadowOf(library).getResultIntent().getData().getSchemeSpecificPart());
        controller.pause();
        returnTo(sublime, library);
        controller.resume();
        idle(500);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
    }

    @Test
    public void longPressTogglesTheLockAndBackChangesNothing() {
        Sublime sublime = launch().get();
        LibraryActivity library = openLibrary(sublime);
        ItemView reflect = row(library, "Reflect");
        LockView button = rowButton(reflect);
        // onDrawRequest sets drawWedge: false for a locked row, and true once a long press has
        // unlocked it.
        button.onDrawRequest();
        assertFalse("a locked row draws the padlock in an empty circle", button.drawWedge);
        reflect.performLongClick();
        assertFalse(reflect.getItem().isLocked());
        button.onDrawRequest();
        assertTrue("an unlocked row draws its download wedge", button.drawWedge);

        // Back gives RESULT_CANCELED, so Sublime keeps Welcome current and stays READY.
        library.onBackPressed();
        returnTo(sublime, library);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(library).getResultCode());
        assertEquals("Welcome", Library.getCurrentItem().toString());
        assertEquals(ActivityState.READY, Model.getActivityState());
    }

    @Test
    public void changesAreWrittenAndReadBackAtTheNextStart() throws Exception {
        ActivityController<Sublime> first = launch();
        Sublime sublime = first.get();
        LibraryActivity library = openLibrary(sublime);
        // The long press unlocks Reflect and the click makes it current. Together with
        // setMedUnclocks, these saves have written both files by the assertions below.
        row(library, "Reflect").performLongClick();
        row(library, "Reflect").performClick();
        // One hour ahead, so the date is still pending when it is read back.
        Date medUnclocks = new Date(System.currentTimeMillis() + 3600_000L);
        Library.setMedUnclocks(medUnclocks);
        assertTrue(new File(sublime.getFilesDir(), "libraryA.xml").exists());
        assertTrue("writes alternate between the two files", new File(sublime.getFilesDir(), "libraryB.xml").exists());
        // Destroying the activity and calling freshProcess drop the in-memory state, so the next
        // launch reads everything from the files.
        first.pause().stop().destroy();

        freshProcess();
        launch();
        assertEquals("Reflect", Library.getCurrentItem().toString());
        assertFalse(Library.getCurrentItem().isLocked());
        assertTrue(Item.getItem("Immerse Breath").isLocked());
        assertEquals(medUnclocks, Item.getItem("Immerse Kindness").getUnclocksDate());
    }

    @Test
    public void unreadableLibraryFallsBackToTheOtherFileThenTheBundledOne() throws Exception {
        ActivityController<Sublime> first = launch();
        Sublime sublime = first.get();
        Item.getItem("Reflect").setLocked(false);
        Library.setCurrentItem(Item.getItem("Reflect"));
        // currentLibraryFile holds the letter of the file written last. That file is then cut to
        // an unparsable <Library.
        File newest = new File(sublime.getFilesDir(), "library" + sublime.getSharedPreferences("sublimesettings", 0).getString("currentLibraryFile", null) + ".xml");
        first.pause().stop().destroy();

        try (FileWriter writer = new FileWriter(newest)) {
            writer.write("<Library");
        }
        freshProcess();
        ActivityController<Sublime> second = launch();
        // Loading falls back to the older file, which has Reflect unlocked but was saved before
        // Reflect became current, so Welcome is current.
        assertEquals("the other file: Reflect unlocked, not yet current", "Welcome", Library.getCurrentItem().toString());
        assertFalse(Item.getItem("Reflect").isLocked());
        second.pause().stop().destroy();

        // With both files broken, the bundled library is loaded, where Reflect is locked.
        for (String name : new String[] {"libraryA.xml", "libraryB.xml"}) {
            try (FileWriter writer = new FileWriter(new File(sublime.getFilesDir(), name))) {
                writer.write("<Library");
            }
        }
        freshProcess();
        launch();
        assertEquals("the bundled library", "Welcome", Library.getCurrentItem().toString());
        assertTrue(Item.getItem("Reflect").isLocked());
    }
}
