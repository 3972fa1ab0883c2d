/*
 * A variant of ItemButton that adds a padlock over the circle body for locked items and draws only
 * a twelve-tick clock face for clocked items, otherwise behaving like its parent. onDrawRequest
 * picks the inherited draw flags for each case and onDraw adds the extra shapes. The lock comes
 * from static template coordinates that shift moves once toward the origin and drawLock scales by
 * the radius, using its own Paint copied from the stroke paint so width and cap changes leave the
 * stroke paint untouched.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.util.MLog;

/**
 * A padlock view to replace the download toggle in the case of locked items.
 * 
 * A fairly standard ItemButton body with the addition of the lock 
 * shackle drawing.
 * 
 * Also draws a 12 tick clock face for clocked items.
 */
public class LockView extends ItemButton {
		
	public LockView(Context context) {
		super(context);
		copyStrokeToLockPaint();
	}

	public LockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		copyStrokeToLockPaint();

		// shifted is static, so the template moves once per process however many views are built.
		if (!shifted)
			shift();
	}

	private void copyStrokeToLockPaint() {
		// lockPaint already exists because field initializers run after the super constructor and
		// before this body; drawLock overwrites its width and cap on every call.
		lockPaint.setColor(strokePaint.getColor());
		lockPaint.setStrokeWidth(strokePaint.getStrokeWidth());
		lockPaint.setStyle(Paint.Style.STROKE);
	}

	public static void shift() {
		
		// shift itself does not test the flag, so callers check shifted first; each extra call
		// would move the template again.
		shifted = true;
		
		// Shift the default values towards the origin
		float shift = (defaultBlockBottom - defaultLoopTop) / 2f ;
		// With the starting values, (745 - 249) / 2 = 248 and 248 - 249 - 500 = -501, giving loop
		// top -252, block top -64 and block bottom 244, so the span from loop top to block bottom
		// sits about the origin; block left becomes -210 and loop left -119.
		shift = shift - defaultLoopTop - 500f;

		defaultLoopTop += shift;
		defaultBlockTop += shift;
		defaultBlockBottom += shift;
		defaultBlockLeft -= 500f;
		defaultLoopLeft -= 500f;
	}

	@Override
	public void onDrawRequest() {
		MLog.info("onDrawRequest");
		// Locked shows the circle without wedge or arc; clocked turns all three off, since onDraw
		// then draws only the clock.
		if (item.isLocked()) {
			// Run through what to draw:
			drawArc = false;
			drawCircle = true;
			drawWedge = false;
		} else if (item.isClocked()) {
			drawArc = false;
			drawCircle = false;
			drawWedge = false;
		} else
			super.onDrawRequest();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (item == null)
			super.onDraw(canvas);
		else if (item.isLocked()) {
			// Normal body
			super.onDraw(canvas);
			// Draw lock
			drawLock(canvas, lockPaint, center.x, center.y, radius, loop, false);
		} else if (item.isClocked()) {
			// Just clock
			drawClock(center.x, center.y, radius, radius * 0.3f, canvas, strokePaint);
		} else
			super.onDraw(canvas);
		
	}
	
	Paint lockPaint = new Paint();
	RectF	loop = new RectF();

	static boolean shifted = false;
	
	static float defaultLoopTop = 249f; 
	static float defaultBlockTop = 437f;
    static float defaultBlockBottom = 745f;
    static float defaultBlockLeft = 290f;
    static float defaultLoopLeft = 381f;
    static float defaultLoopWidth = 50f;
	
    static float factor = 2.2f;
    
	public static void drawClock(float centreX, float centreY, float clockSize, float tickSize, Canvas canvas, Paint paint) {
		drawClock(centreX, centreY, clockSize, tickSize, canvas, paint, -1);
	}
	
	/**
	 * Scratch values shared by every drawClock call, as they are static.
	 */
	static int i = 0;
	static float angle;
	static float innerX, innerY, outerX, outerY;
	
	public static void drawClock(float centreX, float centreY, float clockSize, float tickSize, Canvas canvas, Paint paint, int clockSkip) {
		
		// One twelfth of a full turn
		angle = 0.52359880f;
		
		i = 0;
		
		// a takes the values 0, angle, up to 11 angles; the bound of a full turn minus half a step
		// stops before a thirteenth tick despite float rounding, so i counts 1 to 12, with tick 1
		// pointing along +x and later ticks going clockwise since Canvas y grows downward.
		for (float a = 0; a < (2.0 * Math.PI - angle / 2); a += angle) {
			i++;
			// clockSkip is one tick number to leave out; -1, as passed by the short overload,
			// matches none.
			if (i != clockSkip) {
				outerX = (float) (clockSize * Math.cos(a));
				outerY = (float) (clockSize * Math.sin(a));
				// Scaling the outer point by (clockSize - tickSize) / clockSize makes each tick
				// run inward from the rim by tickSize.
				innerX = outerX * (clockSize - tickSize) / clockSize;
				innerY = outerY * (clockSize - tickSize) / clockSize;
				canvas.drawLine(centreX + innerX, centreY + innerY, centreX + outerX, centreY + outerY, paint);
			}
		}
	}

	

	public static void drawLock(Canvas c, Paint p, float x, float y, float r, RectF loop, boolean round) {
		
		if (!shifted)
			shift();
		
		// Each template value is multiplied by r times factor over 1000; for r = 100 that is 0.22,
		// so block top -64 becomes -14.08 and block bottom 244 becomes 53.68.
		float loopTop 		= defaultLoopTop * r * factor / 1000f;
        float blockTop 		= defaultBlockTop * r * factor / 1000f;
        float blockBottom   = defaultBlockBottom * r * factor / 1000f;
        float blockLeft 	= defaultBlockLeft * r * factor / 1000f;
        float loopLeft	 	= defaultLoopLeft * r * factor / 1000f;
        float loopWidth		= defaultLoopWidth * r * factor / 1000f;
        
		if (round) {
			// Round caps reach past the line ends, so this variant narrows the block to a quarter
			// and the shackle by a factor of 1.2.
			p.setStrokeCap(Paint.Cap.ROUND);
			blockLeft /= 4.0f;
			loopLeft /= 1.2f;
		}
		else
			p.setStrokeCap(Paint.Cap.BUTT);
        
        // The block is one thick horizontal line whose stroke width is the block height cut to an
        // int; for r = 100 that is 67, centred at y + 19.8 and running from x - 46.2 to x + 46.2.
        p.setStrokeWidth((int) (blockBottom - blockTop));
        float yBlock = (blockBottom + blockTop) / 2.0f; 
        c.drawLine(x + blockLeft, y + yBlock, x - blockLeft, y + yBlock, p);
        p.setStrokeWidth((int) loopWidth);
        loop.top = y + loopTop;
        // The oval is twice the gap from loop top to block top in height, and the 200 degree sweep
        // from 170 degrees draws only its upper part as the shackle.
        loop.bottom = loop.top + 2.0f * (blockTop - loopTop);
        loop.left = x + loopLeft;
        loop.right = x - loopLeft;
        c.drawArc(loop, 170, 200, false, p);
	}



}
