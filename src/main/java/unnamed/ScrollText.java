/*
 * Wraps a label's text to its width, reading inline break and colour markup, and either draws the
 * rows directly or renders them once into a transparent offscreen image that scrolls. setText
 * calls layoutText, which recursively fills the parallel arrays lines (one string per drawn
 * segment) and segmentStyles ({colour, x, y} per segment) and returns the row count. When there
 * are more rows than fit and the mode is MODE_CYCLE, or the mode is MODE_ONCE, which any colour
 * run forces, setText builds textImage; otherwise paintText draws each row itself. tick moves
 * scrollOffset after an initial pause.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScrollText extends UiLabel {
	/**
	 * Pixels between rows, included in every row height.
	 */
	private short lineGap = 1;
	private int[][] segmentStyles;
	private String[] lines;
	/**
	 * Rows produced by the last layout, or -1 when a colour run had no closing %c.
	 */
	public short lineCount;
	private short scrollLine;
	/**
	 * Image row at the top of the visible window when textImage exists; otherwise the screen y of
	 * the first row, which setText and restartAnimation set to y.
	 */
	private int scrollOffset;
	private Image textImage;
	private boolean scrollStarted;
	/**
	 * A segment beginning with one of these marks gives its first character to the previous
	 * segment, so no wrapped row starts with it.
	 */
	private static final String[] punctuation = new String[] { ",", ".", "?", "!", ":", ";", "\u2019", "\u201d", "," };

	/**
	 * Starts static, so tick does nothing until the mode changes; once scrolling, it moves 2 image
	 * rows per frameDelay of 100.
	 */
	public ScrollText() {
		scrollStep = 2;						//スクロール量
		frameDelay = 100;					//スクロール間隔
		scrollStarted = false;
		playMode = MODE_STATIC;
	}

	public final void restartAnimation() {
		frameTick = 0;
		scrollStarted = false;
		// Same test as setText, so the offset matches the path setText chose: 0 for an image, y
		// for direct drawing.
		if ((lineCount > getVisibleLineCount() && playMode == MODE_CYCLE) || (playMode == MODE_ONCE))
			scrollOffset = 0;
		else
			scrollOffset = y;
	}

	public final void tick(int tickSpan) {
		if (playMode == MODE_STATIC) return;

		frameTick += tickSpan;
		// Nothing scrolls until frameTick passes 2000 after a restart or new text; that first
		// pause then resets the counter.
		if (!scrollStarted && frameTick > 2000) { //最初の間
			scrollStarted = true;
			frameTick = 0;
			return;
		}

		if (scrollStarted && frameTick >= frameDelay && textImage != null) {
			frameTick = 0;
			// Once frameDelay is reached, the offset moves by scrollStep only if the image is
			// taller than the label; with image height 52 and step 2 it runs 0, 2, …, 50, then 52
			// wraps to 0.
			if (textImage.getHeight() > height) scrollOffset += scrollStep;
			if (scrollOffset >= textImage.getHeight())	scrollOffset = 0;
		}
	}

	public final void reset() {
		lines = null;
		lineCount = 0;
		super.reset();
	}

	public final void setText(String text) {
		scrollStarted = false;
		// scrollStarted is cleared even when the text is unchanged and nothing else is redone.
		if (text.equals(this.text)) return;

		super.setText(text);

		textImage = null;
		this.scrollLine = 0;
		this.segmentStyles = new int[10][3];
		this.lines = new String[10];
		this.lineCount = layoutText(text, 0, 0, 0, 0);

		// 0 means no row was produced and -1 that a colour run had no closing %c; in both cases
		// textImage stays null.
		if (lineCount == 0 || lineCount == -1) return;

		//テキストが複数行、且つリピートの場合はスクロールが発動
		if ( (lineCount > getVisibleLineCount() && playMode == MODE_CYCLE) || (playMode == MODE_ONCE) ) {

			scrollOffset = 0;

			// The extra comma width leaves room for a punctuation mark that layoutText appends
			// after a row was already fitted; with font height 12, lineGap 1 and 4 rows the image
			// is 52 pixels tall.
			int imageWidth = width + getFont().charWidth(',');
			int imageHeight = (getFont().getHeight() + lineGap) * lineCount;

			textImage = Image.createImage(imageWidth, imageHeight);

			Graphics imageGraphics = textImage.getGraphics();

			imageGraphics.setFont(getFont());
			imageGraphics.setColor(0x000000);
			// Black fill that is later made transparent, so text asked in pure 0x000000 is
			// drawn in 0x010101.
			imageGraphics.fillRect(0, 0, imageWidth, imageHeight);

			for (int i = 0; i < lines.length && lines[i] != null; i++) {
				imageGraphics.setColor(segmentStyles[i][0] == 0 ? 0x010101 : segmentStyles[i][0]);
 				imageGraphics.drawString(lines[i], segmentStyles[i][1], segmentStyles[i][2], Graphics.LEFT | Graphics.TOP);
			}

			// 黒の背景を透明にする
			int[] rgbData = new int[imageWidth + imageHeight * imageWidth];
			textImage.getRGB(rgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			// Pixels still pure opaque black are background; setting them to 0 makes them fully
			// transparent in the ARGB image created next with alpha processing on.
			for (int i = 0; i < rgbData.length; i++){
				if (rgbData[i] == 0xFF000000){
					rgbData[i] &= 0;
				}
			}
			textImage = null;
			textImage = Image.createRGBImage(rgbData,imageWidth,imageHeight,true);
		} else {
			scrollOffset = y;
			// Text that fits is drawn line by line. A cycling label keeps its mode, so a later,
			// longer text scrolls.
			if (playMode != MODE_CYCLE) this.playMode = MODE_STATIC;
		}
	}

	public final int getVisibleLineCount() {
		// Example: height 40, font height 12 and lineGap 1 give 40 / 13 = 3 rows.
		return height / (getFont().getHeight() + lineGap);
	}

	public final void paintText(Graphics imageGraphics) {
		if (playMode == MODE_STATIC || textImage == null) {

			// && binds tighter than ||, so alignment 0 takes this path whatever the text, while
			// other alignments need at least two rows.
			if (text != null && lines != null && lineCount >= 2 || alignment == 0) {
				int lineYPos1;

				for (short i = scrollLine; i < lineCount; i++) {
					lineYPos1 = (i - scrollLine) * (getFont().getHeight() + lineGap);

					// Here scrollOffset equals y, so the test is row top + font height + gap >
					// height; with the numbers above, rows at 0, 13 and 26 are drawn and the row
					// at 39 stops the loop.
					if (scrollOffset + lineYPos1 + getFont().getHeight() + lineGap - this.y > this.height) break;

					imageGraphics.setColor(color);
					if (lines[i] != null)  {
						imageGraphics.drawString(lines[i], this.x, scrollOffset + lineYPos1, Graphics.LEFT | Graphics.TOP);
					}
				}
			} else if (text != null && lines != null && lines[0] != null && alignment == 1) {
				imageGraphics.setColor(color);
				// A single row with alignment 1 is centred on the screen, not the label, at y =
				// scrollOffset.
				imageGraphics.drawString(lines[0], getScreenWidth() >> 1, scrollOffset, Graphics.HCENTER | Graphics.TOP);
			}
		} else if (textImage != null) {
			// Near the bottom only the remaining image rows are copied: image height 52, label
			// height 40 and offset 20 give 60 > 52, so 32 rows are drawn.
			if (scrollOffset + this.height > textImage.getHeight()) {
				imageGraphics.drawRegion(textImage, 0, scrollOffset, width, textImage.getHeight() - scrollOffset, Sprite.TRANS_NONE, x, this.y, Graphics.LEFT | Graphics.TOP);
			} else {
				imageGraphics.drawRegion(textImage, 0, scrollOffset, width, height, Sprite.TRANS_NONE, x, this.y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	/**
	 * 記号で文章が始まるかどうか
	 * @return 始まる場合はtrue
	 */
	private boolean startsWithPunctuation(String text) {
		for (int i = 0; i < punctuation.length; i++) {
			if (text.startsWith(punctuation[i])) return true;
		}
		return false;
	}

	/**
	 * Lays out text from segment index, with lineCount rows counted so far, at position
	 * initXOffset, initYOffset, and returns the updated row count or -1. Each call fills one
	 * segment, or several for a wrapped colour run, then recurses on the rest, so a -1 from any
	 * depth reaches setText unchanged.
	 */
	private short layoutText(String text, int index, int lineCount, int initXOffset, int initYOffset) {
		if (text.length() == 0) {
			lineCount++;
			return (short)lineCount;
		}

		if (index != 0 && startsWithPunctuation(text)) {
			this.lines[index - 1] = new StringBuffer().append(this.lines[index - 1]).append(text.substring(0, 1)).toString();
			text = text.substring(1, text.length());
		}

		int charIndex = measureText(text);

		if (index >= this.lines.length) {
			String[] tmp1 = new String[this.lines.length + 10];
			System.arraycopy(this.lines, 0, tmp1, 0, this.lines.length);
			this.lines = null;
			this.lines = tmp1;

			int[][] tmp2 = new int[segmentStyles.length + 10][3];
			System.arraycopy(segmentStyles, 0, tmp2, 0, segmentStyles.length);
			segmentStyles = null;
			segmentStyles = tmp2;
		}

		// The measured value is compared with the pixel width left on the row; fitCharCount then
		// gives how many characters fit there.
		if (charIndex > width - initXOffset) {
			charIndex = fitCharCount(text, (short)(width - initXOffset));
			String subString;
			// A fitted prefix ending in a backslash is a forced break: the backslash is dropped
			// and the rest starts a new row at x 0.
			if ((subString = text.substring(0, charIndex)).endsWith("\\")) {
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex - 1);
 				lineCount = layoutText(text.substring(charIndex), index + 1, lineCount + 1, 0, initYOffset + getFont().getHeight() + lineGap);
			} else if (subString.endsWith("%c")) {
				// Colour run: the prefix before %c becomes its own segment, and the run starts a
				// new segment on the same row at x widthOfStr, unless the prefix was empty, in
				// which case index is reused.
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex - 2);

				int widthOfStr = initXOffset + getFont().stringWidth(this.lines[index]);
				if (this.lines[index].length() > 0) index = nextLine(index);

				try {
					// Six hex digits after %c give the colour; if they do not parse, a one-letter
					// code is used instead, and an unlisted letter leaves the colour slot as it
					// was.
					int color = Integer.parseInt(text.substring(charIndex, charIndex + 6), 16);

 					this.segmentStyles[index][0] = color;
					this.segmentStyles[index][1] = widthOfStr;
					this.segmentStyles[index][2] = initYOffset;
					charIndex += 6;
				} catch (Exception e) {
					switch (text.substring(charIndex, charIndex + 1).charAt(0)) {

						case 'd':
							this.segmentStyles[index][0] = 0x000000;
 							break;
						case 'w':
 							this.segmentStyles[index][0] = 0xfefefe;
							break;
						case 'r':
							this.segmentStyles[index][0] = 0xff0000;
							break;
						case 'b':
							this.segmentStyles[index][0] = 0x0000ff;
							break;
						case 'g':
							this.segmentStyles[index][0] = 0x00ff00;
 							break;
						case 'p':
 							this.segmentStyles[index][0] = 0x8000ff;
 							break;
						case 'y':
 							this.segmentStyles[index][0] = 0xffff00;
							break;
						case 'c':
							this.segmentStyles[index][0] = 0x00ffff;
							break;
					}

					this.segmentStyles[index][1] = widthOfStr;
					this.segmentStyles[index][2] = initYOffset;
					charIndex++;
				}

				int next;
				if ((next = text.indexOf("%c", charIndex)) == -1) {
					return -1;
				}

				// Any colour run switches to MODE_ONCE, so setText always draws such text into
				// textImage.
				this.playMode = MODE_ONCE;

				String sub2String = text.substring(charIndex, next);
				short widthLeft;

				if (index == 0) {
					widthLeft = width;
				} else {
					widthLeft = (short)(width - widthOfStr);
				}

				if (getFont().stringWidth(sub2String) > widthLeft) {

					// A run too wide for the space left is cut into pieces; each new row starts at
					// x 0 one row lower, inherits the previous segment's colour and is counted
					// here, not by the recursion.
					while (getFont().stringWidth(sub2String) > widthLeft) {
						int nextCharIndex;
						nextCharIndex = fitCharCount(sub2String, widthLeft);
						this.lines[index] = sub2String.substring(0, nextCharIndex);
						sub2String = sub2String.substring(nextCharIndex);
						widthLeft = width;

						index = nextLine(index);

						lineCount++;
						initYOffset += getFont().getHeight() + lineGap;
						this.segmentStyles[index][0] = this.segmentStyles[index - 1][0];
						this.segmentStyles[index][1] = 0;
						this.segmentStyles[index][2] = initYOffset;
					}

					this.lines[index] = sub2String;
					// The text after the closing %c continues on the same row, right after the
					// last piece, which began at x 0.
					lineCount = layoutText(text.substring(next + 2), index + 1, lineCount, getFont().stringWidth(this.lines[index]), initYOffset);
				} else {
					this.lines[index] = sub2String;
					// Example: with fitted prefix "Go %c" and text continuing "ff0000Hi%c…", "Go "
					// is one segment in the label colour, "Hi" the next in 0xff0000 at x =
					// width("Go "), and the rest continues at x = width("Go ") + width("Hi").
					lineCount = layoutText(text.substring(next + 2), index + 1, lineCount, widthOfStr + getFont().stringWidth(this.lines[index]), initYOffset);
				}
			} else {
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex);
				// A plain segment that overflowed ends its row here and counts it; the rest starts
				// a new row at x 0.
				lineCount = layoutText(text.substring(charIndex), index + 1, lineCount + 1, 0, initYOffset + getFont().getHeight() + lineGap);
			}
 		} else if (charIndex > 0) {

			charIndex = fitCharCount(text, (short)(width - initXOffset));
			String subString;
			if ((subString = text.substring(0, charIndex)).endsWith("\\")) {
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex - 1);
 				lineCount = layoutText(text.substring(charIndex), index + 1, lineCount + 1, 0, initYOffset + getFont().getHeight() + lineGap);
			} else if (subString.endsWith("%c")) {
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex - 2);

				int widthOfStr = initXOffset + getFont().stringWidth(this.lines[index]);
				if (this.lines[index].length() > 0) index = nextLine(index);

				try {
					int color = Integer.parseInt(text.substring(charIndex, charIndex + 6), 16);

 					this.segmentStyles[index][0] = color;
					this.segmentStyles[index][1] = widthOfStr;
					this.segmentStyles[index][2] = initYOffset;
					charIndex += 6;
				} catch (Exception e) {
					switch (text.substring(charIndex, charIndex + 1).charAt(0)) {

						case 'd':
							this.segmentStyles[index][0] = 0x000000;
 							break;
						case 'w':
 							this.segmentStyles[index][0] = 0xfefefe;
							break;
						case 'r':
							this.segmentStyles[index][0] = 0xff0000;
							break;
						case 'b':
							this.segmentStyles[index][0] = 0x0000ff;
							break;
						case 'g':
							this.segmentStyles[index][0] = 0x00ff00;
 							break;
						case 'p':
 							this.segmentStyles[index][0] = 0x8000ff;
 							break;
						case 'y':
 							this.segmentStyles[index][0] = 0xffff00;
							break;
						case 'c':
							this.segmentStyles[index][0] = 0x00ffff;
							break;
					}

					this.segmentStyles[index][1] = widthOfStr;
					this.segmentStyles[index][2] = initYOffset;
					charIndex++;
				}

				int next;
				if ((next = text.indexOf("%c", charIndex)) == -1) {
					return -1;
				}

				this.playMode = MODE_ONCE;

				String sub2String = text.substring(charIndex, next);
				short widthLeft;

				if (index == 0) {
					widthLeft = width;
				} else {
					widthLeft = (short)(width - widthOfStr);
				}

				if (getFont().stringWidth(sub2String) > widthLeft) {

					while (getFont().stringWidth(sub2String) > widthLeft) {
						int nextCharIndex;
						nextCharIndex = fitCharCount(sub2String, widthLeft);
						this.lines[index] = sub2String.substring(0, nextCharIndex);
						sub2String = sub2String.substring(nextCharIndex);
						widthLeft = width;

						index = nextLine(index);

						lineCount++;
						initYOffset += getFont().getHeight() + lineGap;
						this.segmentStyles[index][0] = this.segmentStyles[index - 1][0];
						this.segmentStyles[index][1] = 0;
						this.segmentStyles[index][2] = initYOffset;
					}

					this.lines[index] = sub2String;
					lineCount = layoutText(text.substring(next + 2), index + 1, lineCount, getFont().stringWidth(this.lines[index]), initYOffset);
				} else {
					this.lines[index] = sub2String;
					lineCount = layoutText(text.substring(next + 2), index + 1, lineCount, widthOfStr + getFont().stringWidth(this.lines[index]), initYOffset);
				}
			} else {
				this.segmentStyles[index][0] = this.color;
				this.segmentStyles[index][1] = initXOffset;
				this.segmentStyles[index][2] = initYOffset;
				this.lines[index] = subString.substring(0, charIndex);
				// Unlike the overflow branch, the row is not counted here; when the remainder is
				// empty the base case counts it, so "Hello" that fits yields one row.
				lineCount = layoutText(text.substring(charIndex), index + 1, lineCount, 0, initYOffset + getFont().getHeight() + lineGap);
			}
		}

		return (short)lineCount;
	}

	/* 次の行へ進み、必要なら配列を拡張 */
	private int nextLine(int index) {
		// Used within one call when a colour run needs another segment; grows both arrays by ten
		// so they keep the same length.
		index++;
		if (index >= lines.length) {
			String[] tmp1 = new String[lines.length + 10];
			System.arraycopy(lines, 0, tmp1, 0, lines.length);
			lines = null;
			lines = tmp1;

			int[][] tmp2 = new int[segmentStyles.length + 10][3];
			System.arraycopy(segmentStyles, 0, tmp2, 0, segmentStyles.length);
			segmentStyles = null;
			segmentStyles = tmp2;
		}
		return index;
	}

}
