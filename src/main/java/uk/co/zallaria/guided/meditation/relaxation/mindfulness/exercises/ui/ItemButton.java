/*
 * Shows a circular download control for one Item and turns taps into download, cancel or delete
 * calls on it. The button registers itself as the item's listener in setItem, on window attach and
 * before a download, and drops that registration on reassignment or detach. onStateChange marks
 * the view dirty and posts a redraw, and onDrawRequest maps the item's download state to the
 * inherited draw flags and fill value. While the item is DOWNLOADING a 3000 ms
 * CircleFillViewAnimation runs and is started again at each end, and the animating flag stops a
 * second one from being started alongside it.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.LibraryActivity;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.Item;
import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

public class ItemButton extends CircleFillView implements View.OnClickListener, Item.ItemListener {
	
	CircleFillViewAnimation animation;
	
	Item item;
	
	/**
	 * True while an animation cycle runs or is about to restart; startAnimating does nothing while
	 * it is set, and clearing it ends the restart chain in onAnimationEnd.
	 */
	boolean animating = false;
	
	public ItemButton(Context context) {
		super(context);
	}
	
	public ItemButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only the two-argument constructor, the one layout inflation uses, wires the click
		// listener, the attach listener and the activity.
		setOnClickListener(this);
		
		if (Build.VERSION.SDK_INT >= 11)
			doAttachListener();
		
		// The context must be an Activity, since it is cast here and later handed to
		// LibraryActivity.doToastForLockedItem.
		activity = (Activity) context;
	}
	
	public int getValue() {
		// With an item set, the fill value follows the item's download percentage instead of the
		// stored value.
		if (item != null)
			return item.getPercentDownloaded();
		else
			return super.getValue();
	}
	
	public void startAnimating() {
		if (!animating) {
			animating = true;
			animation = new CircleFillViewAnimation(this);
			animation.setDuration(3000);
			startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					MLog.info("Anim start");
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					MLog.info("Anim repeat.");
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					MLog.info("Anim end");
					// Restart the animation while the item is still downloading
					if (item == null)
						animating = false;
					else if (item.getDownloadState() != Item.DOWNLOADING) 
						animating = false;
					else if (animating) {
						// The flag is cleared before the recursive call because startAnimating
						// does nothing while animating is true; a stop or detach that already
						// cleared it ends the chain at this branch.
						animating = false;
						startAnimating();
					}
				}

			});
		}
	}
	
	public void stopAnimating() {
		if (animating) {
			// Need to stop the animation, here
			animating = false;
			clearAnimation();
		}
	}
	
	public void invalidate() {
		MLog.info("Invalidating " + item);
		// Sets the inherited stateChanged flag before the usual invalidate, so the next draw
		// treats the state as changed.
		stateChanged = true;
		super.invalidate();
	}
	
	Activity activity;

	@Override
	public void onClick(View v) {
		if (v == this) {
			if (item != null) {
				// When doToastForLockedItem returns true the click changes nothing.
				if (!LibraryActivity.doToastForLockedItem(activity, item)) {
					switch(item.getDownloadState()) {
						// EMPTY starts a download, DOWNLOADING cancels it, DOWNLOADED deletes.
						// Other states ignore the click.
						case Item.EMPTY:
							// Registering before the download starts lets this button hear every
							// state change the download produces.
							item.addItemListener(this);
							item.download();
							break;
						case Item.DOWNLOADING:
							item.cancelDownload();
							break;
						case Item.DOWNLOADED:
							item.delete();
							break;
						default:
							break;
					}
				}
			}
				
		}
	}
	
	@TargetApi(12)
	public void doAttachListener() {
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				MLog.info("View attached for " + item);
				if (v != ItemButton.this)
					MLog.info("Warning: View mismatch!");
				// Pairs with the removal on detach, so a view brought back onscreen gets updates
				// again and redraws from the item's current state.
				if (item != null) {
					item.addItemListener(ItemButton.this);
					postInvalidate();
				}
			}
			@Override
			public void onViewDetachedFromWindow(View v) {
				MLog.info("View detached for " + item);
				if (v != ItemButton.this)
					MLog.info("Warning: View mismatch!");
				if (item != null) {
					item.removeItemListener(ItemButton.this);
					// Clearing the flag before clearAnimation keeps the end callback from starting
					// a new cycle on a detached view.
					animating = false;
					clearAnimation();
					postInvalidate();
				}
			}
		});
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		if (item != this.item) {
			MLog.info("Setting item to " + item + " on a button (was " + this.item + ")");
			// This should handle reassignments:
			if (this.item != null)
				this.item.removeItemListener(this);
			this.item = item;
			if (item != null) {
				// Assume attached for now
				item.addItemListener(this);
				postInvalidate();
			}
		}
	}

	@Override
	public void onStateChange(Item item) {
		MLog.info("Item state change to " + item.getDownloadState());
		stateChanged = true;
		// postInvalidate is used because, unlike invalidate, it may be called from any thread.
		postInvalidate();
	}
	
	@Override
	public void onDrawRequest() {
		// With no item the button shows an empty circle and any running animation is stopped.
		if (item == null) {
			MLog.info("Drawing from null item!");
			drawArc = false;
			drawCircle = true;
			drawWedge = true;
			if (animating)
				stopAnimating();
			setValue(0);
		} else {
			int state = item.getDownloadState();
			// EMPTY and ERROR show an empty circle, DOWNLOADED a full one, and DOWNLOADING an arc at
			// the current percentage with the animation running. Any other state leaves the draw
			// flags as they were.
			switch(state) {
			case Item.EMPTY:
			case Item.ERROR:
				drawArc = false;
				drawCircle = true;
				drawWedge = true;
				if (animating)
					stopAnimating();
				setValue(0);
				break;
			case Item.DOWNLOADED:
				drawArc = false;
				drawCircle = true;
				drawWedge = true;
				if (animating)
					stopAnimating();
				setValue(100);
				break;
			case Item.DOWNLOADING:
				drawArc = true;
				drawCircle = false;
				drawWedge = true;
				setValue(item.getPercentDownloaded());
				// Started only if not already running, so repeated progress updates do not restart
				// the cycle.
				if (!animating)
					startAnimating();
				break;
			}
		}
	}

}
