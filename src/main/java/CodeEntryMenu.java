/*
 * Shows a scrollable list of name and score rows in a tiled panel. When it is given a new score
 * that beats an entry, it lets the user type a three-character name into that row. The editing
 * constructor shifts the lower rows down to open a slot. onActivate then runs a frame loop that
 * calls step, which turns flags set by handleKey, onPress and their release handlers into cursor
 * and character changes, until finished is set. paint draws the rows, including the edited row
 * with its cursor and bouncing arrows, only while state is 3.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CodeEntryMenu extends TiledBar {
	/**
	 * Characters a name may use; digits holds indexes into this array, and the up and down actions
	 * wrap around its ends.
	 */
	private static final char[] charset = { ' ', 'A', 'B', 'C', 'D', 'E', 'F',
			'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', '\u00d1', 'O', 'P', 'Q', 'R',
			'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', ':', '.', '+', '-', '_', '\u00a9', '@', '#',
			'*', '&' };
	/**
	 * True while a name is being typed into row editIndex; when false, up and down only scroll the
	 * list.
	 */
	private boolean editing;
	/**
	 * Written by input callbacks and polled by the onActivate loop; once it is true the loop ends
	 * and the panel animates out.
	 */
	private volatile boolean finished;
	/**
	 * Held-action flags that step applies once per frame; the release handlers clear them, so
	 * holding a key repeats the action.
	 */
	private boolean incrementing;
	private boolean decrementing;
	private boolean confirming;
	private boolean moveLeft;
	private boolean moveRight;
	/**
	 * 1 during animateIn, 3 while running (the only state that paints rows or accepts keys), 2
	 * during animateOut.
	 */
	private int state;
	private int top;
	private int contentHeight;
	private int viewHeight;
	private int rowHeight;
	private int maxScroll;
	private int scrollY;
	public String[] items;
	public int[] values;
	private String joinedItems;
	private int newValue;
	private int editIndex;
	/**
	 * One charset index per name character; digitValue mirrors digits[cursor], and cursor stays
	 * within 0..2.
	 */
	private int[] digits;
	private int cursor;
	private int blinkTimer;
	private int digitValue;
	private String editText;
	/**
	 * Bounces between -1 and 4 across frames to move the arrows, with arrowGoingUp giving the
	 * direction.
	 */
	private int arrowOffset;
	private boolean arrowGoingUp;

	public CodeEntryMenu(final String title, final String[] codes,
			final int[] highScores, final int newCode) {
		this(title, codes, highScores);
		this.editing = true;
		this.newValue = newCode;
		// The name starts as 'A' followed by two spaces (indexes 1, 0, 0).
		this.digits = new int[3];
		this.digits[0] = 1;
		this.digitValue = 1;
		this.editIndex = -1;
		// The new score takes the first row with a strictly lower score; with scores {50,40,30}
		// and a new 40, editIndex is 2, so a tie keeps the older entry above.
		for (int i = 0; i < highScores.length; ++i) {
			if (highScores[i] < this.newValue) {
				this.editIndex = i;
				break;
			}
		}
		if (this.editIndex < 0) {
			// No lower score exists, so there is nothing to edit and the list is only shown.
			this.editing = false;
		} else {
			// Shift the lower entries down to make room for the new one.
			for (int i = this.values.length - 1; i > this.editIndex; --i) {
				// Row i-1 is copied into i, so the last row falls off and editIndex keeps a
				// duplicate until commit; the arrays were stored as given, so the caller sees the
				// shift.
				this.values[i] = this.values[i - 1];
				this.items[i] = this.items[i - 1];
			}
		}
	}
	
	public final void onActivate() throws Exception {
		final ColorScheme scheme = new ColorScheme(2, 3, 7);
		this.needsRedraw = true;
		// State 1 keeps paint from drawing rows during animateIn; the loop runs at state 3,
		// pausing via Rand.sleep(100) each pass.
		this.state = 1;
		this.animateIn();
		this.state = 3;
		do {
			Rand.beginFrame();
			this.step();
			this.requestRepaint();
			Rand.sleep(100);
		} while (!this.finished);
		this.state = 2;
		this.animateOut();
		this.needsRedraw = false;
	}

	public final void setPosition(final int x, final int y) {
		super.setPosition(x, y);
		// top caches innerY after the move; paint and onPress position the rows from it.
		this.top = this.innerY;
	}

	public final void setPositionAligned(final int x, final int y, final int mode) {
		// Mode 0 treats (x,y) as the top-left corner, mode 1 as the bottom centre and mode 2 as
		// the centre; any other mode leaves the position but still refreshes top.
		switch (mode) {
		default: {
			break;
		}
		case 0: {
			super.setPosition(x, y);
			break;
		}
		case 1: {
			super.setPosition(x - this.totalWidth / 2, y - this.totalHeight);
			break;
		}
		case 2: {
			super.setPosition(x - this.totalWidth / 2, y - this.totalHeight / 2);
			break;
		}
		}
		this.top = this.innerY;
	}

	private void step() {
		if (this.editing) {
			if (this.arrowGoingUp) {
				--this.arrowOffset;
				if (this.arrowOffset < 0) {
					this.arrowGoingUp = false;
				}
			} else {
				++this.arrowOffset;
				if (this.arrowOffset > 3) {
					this.arrowGoingUp = true;
				}
			}
			this.editText = "";
			// While up is held this runs every frame, one character per pass, wrapping from the
			// last charset entry to the space.
			if (this.incrementing) {
				final int digitValue = this.digitValue + 1;
				this.digitValue = digitValue;
				if (digitValue >= charset.length) {
					this.digitValue = 0;
				}
				this.digits[this.cursor] = this.digitValue;
			}
			if (this.decrementing) {
				final int digitValue2 = this.digitValue - 1;
				this.digitValue = digitValue2;
				if (digitValue2 < 0) {
					this.digitValue = charset.length - 1;
				}
				this.digits[this.cursor] = this.digitValue;
			}
			// Confirming on the last character commits the name and score into editIndex and ends
			// editing; on an earlier character it only advances the cursor.
			if (this.confirming) {
				if (this.cursor == 2) {
					this.editing = false;
					StringBuffer sb;
					for (int i = 0; i < this.digits.length; ++i) {
						sb = new StringBuffer();
						this.editText = sb.append(this.editText)
								.append(charset[this.digits[i]]).toString();
					}
					this.values[this.editIndex] = this.newValue;
					this.items[this.editIndex] = this.editText;
				} else {
					this.moveRight = true;
				}
				this.confirming = false;
			}
			// moveRight is cleared here after one step, while moveLeft below stays set until key
			// release, so a held left key keeps moving left every frame.
			if (this.moveRight) {
				final int cursor = this.cursor + 1;
				this.cursor = cursor;
				if (cursor >= 3) {
					this.cursor = 2;
				}
				// Loading digitValue from the new position makes the next increment continue from
				// that character.
				this.digitValue = this.digits[this.cursor];
				this.digits[this.cursor] = this.digitValue;
				this.moveRight = false;
			}
			if (this.moveLeft) {
				final int cursor2 = this.cursor - 1;
				this.cursor = cursor2;
				if (cursor2 < 0) {
					this.cursor = 0;
				}
				this.digitValue = this.digits[this.cursor];
				this.digits[this.cursor] = this.digitValue;
			}
			StringBuffer sb2;
			// editText is rebuilt from digits every frame, so paint and onPress always see three
			// characters.
			for (int j = 0; j < this.digits.length; ++j) {
				sb2 = new StringBuffer();
				this.editText = sb2.append(this.editText).append(
						charset[this.digits[j]]).toString();
			}
			++this.blinkTimer;
			if (this.blinkTimer >= 100) {
				this.blinkTimer = 0;
			}
		} else {
			// Outside editing, up and down scroll by one row, and scrollY never goes below 0.
			if (this.incrementing) {
				this.scrollY -= this.rowHeight;
				if (this.scrollY < 0) {
					this.scrollY = 0;
				}
			}
			final int maxY = -this.scrollY + this.viewHeight;
			// Scrolling down happens only while viewHeight minus scrollY exceeds contentHeight.
			if (this.decrementing && maxY > this.contentHeight) {
				this.scrollY += this.rowHeight;
			}
			this.valueOffset = Math.min(this.maxScroll, this.scrollY);
		}
	}

	public final void paint(final Graphics g, final boolean fullRedraw) throws Exception {
		TextRenderer.setClipRect(0, 0, MainCanvas.width, MainCanvas.height);
		this.drawBar(g);
		if (this.state == 3) {
			TextRenderer.setFont("fnt");
			TextRenderer.setClipRect(this.innerX, this.top, this.baseWidth,
					this.contentHeight);
			int offsetY = 0;
			for (int i = 0; i < this.items.length; ++i) {
				// The edited row gets a highlight band, an underline under the cursor character in
				// a new random colour each paint, the typed name and new score, and arrows above
				// and below.
				if (this.editing && i == this.editIndex) {
					// The text's 2 px margin plus the width of the characters before the cursor;
					// onPress uses the same formula.
					final int cursorX = 2 + TextRenderer.stringWidth(this.editText
							.substring(0, this.cursor));
					g.setColor(13220940);
					g.fillRect(this.innerX, this.top - this.scrollY + offsetY
							+ 1, this.baseWidth, TextRenderer.lineHeight());
					g.setColor(Rand.nextInt(0, 16777215));
					g.fillRect(this.innerX + cursorX, this.top - this.scrollY
							+ offsetY + TextRenderer.lineHeight(),
							TextRenderer.charWidth(charset[this.digits[this.cursor]]),
							1);
					TextRenderer.drawText(g, this.innerX + 2, this.top
							- this.scrollY + offsetY, -16777196, this.editText);
					StringBuffer sb = new StringBuffer();
					TextRenderer.drawText(g, this.innerX + this.baseWidth,
							this.top - this.scrollY + offsetY, -16777192, sb.append(
									"").append(this.newValue).toString());
					g.setColor(this.incrementing ? 14540253 : 8947848);
					// The arrow's base ends one pixel above the row, shifted up by arrowOffset, so
					// it bobs with the bounce.
					ArrowDrawer.drawUpArrow(g, this.innerX + this.baseWidth / 2,
							this.top - this.scrollY + offsetY
									- TextRenderer.lineHeight() + 1
									- this.arrowOffset,
							TextRenderer.lineHeight());
					g.setColor(this.decrementing ? 14540253 : 8947848);
					ArrowDrawer.drawDownArrow(g, this.innerX + this.baseWidth / 2,
							this.top - this.scrollY + offsetY
									+ TextRenderer.lineHeight() + 2
									+ this.arrowOffset,
							TextRenderer.lineHeight());
				} else {
					TextRenderer.drawText(g, this.innerX + 2, this.top
							- this.scrollY + offsetY, -16777196, this.items[i]);
					StringBuffer sb2 = new StringBuffer();
					TextRenderer.drawText(g, this.innerX + this.baseWidth,
							this.top - this.scrollY + offsetY, -16777192, sb2
									.append("").append(this.values[i])
									.toString());
				}
				// Each row takes rowHeight plus a 1 px gap; onPress finds the edited row's y with
				// the same spacing.
				offsetY += this.rowHeight + 1;
			}
			this.drawMarkers(g);
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		}
	}

	public final void onPress(final int x, final int y) throws Exception {
		// When not editing, any tap closes the panel.
		if (this.state != 3 || !this.editing) {
			this.finished = true;
		} else {
			final int cursorX = 2 + TextRenderer.stringWidth(this.editText.substring(
					0, this.cursor));
			final int cursorY = (this.rowHeight + 1) * this.editIndex;
			// Taps left of the cursor do nothing.
			if (x > this.innerX + cursorX) {
				// Above the edited row: up arrow; below it: down arrow.
				if (y < this.top - this.scrollY + cursorY
						&& y > this.top - this.scrollY + cursorY
								- TextRenderer.lineHeight() * 2) {
					// Stays set until onRelease, so a long press above the row keeps cycling
					// characters.
					this.incrementing = true;
					return;
				}
				if (y > this.top - this.scrollY + cursorY
						+ TextRenderer.lineHeight()
						&& y < this.top - this.scrollY + cursorY
								+ TextRenderer.lineHeight() * 3) {
					this.decrementing = true;
					return;
				}
				// Any other tap right of the cursor advances, and with a full name it also
				// confirms, as the advance key does.
				this.moveRight = true;
				if (this.editText != null && this.editText.length() == 3) {
					this.confirming = true;
				}
			}
		}
	}

	public final void onRelease() throws Exception {
		this.incrementing = false;
		this.decrementing = false;
	}

	public final void handleKey(final int key) {
		if (this.state == 3) {
			switch (key) {
			// The codes come from MainCanvas.mapKeyCode: 12288, 8192, 4096 and 16384 are the up,
			// right, left and down game actions, and 5 to 8 come from raw codes ±5 to ±8.
			case Canvas.KEY_NUM2:
			case 12288:
				this.incrementing = true;
				break;
			case 8192:
			case Canvas.KEY_NUM5:
			case 5:
				this.moveRight = true;
				// Once editText is filled, which is always true after the first frame, an advance
				// also confirms; step decides between moving and committing.
				if (this.editText != null && this.editText.length() == 3) {
					this.confirming = true;
				}
				break;
			case 4096:
			case 8:
			case 7:
				this.moveLeft = true;
				break;
			case Canvas.KEY_NUM8:
			case 16384:
				this.decrementing = true;
				break;
			// Key 6 closes the panel even mid-edit, leaving row editIndex holding its pre-commit
			// duplicate.
			case 6:
				this.finished = true;
				break;
			}
			// After the name is committed, key 5 also closes the panel.
			if (!this.editing && (key == 5 || key == 6)) {
				this.finished = true;
			}
		}
	}

	/**
	 * Called on key release; it clears the flag a held key's press set, so holding a key repeats
	 * the action every frame.
	 */
	public final void onKeyRelease(final int key) {
		switch (key) {
		case Canvas.KEY_NUM2:
		case 12288: {
			this.incrementing = false;
			break;
		}
		case 8192: {
			this.moveRight = false;
			break;
		}
		case 5: {
			this.confirming = false;
			break;
		}
		case 4096:
		case 8:
		case 7: {
			this.moveLeft = false;
			break;
		}
		case Canvas.KEY_NUM8:
		case 16384: {
			this.decrementing = false;
			break;
		}
		}
	}

	/**
	 * Stores the given arrays, sizes the panel from the font and centres it on screen; a failure
	 * is printed and leaves the panel partly set up.
	 */
	public CodeEntryMenu(final String title, final String[] items, final int[] values) {
		this.arrowOffset = 0;
		this.arrowGoingUp = true;
		try {
			this.labelStyle = "fnt";
			this.label = title;
			this.values = values;
			this.items = items;
			TextRenderer.setFont("fnt");
			// One row's height is the text height of a single space.
			this.rowHeight = TextRenderer.getTextHeight(" ");
			this.joinedItems = "";
			for (int i = 0; i < items.length; ++i) {
				// A '~' is appended after each item, and the whole string is measured to give the
				// panel height.
				this.joinedItems = new StringBuffer().append(this.joinedItems).append(
						this.items[i]).append("~").toString();
			}
			this.baseHeight = TextRenderer.getTextHeight(this.joinedItems);
			this.baseWidth = MainCanvas.width - 10;
			this.contentHeight = this.baseHeight;
			this.layoutTiles();
			this.setPosition(MainCanvas.centerX - this.totalWidth / 2,
					MainCanvas.centerY - this.totalHeight / 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
