/*
 * Shows every lesson and its items in an expandable list. Tapping an item either explains with a
 * toast why it cannot play, or makes it Library's current item, returns it as an "item" URI result
 * and closes the screen. The settings button opens SettingsActivity for a result, and a long press
 * flips an item's locked flag. The static instance field points at the most recently created
 * screen.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import java.text.DateFormat;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.ItemView;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.LibraryExpandableListAdapter;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * Lists the lessons and their items. Picking an unlocked item makes it current and returns it to
 * the main screen.
 */
public class LibraryActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

    public static LibraryActivity instance;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_library);
        ExpandableListView list = (ExpandableListView) findViewById(R.id.lessonList);
        // The adapter gets Library's lessons and per-lesson items as they stand when the screen is
        // created.
        list.setAdapter(new LibraryExpandableListAdapter(this, Library.getLessons(), Library.getItemsByLesson()));
        findViewById(R.id.settingsButton).setOnClickListener(this);
    }

    /**
     * True, after a toast, when the item cannot be played yet: locked, or clocked until a time.
     */
    public static boolean doToastForLockedItem(Context context, Item item) {
        // The lock is checked first, so an item that is both locked and clocked reports only the
        // lock.
        if (item.isLocked()) {
            Toast.makeText(context, item + " is locked.", Toast.LENGTH_LONG).show();
            return true;
        }
        if (item.isClocked()) {
            // The unlock time is formatted in the device's short date and time style.
            Toast.makeText(context, item + " unlocks at " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(item.getUnclocksDate()) + ".", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.settingsButton) {
            startActivityForResult(new Intent(this, SettingsActivity.class), Sublime.SETTINGS);
            return;
        }
        // Any clicked view other than the settings button must be an ItemView, or this cast throws
        // ClassCastException.
        Item item = ((ItemView) v).getItem();
        MLog.info("Library item clicked " + item);
        if (doToastForLockedItem(this, item))
            return;
        Library.setCurrentItem(item);
        // The result's data is a URI with the scheme "item" and the item's text as its
        // scheme-specific part.
        setResult(RESULT_OK, new Intent().setData(Uri.fromParts("item", item.toString(), null)));
        finish();
    }

    public boolean onLongClick(View v) {
        Item item = ((ItemView) v).getItem();
        MLog.info("Locked: " + item.isLocked());
        // Returning true consumes the long press, so no click follows it.
        item.setLocked(!item.isLocked());
        return true;
    }
}
