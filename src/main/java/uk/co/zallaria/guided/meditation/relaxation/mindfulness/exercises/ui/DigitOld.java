/*
 * Draws one character on a grid of 5 rows by 3 columns of Block views inflated from
 * R.layout.digit, filling each cell with R.color.block or R.color.trans. The constructor reads the
 * character from the Digit styleable attribute and collects the 15 blocks row by row into the
 * inherited blocks list. It then calls updateDisplay, which picks a pattern method by the digit
 * field; setDigit changes the character later and redraws. A layout listener, removed after its
 * first complete pass, makes the blocks square once measured, using a width that every instance
 * shares through storedWidth.
 */
package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableRow;

import uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises.R;

/**
 * Relies on DigitBase-side members not declared here: the blocks list, the digit and digitStr
 * fields and the letter codes S to E used by updateDisplay's switch.
 */
public class DigitOld extends DigitBase {

	/**
	 * Static, so it is shared by every DigitOld in the process: the first non-zero block width
	 * measured by any instance becomes the height of all blocks resized afterwards. -1 means not
	 * yet measured, and nothing here resets it.
	 */
	static int storedWidth = -1;

	/**
	 * Row a of the layout (ids a1 to a3); the rows below follow b to e, each as left, middle and
	 * right.
	 */
	Block topLeft;
	Block topMiddle;
	Block topRight;

	Block upperLeft;
	Block upperMiddle;
	Block upperRight;

	Block middleLeft;
	Block middleMiddle;
	Block middleRight;

	Block lowerLeft;
	Block lowerMiddle;
	Block lowerRight;

	Block bottomLeft;
	Block bottomMiddle;
	Block bottomRight;

	/**
	 * With no attribute set, the attribute read finds no string, so digit is not set here and
	 * keeps the value DigitBase gives it.
	 */
	public DigitOld(Context context) {
		this(context, null);
	}

