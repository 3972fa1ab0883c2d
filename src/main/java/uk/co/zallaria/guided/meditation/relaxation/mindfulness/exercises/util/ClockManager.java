/*
 * Sets and checks time locks ("clocks") on meditations as a group and on single lesson items. The
 * meditation lock is one shared deadline held in Library.medUnclocks, while each Item keeps its
 * own unclock time in milliseconds, with -1 meaning none. isMedClocked clears an expired
 * meditation deadline as a side effect, and activity, when set, is told to refresh after
 * meditations unlock.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util;

import java.util.Calendar;
import java.util.Date;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Settings;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;

public class ClockManager {
    /**
     * Lesson lock length in debug mode, in milliseconds; 60000 is one minute.
     */
    static long lessonClockTime = 60000;
    public static Sublime activity = null;

    public static void clockMeditations() {
        MLog.info("Locking meditations.");
        if (Settings.isClockDebug) Library.setMedUnclocks(new Date(new Date().getTime()+Settings.debugMedClockTime));
        else Library.setMedUnclocks(new Date(new Date().getTime()+Settings.medClockTime));
    }

    public static void unclockMeditations() {
        MLog.info("Unclocking meditations.");
        Library.setMedUnclocks(null);
        // We can see the updating of the UI for locked states
        if (activity != null) activity.updateDisplay();
    }

    public static boolean isMedClocked() {
        boolean ret = false;
        if (Library.medUnclocks != null) {
            // A deadline exactly equal to now already counts as expired and is cleared.
            if (System.currentTimeMillis() < Library.medUnclocks.getTime())
                ret = true;
            else {
                unclockMeditations();
            }
        }
        return ret;
    }

    public static void clockCurrentSession() {
        Item item = Library.getCurrentItem();
        clockItem(item);
    }

    public static void clockItem(Item item) {
        if (item == null) {
            MLog.info("Null item!");
            return;
        }
        if (Settings.isClockDebug)
            item.setUnclocks(System.currentTimeMillis() + lessonClockTime);
        else {
            // Outside debug mode the item unlocks at Settings.lessonClockHour on the next calendar
            // day. For example, a call at 22:30 with hour 6 sets today to 06:00:00.000 and then
            // adds one day, giving 06:00 tomorrow; a call at 03:00 also gives tomorrow, not today.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, Settings.lessonClockHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DATE, 1);
            item.setUnclocks(cal.getTimeInMillis());
        }
    }

    public static void unclockCurrentSession() {
        Item item = Library.getCurrentItem();
        if (item == null) {
            MLog.info("Null item!");
            return;
        }
        item.setUnclocks(-1);
    }

    public static void checkLocks() {
    }

}
