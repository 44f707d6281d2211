/*
 * A label that draws part of a bar in proportion to progress/max. It either clips its image or
 * fills or outlines a rectangle in the colour from frameIds, and can briefly flash the bar's
 * leading edge. max must be non-zero, since every size is divided by it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends UiLabel {

	private int progress = 0;

	public int max = 1;

	private byte style = 0;
	private byte blinkTicks;
	private boolean blinkOn;
	private boolean blinking;
	private int blinkWidth;
	private int blinkColor;

	public final void setProgress( int progress ) {

		// Only the upper bound is clamped here; negative values are raised to 0 at paint time.
		if ( progress > this.max ) progress = this.max;
		this.progress = progress;
	}

	public final void paintContent( Graphics g ) {

		if ( this.image == null ) return;

		if ( this.progress < 0 ) this.progress = 0;
		if ( this.progress > this.max ) this.progress = this.max;

		int rectX = 0;
		int rectY = 0;
		int rectW = 0;
		int rectH = 0;
		if ( this.style == 0 ) { // 左向右

			rectX = 0;
			rectY = 0;
			// For example, an image 100 wide with progress 30 of max 60 shows 50 pixels.
			rectW = this.image.getWidth() * this.progress / this.max;
			rectH = this.height;
		
		} else if ( this.style == 1 ) { // 右向左

			rectX = this.image.getWidth() - this.image.getWidth() * this.progress / this.max;
			rectY = 0;
			rectW = this.image.getWidth() * this.progress / this.max;
			rectH = this.height;
		
		} else if ( this.style == 2 ) { // 下向上

			rectX = 0;
			rectY = this.image.getHeight() - this.image.getHeight() * this.progress / this.max;
			rectW = this.width;
			rectH = this.image.getHeight() * this.progress / this.max;
		
		} else { // 上向下

			rectX = 0;
			rectY = 0;
			rectW = this.width;
			rectH = this.image.getHeight() * this.progress / this.max;
		}

		// 画图片效果
		g.drawRegion( this.image, rectX, rectY, rectW, rectH, this.alignment, this.x + rectX, this.y + rectY, Graphics.TOP | Graphics.LEFT );
	}

	
	public final void paintRect( Graphics g ) {

		if ( this.frameIds == null ) return;
		
		// The first three entries of frameIds are read as red, green and blue.
		g.setColor( frameIds[ 0 ], frameIds[ 1 ], frameIds[ 2 ] );

		// alignment selects a filled, rounded-filled, outlined or rounded-outlined bar; other
		// values draw no bar.
		if ( this.alignment == 0 ) {
			
			g.fillRect( this.x, this.y, this.width * this.progress / this.max, this.height );
		
		} else if ( this.alignment == 1 ) {

			g.fillRoundRect( this.x, this.y, this.width * this.progress / this.max, this.height, 5, 5 );
		
		} else if ( this.alignment == 2 ) {

			g.drawRect( this.x, this.y, this.width * this.progress / this.max, this.height );
		
		} else if ( this.alignment == 3 ) {

			g.drawRoundRect( this.x, this.y, this.width * this.progress / this.max, this.height, 5, 5 );

		}

		// A blinkWidth strip ending at the bar's edge is lit on every other paint. Starting unlit,
		// the fourth lit paint makes blinkTicks 4, which stops blinking, so a flash lasts eight
		// paints.
		if ( this.blinking ) {

			if ( this.blinkOn ) {
				
				g.setColor( blinkColor );
				g.fillRect( this.x + this.width * this.progress / this.max - this.blinkWidth, this.y, this.blinkWidth, this.height );
				blinkOn = false;
				blinkTicks++;
				
			} else blinkOn = true;

			if ( blinkTicks > 3 ) {
				blinking = false;
				blinkTicks = 0;
			}
		}
	}
}