	public DigitOld(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated views as children of this view, which grab then finds
		// by id.
		inflater.inflate(R.layout.digit, this, true);
		// The index 0 passed to getString below is the first attribute of the Digit styleable.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.Digit, 0, 0);
		try {
			// read the attributes
			digitStr = ta.getString(0);

			// Letters are mapped to display codes 10 to 16
			if (digitStr != null) {
				// For example "U" sets digit to the U code, while "7" falls through to parseInt
				// and gives 7.
				if ("S".equals(digitStr)) {
					digit = S;
				}
				else if ("U".equals(digitStr)) {
					digit = U;
				}
				else if ("B".equals(digitStr)) {
					digit = B;
				}
				else if ("L".equals(digitStr)) {
					digit = L;
				}
				else if ("I".equals(digitStr)) {
					digit = I;
				}
				else if ("M".equals(digitStr)) {
					digit = M;
				}
				else if ("E".equals(digitStr)) {
					digit = E;
				}
				else {
					// Any other string must be a base-10 integer, or parseInt throws
					// NumberFormatException out of the constructor; the finally block still
					// recycles the array first.
					digit = Integer.parseInt(digitStr);
				}
			}
		} finally {
			if (ta != null) {
				// Returns the TypedArray to the system for reuse, so it must not be read after
				// this point.
				ta.recycle();
			}
		}

		// Must run before updateDisplay and before the listener fires, since both use the block
		// fields and the blocks list.
		grab();
		// Heights are set in a listener rather than here because block widths are known only after
		// a layout pass.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						for (View block : blocks) {
							TableRow.LayoutParams layout = (TableRow.LayoutParams) block
									.getLayoutParams();

							// A GONE block (the side columns of I) takes no space and is skipped.
							if (block.getVisibility() == GONE) {
								continue;
							}

							// A visible block that is not yet measured means layout is incomplete.
							// Returning keeps the listener registered, so the whole loop runs
							// again on the next global layout; blocks already resized keep their
							// new height.
							if (block.getWidth() == 0) {
								return;
							}

							// Make each block square, using the first measured width
							if (storedWidth == -1) {
								// Only the first width seen across all instances is kept. For
								// example, if the first block measures 24 px, every visible block
								// of every digit gets height 24, even if later blocks are wider.
								storedWidth = block.getWidth();
							}
							layout.height = storedWidth;
							// setLayoutParams requests a new layout, so the changed height takes
							// effect.
							block.setLayoutParams(layout);
						}
						// Reached only after every visible block has been given a height, so later
						// layouts do not keep resizing the blocks.
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		// Draws the first character; if no attribute was given, digit still has its DigitBase
		// value.
		updateDisplay();
	}

	/**
	 * Gives every block, visible or gone, the same width and height from a dimension resource in
	 * whole pixels. The params are edited in place without setLayoutParams, so the size shows on
	 * the next layout pass. If the squaring listener has not finished by then, it overwrites the
	 * height with storedWidth.
	 */
	public void setBlockSizeByID(int id) {
		int amount = getResources().getDimensionPixelSize(id);
		for (Block block : blocks) {
			block.getLayoutParams().width = amount;
			block.getLayoutParams().height = amount;
		}
	}

	/**
	 * Applies one pixel margin to all four sides of every block. Like setBlockSizeByID, it edits
	 * the params in place, so the change shows on the next layout pass; the cast requires TableRow
	 * params, as the listener does.
	 */
	public void setMarginByID(int id) {
		int amount = getResources().getDimensionPixelSize(id);
		for (Block block : blocks) {
			TableRow.LayoutParams params = (TableRow.LayoutParams) block.getLayoutParams();
			params.setMargins(amount, amount, amount, amount);
		}
	}

	/**
	 * Looks up the 15 blocks by row letter a to e (top to bottom) and column 1 to 3 (left to
	 * right), and adds them to blocks in that row-major order. It is called once, from the
	 * constructor.
	 */
	private void grab() {
		topLeft = (Block) findViewById(R.id.a1);
		topMiddle = (Block) findViewById(R.id.a2);
		topRight = (Block) findViewById(R.id.a3);

		upperLeft = (Block) findViewById(R.id.b1);
		upperMiddle = (Block) findViewById(R.id.b2);
		upperRight = (Block) findViewById(R.id.b3);

		middleLeft = (Block) findViewById(R.id.c1);
		middleMiddle = (Block) findViewById(R.id.c2);
		middleRight = (Block) findViewById(R.id.c3);

		lowerLeft = (Block) findViewById(R.id.d1);
		lowerMiddle = (Block) findViewById(R.id.d2);
		lowerRight = (Block) findViewById(R.id.d3);

		bottomLeft = (Block) findViewById(R.id.e1);
		bottomMiddle = (Block) findViewById(R.id.e2);
		bottomRight = (Block) findViewById(R.id.e3);

		blocks.add(topLeft);
		blocks.add(topMiddle);
		blocks.add(topRight);
		blocks.add(upperLeft);
		blocks.add(upperMiddle);
		blocks.add(upperRight);
		blocks.add(middleLeft);
		blocks.add(middleMiddle);
		blocks.add(middleRight);
		blocks.add(lowerLeft);
		blocks.add(lowerMiddle);
		blocks.add(lowerRight);
		blocks.add(bottomLeft);
		blocks.add(bottomMiddle);
		blocks.add(bottomRight);

	}

	/**
	 * Stores the new code and redraws at once; only 0 to 9 and the letter codes match a case in
	 * updateDisplay.
	 */
	public void setDigit(int digit) {
		this.digit = digit;
		updateDisplay();
	}

	/**
	 * Each pattern below sets all 15 blocks, so switching between those patterns leaves no blocks
	 * over from the previous one. Every block is made visible first, since only I hides any.
	 */
	public void updateDisplay() {
		for (Block block : blocks) {
			block.setVisibility(VISIBLE);
		}
		// A code with no case leaves every block visible with whatever background it already had.
		switch (digit) {
			case 0: {
				doZero();
				break;
			}
			case 1: {
				doOne();
				break;
			}
			case 2: {
				doTwo();
				break;
			}
			case 3: {
				doThree();
				break;
			}
			case 4: {
				doFour();
				break;
			}
			case 5: {
				doFive();
				break;
			}
			case 6: {
				doSix();
				break;
			}
			case 7: {
				doSeven();
				break;
			}
			case 8: {
				doEight();
				break;
			}
			case 9: {
				doNine();
				break;
			}
			case S: {
				doS();
				break;
			}
			case U: {
				doU();
				break;
			}
			case B: {
				doB();
				break;
			}
			case L: {
				doL();
				break;
			}
			case I: {
				doI();
				break;
			}
			case M: {
				doM();
				break;
			}
			case E: {
				doE();
				break;
			}
		}
	}

	/**
	 * Rows top to bottom, with # for R.color.block and . for R.color.trans: ###, #.#, #.#, #.#,
	 * ###.
	 */
	private void doZero() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.trans);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: .#., ##., .#., .#., ###.
	 */
	private void doOne() {
		topLeft.setBackgroundResource(R.color.trans);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.trans);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.block);
		upperRight.setBackgroundResource(R.color.trans);
		middleLeft.setBackgroundResource(R.color.trans);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.trans);
		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.block);
		lowerRight.setBackgroundResource(R.color.trans);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);

	}

	/**
	 * Rows: ###, ..#, ###, #.., ###.
	 */
	private void doTwo() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.trans);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.trans);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, ..#, ###, ..#, ###.
	 */
	private void doThree() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.trans);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: #.#, #.#, ###, ..#, ..#.
	 */
	private void doFour() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.trans);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.trans);
		bottomMiddle.setBackgroundResource(R.color.trans);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Five reuses the S pattern unchanged, so the two draw identically.
	 */
	private void doFive() {
		doS();
	}

	/**
	 * Rows: ###, #.., ###, #.#, ###.
	 */
	private void doSix() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.trans);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, then ..# for each of the four rows below.
	 */
	private void doSeven() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);

		upperLeft.setBackgroundResource(R.color.trans);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);

		middleLeft.setBackgroundResource(R.color.trans);
		middleMiddle.setBackgroundResource(R.color.trans);
		middleRight.setBackgroundResource(R.color.block);

		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);

		bottomLeft.setBackgroundResource(R.color.trans);
		bottomMiddle.setBackgroundResource(R.color.trans);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, #.#, ###, #.#, ###.
	 */
	private void doEight() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, #.#, ###, ..#, ..#.
	 */
	private void doNine() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.trans);
		bottomMiddle.setBackgroundResource(R.color.trans);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, #.., ###, ..#, ###; doFive draws this same pattern.
	 */
	private void doS() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.trans);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.trans);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: #.# for the top four rows, then ###.
	 */
	private void doU() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.trans);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.trans);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ##., #.#, ##., #.#, ##.
	 */
	private void doB() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.trans);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.trans);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.trans);
	}

	/**
	 * Rows: #.. for the top four rows, then ###.
	 */
	private void doL() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.trans);
		topRight.setBackgroundResource(R.color.trans);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.trans);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.trans);
		middleRight.setBackgroundResource(R.color.trans);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.trans);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: #.#, ###, #.#, #.#, #.#.
	 */
	private void doM() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.trans);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.block);
		upperRight.setBackgroundResource(R.color.block);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.trans);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.block);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.trans);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Rows: ###, #.., ###, #.., ###.
	 */
	private void doE() {
		topLeft.setBackgroundResource(R.color.block);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setBackgroundResource(R.color.block);
		upperLeft.setBackgroundResource(R.color.block);
		upperMiddle.setBackgroundResource(R.color.trans);
		upperRight.setBackgroundResource(R.color.trans);
		middleLeft.setBackgroundResource(R.color.block);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setBackgroundResource(R.color.block);
		lowerLeft.setBackgroundResource(R.color.block);
		lowerMiddle.setBackgroundResource(R.color.trans);
		lowerRight.setBackgroundResource(R.color.trans);
		bottomLeft.setBackgroundResource(R.color.block);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setBackgroundResource(R.color.block);
	}

	/**
	 * Draws only the middle column as a solid bar of five blocks. The ten side blocks are set GONE
	 * rather than coloured and keep their old backgrounds, which is why updateDisplay makes every
	 * block visible first and the layout listener skips GONE blocks.
	 */
	private void doI() {
		topLeft.setVisibility(GONE);
		topMiddle.setBackgroundResource(R.color.block);
		topRight.setVisibility(GONE);
		upperLeft.setVisibility(GONE);
		upperMiddle.setBackgroundResource(R.color.block);
		upperRight.setVisibility(GONE);
		middleLeft.setVisibility(GONE);
		middleMiddle.setBackgroundResource(R.color.block);
		middleRight.setVisibility(GONE);
		lowerLeft.setVisibility(GONE);
		lowerMiddle.setBackgroundResource(R.color.block);
		lowerRight.setVisibility(GONE);
		bottomLeft.setVisibility(GONE);
		bottomMiddle.setBackgroundResource(R.color.block);
		bottomRight.setVisibility(GONE);
	}

}
