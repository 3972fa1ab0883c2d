/*
 * Keeps one static activity state and reports an effective state that reflects live playback. Once
 * initialised, a clocked current item or a playing player overrides the stored value.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class Model {

    private static ActivityState activityState = new ActivityState(ActivityState.NOT_INITIALISED);


    public static int getActivityState() {
        int ret;
        // NOT_INITIALISED is returned as stored regardless of playback. Otherwise a clocked current
        // item (LOCKED) wins over a playing player (PLAYING), which wins over the stored state.
        switch (activityState.getState()) {
            case ActivityState.NOT_INITIALISED:
                ret = activityState.getState();
                break;
            default:
                Item item = Library.getCurrentItem();

                if (item != null && item.isClocked()) {
                    ret = ActivityState.LOCKED;
                } else if (Sublime.instance != null && Sublime.instance.player != null && Sublime.instance.player.isPlaying()) {
                    ret = ActivityState.PLAYING;
                } else {
                    ret = activityState.getState();
                }
        }
        return ret;
    }

    /**
     * Changes only the stored base state; getActivityState can still report LOCKED or PLAYING over
     * it.
     */
    public static void setActivityState(int state) {
        MLog.info("Setting activityState to " + ActivityState.getCodeName(state));
        activityState.setState(state);
    }
}
