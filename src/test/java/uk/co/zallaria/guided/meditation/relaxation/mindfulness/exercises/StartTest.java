package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;

public class StartTest extends AppTestBase {

    @Test
    public void launchShowsLogoMandalaAndFirstLesson() {
        Sublime sublime = launch().get();

        assertEquals(View.VISIBLE, sublime.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, sublime.findViewById(R.id.mandala).getVisibility());
        assertEquals(View.VISIBLE, sublime.findViewById(R.id.libraryButton).getVisibility());
        assertEquals("Tap to Sublime", ((TextView) sublime.findViewById(R.id.info)).getText().toString());
        assertEquals(ActivityState.READY, Model.getActivityState());
        assertEquals("Welcome", Library.getCurrentItem().toString());
        assertEquals(2, Library.getLessons().size());
        assertNotNull("questions are attached to their items", Library.getCurrentItem().getQuestion(1));
    }
}
