/*
 * Inflates the logo layout into this table and gathers its seven DigitBase views into one array.
 * updateDisplay ties visibility to the model's activity state, and the overridden setVisibility
 * acts only on a real change; when showing, it fades every digit in, all at once without
 * transitions or one after another with them. doBlockHeight passes a new height to each digit and
 * redraws.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ActivityState;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Model;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.Sublime;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class Logo
	extends TableLayout {

	DigitBase[] digits = null;
	Digit	s, u, b, l, m, e;
	DigitI	i;
	
	public Logo(Context context) {
		this(context, null);
	}
	
	public Logo(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Logo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.logo, this, true);

		s = (Digit) findViewById(R.id.S);
		u = (Digit) findViewById(R.id.U);
		b = (Digit) findViewById(R.id.B);
		l = (Digit) findViewById(R.id.L);
		i = (DigitI) findViewById(R.id.I);
		m = (Digit) findViewById(R.id.M);
		e = (Digit) findViewById(R.id.E);
		
		// Array order sets the fade-in order used by setVisibility.
		digits = new DigitBase[] {s, u, b, l, i, m, e};
	}
	
	public void updateDisplay() {
		MLog.info("Updating display " + ActivityState.getCodeName(Model.getActivityState()));
		// PLAYING, PAUSED and LOCKED hide the logo, and every other state shows it.
		switch (Model.getActivityState()) {
		case ActivityState.PLAYING:
		case ActivityState.PAUSED:
		case ActivityState.LOCKED:
			setVisibility(View.GONE);
			break;
			default:
				setVisibility(View.VISIBLE);
		}
	}

	public void doBlockHeight(int height) {
		MLog.info("Doing block height");
		// The static DigitBase.width is set to -1 before any digit gets the new height.
		DigitBase.width = -1;
		for (DigitBase digit: digits)
			digit.doBlockHeight(0, height);
		invalidate();
	}

	@Override
	public void setVisibility(int visibility) {
		// A call with the current visibility returns at once, so repeated updateDisplay calls do
		// not restart the fades.
		if (visibility != getVisibility()) {
			if (!Sublime.doTransitions()) {
				super.setVisibility(visibility);
				if (visibility == View.VISIBLE)
					for (DigitBase db: digits) 
						db.fadeIn(0);
			} else {
				// Stagger the fade-in of each digit
				long delay = 200;
				long increment = 200;
				super.setVisibility(visibility);
				for (DigitBase db: digits) {
					if (visibility == View.VISIBLE) {
						db.fadeIn(delay);
						delay += increment;
					}
				}
			}
		}
	}

}
