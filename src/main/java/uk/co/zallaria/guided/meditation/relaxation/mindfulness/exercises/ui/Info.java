/*
 * Shows a line of status text about the library item and fades it in when it becomes visible or
 * its text changes. updateDisplay picks the text from Model's activity state and Library's items,
 * and hides the view while Sublime.paused is set. setText hides the view before switching to
 * different text and then shows it again, and the setVisibility override turns that hide-then-show
 * into a fade-in on API 12 and later.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Library;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class Info extends AppCompatTextView {

	public Info(Context context) {
		this(context, null);

	}

	public Info(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public Info(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);

	}

	public void updateDisplay() {
		MLog.info("Updating display " + ActivityState.getCodeName(Model.getActivityState()));
		if (Sublime.paused) {
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
		}

		// NOT_INITIALISED and READY show the next library item, LOCKED shows the item waiting to
		// be unlocked, and every other state shows the current item as playing.
		switch (Model.getActivityState()) {
			case ActivityState.NOT_INITIALISED:
			case ActivityState.READY: {
				// A current item that is still downloading keeps the text startPlaying gave it.
				if (Library.getCurrentItem() != null && Library.getCurrentItem().getDownloadState() == Item.DOWNLOADING)
					setText("Downloading\n" + Library.getCurrentItem());
				else
					setText(Library.getNextTxt());
				break;
			}
			case ActivityState.LOCKED: {
				MLog.info("Currently waiting.");
				setText("Waiting for unlock:\n" + Library.getCurrentItem());
				break;
			}
			default: {
				// String concatenation prints the item through its toString, or prints null when
				// there is no current item.
				setText("Now Playing\n" + Library.getCurrentItem());
				break;
			}
		}

	}

	@Override
	public void setVisibility(int visibility) {

		// Skipping calls that do not change visibility keeps a repeated VISIBLE from restarting
		// the fade.
		if (visibility != getVisibility()) {
			if (Build.VERSION.SDK_INT < 12) {
				super.setVisibility(visibility);
			} else if (visibility != View.VISIBLE) {
				super.setVisibility(visibility);
			} else if (Build.VERSION.SDK_INT >= 12) {
				super.setVisibility(visibility);
				MLog.info("Fading in");
				// Fades from transparent to opaque over 1000 ms, after a delay of 1800 ms for the
				// text "Tap to Sublime" or 500 ms for any other text.
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(1000);
				if ("Tap to Sublime".equals(this.getText())) {
					anim.setStartOffset(1800);
				} else {
					anim.setStartOffset(500);
				}

				this.startAnimation(anim);
			}
		}
	}

	@Override
	public void setText(CharSequence chars, TextView.BufferType bt) {
		MLog.info("Info Override 2");
		CharSequence old = getText();
		boolean doAnim = false;
		// Only the first text, or a different text, runs the hide-then-show fade; setting the same
		// text again changes nothing visible.
		if (old == null || !old.equals(chars)) {
			doAnim = true;
			setVisibility(INVISIBLE);
		}
		super.setText(chars, bt);
		// While the app is paused the view stays hidden; updateDisplay shows it on resume.
		if (doAnim && !Sublime.paused) {
			setVisibility(VISIBLE);
		}
	}

}
