package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a rectangle filled with tiles from an image
 * or a shape filled with a RGB color
 */
public final class UiButton extends UiLabel {
	
	/**
	 * Red, green and blue, each as passed to Graphics.setColor.
	 */
	private int[] fillColor;
	private Image tileImage; 
	
	public int textColor; // used for text
	
	public UiButton() {
		super();
		// Set before any setSelected call, because VisualElement ignores selection changes while
		// selectable is false.
		selectable = true;
	}
	
	public final void reset() {		
		fillColor = null;
		tileImage = null;
		super.reset();
	}
	
	// states 1 and 3 cycle through the tiles in frames[1..] while frames[2] is set
	public final void tick(int ticks) {		
		// States 1 and 3 read frameIds[1] and frameIds[2], so their frame arrays need at least
		// three entries. State 5 needs children 0 and 1.
		switch(elementKind) {
		case 1:
		case 3: {
			// A value of -1 in frames[2] marks a single tile, so there is nothing to cycle
			// through.
			if(selected && frameIds[2] != -1) {						
				frameTick += ticks;												
				if(frameTick >= frameDelay) { // advance to next frame								
					// The counter goes back to 0 instead of subtracting frameDelay, so ticks past
					// the delay are dropped.
					frameTick = 0; // reset tick counter
					frameIndex++;
					// Frames wrap back to index 1 at the end of the array or at the first -1
					// entry, and index 0 is never used as a tile here.
					if(frameIndex >= frameIds.length || frameIds[frameIndex] == -1) {
						frameIndex = 1; // always keep frame 0 as safe default												
					} 										
					
					loadTile((int)frameIds[frameIndex]);												
				}
			} 
			break;
		}
		case 5: {			
			if(selected) {
				// In state 5 the selection picks which child advances: child 1 while selected,
				// child 0 otherwise.
				frameIndex = 1;
				getChild(frameIndex).tick(ticks);
			} else {
				frameIndex = 0;
				getChild(frameIndex).tick(ticks);
			}
			break;
		}
		} // end state switch
	}
	
	public final boolean load(final short[] frames) {
		if(!super.load(frames)) 
			return false;
		
		// States 1 and 3 show frames[1] as soon as new frames are set, without waiting for the
		// first tick.
		if(elementKind == 1 || elementKind == 3) {						
			// Shown without waiting for the first tick.
			loadTile((int)this.frameIds[1]);								
		}				
		return true; 
	}
	
	
	public final void setSelected(final boolean selected) {
		super.setSelected(selected);
		// A deselected button starts its animation again.
		if(!selected) restartAnimation();
	}	
	
	public final void setOffset(int i, int value) {
		frameIds[i] = (short)value;
		
		// Index 0 holds the base frame and every later index holds a tile ID.
		if(i > 0) loadTile((int)frameIds[i]);
		else setFrame(frameIds[i]);		
	}
	
	/**
	 * Sets the tile image.
	 */
	public final void loadTile(final int tileID) {
		tileImage = null; // clear current image reference
		tileImage = ImageCache.getInstance().getImage(tileID);
	}
	
	/**
	 * Apply a fill color to this element, used when drawing the shape.
	 */
	public final void setFillColor(int red, int green, int blue) {
		// The array is created once and reused on later calls.
		if(fillColor == null) fillColor = new int[3];
		
		fillColor[0] = red;
		fillColor[1] = green;
		fillColor[2] = blue;		
	}
	
	public final void paintText(Graphics graphics) {
		if(selected) {
			graphics.setColor(textColor);
			if(text != null) {				
				// While selected, the text uses textColor instead of the label's own drawing.
				graphics.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
			}	
		} else {
			super.paintText(graphics);
		}				
	}
	 				
	public final void paintContent(Graphics graphics) {
		if(selected) {
			if(tileImage != null) { 
				// fill the area with as many whole tiles as fit
				int srcHeight, srcWidth, xCount, yCount;
				
				if(alignment < 4) {				
					// Each tile is clipped to the element's size, so an image larger than the area
					// is drawn once as a partial tile.
					srcWidth = (this.width > tileImage.getWidth()) ? tileImage.getWidth() : this.width;
					srcHeight = (this.height > tileImage.getHeight()) ? tileImage.getHeight(): this.height;	
										
					// Integer division drops any leftover strip, so a 50 px area with 16 px tiles
					// gets 3 tiles and an unfilled 2 px edge.
					yCount = this.height / srcHeight; // how many tiles needed vertically
					xCount = this.width / srcWidth; // how many tiles needed horizontally
				} else {
					// transforms 4 and above turn the region by 90 degrees, so its sides swap
					srcHeight = (this.width > tileImage.getHeight()) ? tileImage.getHeight() : this.width;
					srcWidth = (this.height > tileImage.getWidth()) ? tileImage.getWidth(): this.height;	
										
					// The counts divide by the swapped sides, because each drawn tile covers
					// srcHeight horizontally and srcWidth vertically once turned.
					yCount = this.height / srcWidth; // how many tiles needed vertically
					xCount = this.width / srcHeight; // how many tiles needed horizontally					
				}
				
				// When the area is smaller than one tile in a direction, the count is 0 and
				// nothing is drawn there.
				for(int y = 0; y < yCount; y++)
					for(int x = 0; x < xCount; x++)										
						graphics.drawRegion(tileImage, 
								regionX, 
								regionY, 
								srcWidth, 
								srcHeight, 
								alignment, 
								this.x + ((alignment < 4 ? srcWidth : srcHeight) * x), 
								this.y + ((alignment < 4 ? srcHeight : srcWidth) * y), 
								Graphics.TOP | Graphics.LEFT);
			}	
		} else {
			super.paintContent(graphics);
		}						
	}
	
	public final void paintRect(Graphics graphics) {
		if(selected) {
			if(fillColor != null) { // draw the shape in the fill color
				graphics.setColor(fillColor[0], fillColor[1], fillColor[2]); 
				
				// 0: filled, 1: filled rounded, 2: outline, 3: rounded outline
				if(alignment == 0) 
					graphics.fillRect(x, y, width, height);
								
				else if(alignment == 1) 
					graphics.fillRoundRect(x, y, width, height, 5, 5);
				
				else if(alignment == 2) 
					graphics.drawRect(x, y, width, height);
				
				else if(alignment == 3) 
					graphics.drawRoundRect(x, y, width, height, 5, 5);								
			}
		} else {
			super.paintRect(graphics);
		}				 
	}
}
