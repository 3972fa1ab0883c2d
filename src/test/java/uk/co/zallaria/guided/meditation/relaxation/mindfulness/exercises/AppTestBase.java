package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Host;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui.DigitBase;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Question;

/**
 * Starts Sublime as the launcher does, with the stand-ins attached; one process runs every test,
 * so the app's static state is put back to a fresh start first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void freshProcess() throws Exception {
        setStatic(Library.class, "currentItem", null);
        setStatic(Library.class, "medUnclocks", null);
        setStatic(Question.class, "current", null);
        setStatic(DigitBase.class, "word", "");
        Model.setActivityState(ActivityState.NOT_INITIALISED);
        Settings.developerMode = false;
        Player.currentPosition = 0;
        Host.attach(play);
    }

    /**
     * The billing stand-in, unpaid until a test sets its subscriber.
     */
    PaidPlayBilling play = new PaidPlayBilling();

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static ActivityController<Sublime> launch() {
        ActivityController<Sublime> controller = Robolectric.buildActivity(Sublime.class).setup();
        idle(1000);
        return controller;
    }

    /**
     * Lets the main looper run for that long, a tenth of a second at a time, so that what a task
     * schedules runs in its turn.
     */
    static void idle(long millis) {
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Waits, letting the main looper run, until what a background thread does (the download
     * service stand-in, the billing calls) has come about.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        idle(500);
    }

    static void tap(View view) {
        view.performClick();
        idle(500);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle(500);
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
