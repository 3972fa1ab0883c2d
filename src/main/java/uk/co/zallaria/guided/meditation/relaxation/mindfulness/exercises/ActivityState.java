/*
 * Integer codes for the main screen's state, from NOT_INITIALISED (-1) to LOCKED (3). They are
 * handed to State through buildMap so that getCodeName can turn a code back into its name.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.State;

/**
 * The main screen's state codes, held by Model.
 */
public class ActivityState extends State {
    public static final int NOT_INITIALISED = -1;
    public static final int READY = 0;
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int LOCKED = 3;

    static {
        // Runs once, when the class is first initialised.
        buildMap(ActivityState.class);
    }

    public ActivityState(int state) {
        super(state);
    }

    public static String getCodeName(int code) {
        return getCodeName(ActivityState.class, code);
    }
}
