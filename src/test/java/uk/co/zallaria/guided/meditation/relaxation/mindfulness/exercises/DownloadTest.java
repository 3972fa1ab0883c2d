/*
 * Covers downloading lessons. A mandala tap on a lesson not yet on the device downloads it and
 * then plays it, and a failure or Airplane Mode returns the lesson to EMPTY with a toast. A row
 * ItemButton moves a lesson through downloading, cancelled, downloaded and deleted. Lesson files
 * are stored under lessons/ in the app's files directory. awaitDownload is the sync point after
 * any step that starts a fetch.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.ItemButton;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

public class DownloadTest extends AppTestBase {

    /**
     * Makes a lesson that is not on the device the current one, as if the user had reached it.
     */
    static Item current(Sublime sublime, String name) {
        // Unlocks the item, makes it current and refreshes the display so that the next mandala
        // tap acts on it.
        Item item = Item.getItem(name);
        item.setLocked(false);
        Library.setCurrentItem(item);
        sublime.updateDisplay();
        return item;
    }

    static void awaitDownload(Item item) throws InterruptedException {
        // Ends as soon as the state is EMPTY or DOWNLOADED, so it also returns after a failed or
        // cancelled download.
        await(() -> item.getDownloadState() != Item.DOWNLOADING);
    }

    @Test
    public void tapDownloadsTheLessonThenPlaysIt() throws Exception {
        Sublime sublime = launch().get();
        Item reflect = current(sublime, "Reflect");

        // While the download runs, the info text and the lock button bound to this item show at
        // once.
        sublime.mandala.performClick();
        assertEquals("Downloading\nReflect", PlayTest.info(sublime));
        ItemButton lockButton = (ItemButton) sublime.findViewById(R.id.lock);
        assertEquals(View.VISIBLE, lockButton.getVisibility());
        assertEquals(reflect, lockButton.getItem());

        // When the download is done, the lock button's value is 100, the lesson file is not empty,
        // libraryA.xml has been written and the lesson plays.
        awaitDownload(reflect);
        assertEquals(Item.DOWNLOADED, reflect.getDownloadState());
        assertEquals("the lock button shows the progress", 100, lockButton.getValue());
        assertTrue(new File(sublime.getFilesDir(), "lessons/reflect.ogg").length() > 0);
        assertTrue(new File(sublime.getFilesDir(), "libraryA.xml").exists());
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        assertEquals(View.VISIBLE, sublime.mandala.getVisibility());
    }

    @Test
    public void failedOrRefusedDownloadReturnsToNotDownloaded() throws Exception {
        Sublime sublime = launch().get();
        Item reflect = current(sublime, "Reflect");
        // A uriPath that cannot be fetched makes the download fail back to EMPTY with a toast.
        reflect.uriPath = "missing.ogg";
        tap(sublime.mandala);
        awaitDownload(reflect);
        assertEquals(Item.EMPTY, reflect.getDownloadState());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not download. Please check"));

        // With Airplane Mode on, the download is refused before it starts, so the state is EMPTY
        // straight after the tap, with no await.
        Settings.Global.putInt(sublime.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        reflect.uriPath = "reflect.ogg";
        tap(sublime.mandala);
        assertEquals(Item.EMPTY, reflect.getDownloadState());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not download. Your phone is set to Airplane Mode"));
    }

    @Test
    public void rowButtonDownloadsCancelsAndDeletes() throws Exception {
        Sublime sublime = launch().get();
        Item reflect = Item.getItem("Reflect");
        reflect.setLocked(false);
        ItemButton button = new ItemButton(sublime, null);
        button.setItem(reflect);

        // Each click acts by state: EMPTY starts a download, DOWNLOADING cancels it back to EMPTY,
        // and DOWNLOADED deletes the file. Awaiting after the cancel checks that no later finish
        // marks the lesson as downloaded.
        button.performClick();
        assertEquals(Item.DOWNLOADING, reflect.getDownloadState());
        button.performClick();
        assertEquals("cancelled", Item.EMPTY, reflect.getDownloadState());
        awaitDownload(reflect);
        assertEquals("a cancelled download is not saved", Item.EMPTY, reflect.getDownloadState());

        button.performClick();
        awaitDownload(reflect);
        File lesson = new File(sublime.getFilesDir(), "lessons/reflect.ogg");
        assertTrue(lesson.exists());
        button.performClick();
        assertEquals(Item.EMPTY, reflect.getDownloadState());
        assertFalse(lesson.exists());
    }

    @Test
    public void aDownloadedLessonWhoseFileIsGoneIsDownloadedAgainAndPlays() throws Exception {
        Sublime sublime = launch().get();
        Item reflect = current(sublime, "Reflect");
        ItemButton button = new ItemButton(sublime, null);
        button.setItem(reflect);
        button.performClick();
        awaitDownload(reflect);
        File lesson = new File(sublime.getFilesDir(), "lessons/reflect.ogg");
        // The file is deleted while the item still counts as downloaded. The tap then finds it
        // missing, toasts, downloads again and plays.
        assertTrue(lesson.delete());

        tap(sublime.mandala);
        assertTrue(ShadowToast.showedToast("Could not play Reflect - deleting and downloading"));
        awaitDownload(reflect);
        assertTrue(lesson.exists());
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
    }

    @Test
    public void playingADownloadedInformLessonFetchesTheNextQuietly() throws Exception {
        Sublime sublime = launch().get();
        // Playing Inform Kindness also fetches Immerse Kindness without a tap, so both downloads
        // are awaited.
        Item inform = current(sublime, "Inform Kindness");
        tap(sublime.mandala);
        awaitDownload(inform);
        assertEquals(ActivityState.PLAYING, Model.getActivityState());
        Item next = Item.getItem("Immerse Kindness");
        assertTrue(next.getDownloadState() != Item.EMPTY);
        awaitDownload(next);
        assertEquals(Item.DOWNLOADED, next.getDownloadState());
    }
}
