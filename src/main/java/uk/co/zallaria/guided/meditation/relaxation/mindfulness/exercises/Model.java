package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class Model {

    private static ActivityState activityState = new ActivityState(-1);


    public static int getActivityState() {
        int ret;
        // -1 is returned as stored regardless of playback. Otherwise a clocked current item (3)
        // wins over a playing player (1), which wins over the stored state.
        switch (activityState.getState()) {
            case -1:
                ret = activityState.getState();
                break;
            default:
                Item player = Library.getCurrentItem();

                if (player != null && player.isClocked()) {
                    ret = 3;
                } else if (Sublime.instance != null && Sublime.instance.player != null && Sublime.instance.player.isPlaying()) {
                    ret = 1;
                } else {
                    ret = activityState.getState();
                }
        }
        return ret;
    }

    public static void setActivityState(int state) {
        MLog.info("Setting activityState to " + ActivityState.getCodeName(state));
        activityState.setState(state);
    }
}
