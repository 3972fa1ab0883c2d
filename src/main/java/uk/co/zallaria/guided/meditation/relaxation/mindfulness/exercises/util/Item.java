/*
 * Models one lesson or meditation entry: its download lifecycle, lock and time-lock (clock) state,
 * question gating and link to the following entry. The lock, clock, unclock and file-path setters
 * write the matching attribute on the backing XML element and call Library.onChange.
 * Download-state, lock and clock changes notify registered ItemListeners. Two static maps index
 * items: one by name in creation order, and one by system download ID, which Downloader uses to
 * route progress and completion back. A download starts in download, passes through Downloader,
 * and ends in setPercentDownloaded or errorDownload, while setFilePath records a finished file.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Element;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;

public class Item {

    /**
     * Download states. ERROR is transient: setDownloadState falls straight back to EMPTY after
     * notifying listeners.
     */
    public static final int EMPTY = 3;
    public static final int DOWNLOADING = 4;
    public static final int DOWNLOADED = 5;
    public static final int ERROR = 6;

    /**
     * Epoch milliseconds when this item's lesson lock ends; zero or negative means no lock.
     */
    private long unclocks = -1;
    /**
     * Time of the last isClocked evaluation behind clockedCache; -1 forces the first call to
     * compute.
     */
    long lastCacheUpdate=-1;
    private int downloadState = EMPTY;
    private boolean locked = true;
    /**
     * clocks is the item's own lock flag, used for meditations while the shared meditation lock is
     * active; clockedCache holds the last isClocked result.
     */
    boolean clocks = false, clockedCache=false;
    private int percentDownloaded = 0;
    private long downloadID;
    private String counter;
    private String filePath;
    private int count;
    private List<Question> questions;

    Element element;
    Lesson lesson;

    private Question unlockingQuestion;
    private Item next;
    public Item nextIfLocked; // use this instead, if next is locked
    public Item nextIfUnlocked; // use this instead, if next is unlocked

    int isMeditation = -1; // 0 = not meditation, 1 = meditation.

    String name;

    public interface ItemListener {
        void onStateChange(Item item);
    };

    /**
     * Registers the item in itemsByName. A later item with the same name replaces this one in
     * lookups but keeps the original position in iteration order.
     */
    public Item(String name) {
        this.name = name;
        itemsByName.put(name, this);
    }

    /**
     * Entries are added by setDownloadID, and nothing in this class removes them.
     */
    static HashMap<Long, Item> itemsByDownloadID = new HashMap<>();
    static LinkedHashMap<String, Item> itemsByName = new LinkedHashMap<String, Item>();

    public static Item getItem(String name) {
        return itemsByName.get(name);
    }

    public String toString() {
        return name;
    }

    public String uriPath;
    HashSet<ItemListener> listeners;

    public void addItemListener(ItemListener listener) {
        MLog.info("Adding listener " + listener + " to " + this);
        // The set is created lazily, so until the first add both removeItemListener and
        // fireStateChanged skip it.
        if (listeners == null) listeners = new HashSet<>();
        synchronized(listeners) {
            listeners.add(listener);
        }
    }


    public void addQuestion(Question question) {
        MLog.info("Adding question " + question + " to " + this);
        if (questions == null) questions = new ArrayList<Question>();
        questions.add(question);
    }

    public void removeItemListener(ItemListener listener) {
        MLog.info("Removing listener " + listener + " from " + this);
        if (listeners != null) synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A meditation under the shared lock reports Library.medUnclocks; otherwise an unclocks of 0
     * or below means no date. isMedClocked may itself clear the shared deadline, which is why
     * medUnclocks is checked again after it.
     */
    public Date getUnclocksDate() {
        return (isMeditation() && ClockManager.isMedClocked() && Library.medUnclocks != null) ? Library.medUnclocks :
        (unclocks <= 0) ? null :
                new Date(unclocks);
    }

    /**
     * Stops playback first if this item is the one playing, marks it EMPTY so listeners update,
     * and asks Library to remove the file only when a path was recorded.
     */
    public void delete() {
        if (this == Library.getCurrentItem() && Model.getActivityState() == ActivityState.PLAYING) {
            Sublime.instance.stopPlaying();
        }
        setDownloadState(EMPTY);
        if (filePath == null) MLog.info("Nothing to delete.");
        else {
            Library.delete(this);
        }

    }

    /**
     * Reads the airplane-mode flag from System settings before API 17 and from Global settings on
     * 17 and later; a missing setting counts as off.
     */
    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {

        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public void download() { download(true); };
    public void downloadQuietly() { download(false); };
    /**
     * Resets the percentage, then refuses to start a second transfer while one is running.
     * Airplane mode and a -1 ID from Downloader both become an IOException, so a single catch path
     * sets ERROR, which toasts and falls back to EMPTY. DOWNLOADING is set only after the enqueue
     * succeeds.
     */
    public void download(boolean doToast) {
        percentDownloaded = 0;
        MLog.info("Item Downloading: " + this, new Throwable());
        if (getDownloadState() == Item.DOWNLOADING) {
            MLog.info("Already downloading " + this);
            return;
        }
        try {
            if (isAirplaneModeOn(Sublime.appContext))
                throw new IOException ("Airplane mode is on.");
            if (Downloader.download(this, doToast) == -1)
                throw new IOException("Downloader error.");

            setDownloadState(Item.DOWNLOADING);
        } catch (Exception e) {
            MLog.error("Error downloading " + this, e);
            setDownloadState(Item.ERROR);
        }
    }

    /**
     * Also indexes the item under that ID so Downloader's polling and receiver can find it;
     * registering the same ID for another item overwrites the mapping.
     */
    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
        synchronized (itemsByDownloadID) {
            itemsByDownloadID.put(downloadID, this);
        }
    }

    public long getDownloadID() {
        return downloadID;
    }

    public static Item getByDownloadID(long downloadID) {
        synchronized (itemsByDownloadID) {
            return itemsByDownloadID.get(downloadID);
        }
    }

    /**
     * Stores and logs only when the value changes; no listener is notified here.
     */
    public void setPercentDownloaded(int percentDownloaded) {
        int oldPercent = this.percentDownloaded;
        if (oldPercent != percentDownloaded) {
            MLog.info("Setting download percent to " + percentDownloaded + " on " + this);
            this.percentDownloaded = percentDownloaded;
        }
    }

    public void cancelDownload() {
        Toast.makeText( Sublime.instance, "Cancelling download for " + this, Toast.LENGTH_LONG).show();
        Downloader.cancel(this);
    }

    public void errorDownload() {
        setDownloadState(Item.ERROR);
    }

    /**
     * A call with the current state returns early without notifying. For ERROR, a toast explains
     * the failure, with its own message in airplane mode. After listeners see ERROR, the method
     * recurses once to EMPTY, so listeners get two calls and ERROR is never the stored state when
     * it returns.
     */
    public void setDownloadState(int downloadState) {
        MLog.info(this + " setting downloadState to " + downloadState + " (was " + this.downloadState + ")", new Throwable());
        int oldState = this.downloadState;
        if (oldState == downloadState) {
            MLog.info(this + " no change to download state.");
            return;
        }
        this.downloadState = downloadState;
        switch (downloadState) {
            case Item.EMPTY:

                break;
            case Item.ERROR:
                if (Sublime.appContext != null) {
                    if (isAirplaneModeOn(Sublime.appContext))
                        Toast.makeText(Sublime.appContext, "Could not download. Your phone is set to Airplane Mode.  Please disable Airplane Mode and try again.", Toast.LENGTH_LONG).show();
                    else
                    Toast.makeText( Sublime.appContext, "Could not download. Please check your network and data settings. Tap the circle to try again.", Toast.LENGTH_LONG).show();
                }
                break;
        }
        fireStateChanged();
        if (downloadState == Item.ERROR) setDownloadState( EMPTY );
    }

    /**
     * Prefetch chain. This runs only for items whose name starts with "Inform", once this one is
     * DOWNLOADED and Library is not in a bulk reset. It then quietly fetches the raw next item,
     * not getNext's substitute, if that item is EMPTY.
     */
    public void downloadNextQuietly() {
        if (name.startsWith("Inform")) {
            if (downloadState == DOWNLOADED && !Library.dontWriteOnChange) {
                MLog.info("Inform "+this+" has finished downloading");
                if (next != null) {
                    if (next.getDownloadState()==EMPTY) {
                        MLog.info("Next item "+ next + " is NOT downloaded.");
                        next.downloadQuietly();
                    }
                }
            }
        }
    }

    public int getDownloadState() {
        return downloadState;
    }

    /**
     * Listeners run on the caller's thread, in HashSet order, while the set's lock is held.
     */
    private void fireStateChanged() {
        if (listeners != null) synchronized(listeners) {
            for (ItemListener listener : listeners) {
                MLog.info("Listener is " + listener);
                listener.onStateChange(this);
            }
        }
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * An unchanged value returns early. The XML attribute is written and Library.onChange is
     * called before the field changes; a failure writing the element is only logged, and the field
     * still changes and listeners are notified.
     */
    public void setLocked(boolean locked) {
        boolean oldLocked = this.locked;
        MLog.info("Setting locked to " + locked + " on " + this);
        if (oldLocked == locked) {
            MLog.info("No change to lock state on " + this);
            return;
        }

        try {
            if (locked) element.setAttribute("lockState", "locked");
            else element.setAttribute("lockState", "unlocked");
        } catch (Exception e) {
            MLog.error("Exception setting lockState", e);
        }
        Library.onChange();

        this.locked = locked;
        fireStateChanged();

    }

    public int getPercentDownloaded() {
        return percentDownloaded;
    }

    public Uri getFileUri(Context context) {
        // Okay, if uriPath  then assume it exists, filepath assume it has downloaded.
        Uri uri = null;
        if (uriPath == null) return null;
        else {
            // It's a Downloaded lesson
            if (filePath != null) {
                uri = Uri.fromFile(getFile());

            } else {
                // It's a DL one
                if (uriPath.endsWith(".ogg"))  {
                    MLog.info("It's a download.");
                    if (filePath == null) {
                    }
                }
                else {
                    uri = Uri.parse("android.resource://" + Sublime.packageName + "/raw/" + uriPath);
                }
            }

        }
        return uri;
    }

    /**
     * Caches the answer in isMeditation on first use: names starting with "Immerse" are
     * meditations. A null name returns false without caching.
     */
    public boolean isMeditation() {
        switch(isMeditation) {
            case 0:
                return false;
            case 1:
                return true;
        }
        if (name == null) return false;
        if (name.startsWith("Immerse")) {
            isMeditation = 1;
            return true;
        }
        isMeditation = 0;
        return false;
    }

    /**
     * A non-null path writes the attribute and forces 100 percent and DOWNLOADED; null removes the
     * attribute and returns to EMPTY. Library.onChange runs in both cases, even if the element
     * update threw.
     */
    public void setFilePath(String filePath) {
        MLog.info("Setting filePath to " + filePath + " for " + this);
        this.filePath = filePath;
        try {
            if (filePath == null) {
                element.removeAttribute("filePath");
                setDownloadState(EMPTY);
            }
            else {
                element.setAttribute("filePath", filePath);
                setPercentDownloaded(100);
                setDownloadState(DOWNLOADED);
            }
        } catch (Exception e) {
            MLog.error("Exception setting filepath", e);
        }
        Library.onChange();
    }

    /**
     * Recomputes isClocked at most once per second. For example, calls at 0 ms and 900 ms share
     * one result, and a call at 1000 ms refreshes it, since 1000 is not below the limit.
     */
    public boolean isClockedCached() {
        long now = System.currentTimeMillis();
        if (now - lastCacheUpdate < 1000) {
            return clockedCache;
        }
        else {
            clockedCache = isClocked();
            lastCacheUpdate = now;
            return clockedCache;
        }
    }

    /**
     * Under the shared meditation lock, meditations follow their own clocks flag. Otherwise the
     * item is locked until unclocks. Once that time has passed, a positive deadline is cleared to
     * -1 and the display refreshed, so an expired deadline is cleaned up on first check. With
     * unclocks at -1 the current time is always greater, so the result is false.
     */
    public boolean isClocked() {
        // unclocks could either mean unclocked, or could mean: when unclocks.
        boolean clocked;
        if (isMeditation() && ClockManager.isMedClocked()) {
            clocked = clocks;
        }
        else if (System.currentTimeMillis() > unclocks) {
            if (unclocks > 0) { // Appears clocked in cache, but really isn't anymore, update the cache
                setUnclocks(-1);
                if (ClockManager.activity != null) ClockManager.activity.updateDisplay();
            }
            clocked = false;
        }
        else clocked = true;
        return clocked;
    }

    /**
     * Builds <files dir>/lessons/<uriPath>, adding .ogg when it is absent, and creates the lessons
     * directory if it is missing; the returned File itself may not exist.
     */
    public File getFile() {
        File dir = Sublime.instance.getFilesDir();
        if (dir.exists()) {
        }
        File lessonsDir = new File(dir.getAbsolutePath()+"/lessons");

        if (!lessonsDir.exists()) {
            lessonsDir.mkdir();
            MLog.info("Lessons does not exist.");
        }
        else {
            MLog.info("Lessons does exist.");
        }

        String path = lessonsDir.getAbsolutePath() + "/" + uriPath;
        if (!path.endsWith(".ogg")) {
            path = path+".ogg";
        }

        return new File(path);
    }

    /**
     * Acts only on a change. A positive time is written as the unclocks attribute, zero or below
     * removes it, and Library.onChange is then called.
     */
    public void setUnclocks(long unclocks) {
        if (unclocks != this.unclocks) {
            if (unclocks > 0) MLog.info("Setting unclock to " + (new Date(unclocks)) + " on " + this);
            else MLog.info("Clearing unclock on " + this);
            this.unclocks = unclocks;
            try {
                if (unclocks <= 0) element.removeAttribute("unclocks");
                else element.setAttribute("unclocks", "" + unclocks);
            } catch (Exception e) {
                MLog.error("Exception setting unclocks", e);
            }
            Library.onChange();
        }
    }

    public Lesson getLesson() {
        return lesson;
    }

    /**
     * Items naming the same counter share one preference key, "counter" + name. The helper's
     * "DEFAULT_VALUE" result means nothing is stored and gives 0; any other non-numeric value
     * throws NumberFormatException from here.
     */
    public void setCounter(String counter) {
        MLog.info("Setting counter to " + counter + " on " + this);
        this.counter = counter;
        String countStr = PreferenceHelper.getPreference(Sublime.appContext, "counter" + counter);
        if ("DEFAULT_VALUE".equals(countStr)) {
            count = 0;
        }
        else {
            count = Integer.parseInt(countStr);
        }

    }

    public String getCounter() {
        return counter;
    }

    /**
     * Reads the preference fresh on every call rather than using the count field. It returns -1
     * when there is no counter, and 0 for a missing or unparsable value.
     */
    public int getCount() {
        if (counter == null) return -1;
        int count = 0;
        String countStr = PreferenceHelper.getPreference(Sublime.appContext, "counter" + counter);
        if ("DEFAULT_VALUE".equals(countStr)) {
            // do nothing
        }
        else {
            try {
                count = Integer.parseInt(countStr);
            }
            catch (Exception e) {
                MLog.error("Exception parsing " + countStr);
            }
        }
        return count;
    }

    /**
     * Writes through to the shared preference key, so every item using this counter sees the new
     * value; the developer-mode toast is suppressed during a bulk reset.
     */
    public void setCount(int count) {
        MLog.info("Setting count on " + counter + " to " + count + " via " + this);
            this.count = count;
        PreferenceHelper.setPreference(Sublime.appContext, "counter" + counter, "" + count);
        if (uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Settings.developerMode && !Library.dontWriteOnChange) Toast.makeText(Sublime.appContext, this + " setting count to " + count + " on " + counter, Toast.LENGTH_LONG).show();

    }

    /**
     * Returns the first question at this position that shouldAsk accepts, or null when none
     * matches or the item has no questions.
     */
    public Question getQuestion(int position) {
         MLog.info("Getting question for " + position + " on " + this);
        if (questions != null)
            for (Question q: questions) {
                if (shouldAsk(q)) if (q.position == position) return q;
            }

        else MLog.info("No questions  for " + this);
        return null;
    }

    /**
     * A question is asked when it is not yet satisfied and either the item has no counter or the
     * count has reached askAt. For example, with askAt 3, a count of 2 skips it and a count of 3
     * asks it.
     */
    public boolean shouldAsk(Question q) {
        MLog.info("Question " + q + " satisfied " + q.isSatisfied() + " askAt " + q.askAt + " " + getCount() + " " + getCounter());
        if (q.isSatisfied()) return false;
        // if counter for question can't be found, then fine, maybe there isn't one.
        if (getCounter() == null) return true;
        if (getCount() >= q.askAt) return true;
        return false;
    }

    public Question getUnlockingQuestion() {
        return unlockingQuestion;
    }

    public void setUnlockingQuestion(Question unlockingQuestion) {
        MLog.info("Setting unlocking question to " + unlockingQuestion + " on " + this);
        this.unlockingQuestion = unlockingQuestion;
    }

    public boolean conditionalUnlock() { return conditionalUnlock(true); }

    /**
     * An unsatisfied unlocking question stops here with false; otherwise the item unlocks, Inform
     * items start their next-day time lock, and the result is true. The item becomes current and
     * the display refreshes only if moveTo is set, the question (if any) progresses, and the item
     * is not already current.
     */
    public boolean conditionalUnlock(boolean moveTo) {
        if (unlockingQuestion != null) {
            if (!unlockingQuestion.isSatisfied()) {
                MLog.info("Not unlocking " + this + " - " + unlockingQuestion + " not satisfied");
                return false;
            }
            MLog.info("Unlocking " + this + " - " +unlockingQuestion + " satisfied");
        }
        setLocked(false);
        if (toString().startsWith("Inform")) {
            ClockManager.clockItem(this);
        }
        if (unlockingQuestion != null && !unlockingQuestion.yesProgresses) {
            MLog.info("Question " + unlockingQuestion + " does not progress.");
            return true;
        }
        if (!moveTo) {
            MLog.info("Move to is false.");
            return true;
        }
        if (Library.getCurrentItem() == this) return true;

        Library.setCurrentItem(this);
        Sublime.statUpdateDisplay();
        return true;
    }

    /**
     * Deletes the file, relocks the item, zeroes its counter and clears every question's satisfied
     * flag.
     */
    public void reset() {
        MLog.info("Resetting " + this);
        delete();
        setLocked(true);
        if (getCounter() != null) setCount(0);
        if (questions != null) for (Question q:questions) q.setSatisfied(false);
    }

    /**
     * Library.dontWriteOnChange is true during the loop, which also stops downloadNextQuietly and
     * the developer-mode toast from acting. The shared meditation deadline is then cleared, and
     * Library.onChange runs once after the flag is lowered.
     */
    public static void resetAll() {
        Toast.makeText( Sublime.appContext, "Resetting all items.", Toast.LENGTH_SHORT).show();
        Library.dontWriteOnChange = true;
        for (Item item : itemsByName.values()) {
            item.reset();
        }
        Library.setMedUnclocks(null);
        Library.dontWriteOnChange = false;
        Library.onChange();
    }

    /**
     * Swaps in nextIfLocked or nextIfUnlocked depending on whether the raw next item is locked;
     * without a next item or the matching alternative, next itself is returned.
     */
    public Item getNext() {
        if (nextIfLocked != null && next != null && next.isLocked()) {
            MLog.info("Next item " + next + " is locked - returning " + nextIfLocked);
            return nextIfLocked;
        }
        if (nextIfUnlocked != null && next != null && !next.isLocked()) {
            MLog.info("Next item " + next + " is unlocked - returning " + nextIfUnlocked);
            return nextIfUnlocked;
        }
        return next;
    }

    public void setNext(Item next) {
        this.next = next;
    }

    public boolean isClocks() {
        return clocks;
    }

    /**
     * Writes or removes the clocks attribute, then sets the field and notifies listeners, with no
     * check for an unchanged value.
     */
    public void setClocks(boolean clocks) {
        try {
            if (clocks) element.setAttribute("clocks", "true");
            else element.removeAttribute("clocks");
        } catch (Exception e) {
            MLog.error("Exception setting clocks", e);
        }
        Library.onChange();
        this.clocks = clocks;
        fireStateChanged();

    }
}
