package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single UI element inside a {@link Sprite}: a text label, an image, a rectangle,
 * a combination of these, or a container of child {@link Sprite}s.
 *
 * <p>Elements are configured from a raw data row via {@link #load(short[])}. Each element
 * has its own position, size, colour, alignment and an optional frame animation.</p>
 *
 * <p>Element kinds ({@code elementKind}):</p>
 * <ul>
 *   <li>0 — text</li>
 *   <li>1 — image (animated through {@code frameIds})</li>
 *   <li>2 — rectangle</li>
 *   <li>3 — image and text</li>
 *   <li>4 — rectangle and text</li>
 *   <li>5 — container showing one of up to three child {@link Sprite}s</li>
 * </ul>
 *
 * <p>Layout flags: horizontal LEFT=4, CENTER=1, RIGHT=8; vertical TOP=16, CENTER=2, BOTTOM=32.
 * The position is computed relative to the parent plus {@code offsetX}/{@code offsetY}.</p>
 */
public class UiLabel extends VisualElement {
    // ─── Animation mode ─────────────────────────────────────────────────────
    //   0 = static
    //   1 = cycle through the frames
    //   2 = hold on the last frame
    //   3 = once
    public static byte MODE_STATIC = 0;
    public static byte MODE_CYCLE = 1;
    public static byte MODE_HOLD = 2;
    public static byte MODE_ONCE = 3;

    /** Current frame position in the animation sequence; for containers the index of the child shown. */
    public byte frameIndex;

    /** Time accumulated since the last frame advance. */
    public int frameTick;

    /** Time per frame; set to 300 by {@link #load(short[])}. */
    public int frameDelay;

    /** Animation mode (see the {@code MODE_*} constants). */
    public byte playMode;

    public byte scrollStep;

    /** When 0, animations advance; when non-zero, the current frame is locked. */
    private byte frozen;

    /** Image ids of the animation frames, or the RGB components of a rectangle. */
    public short[] frameIds;

    /** Source sub-region X offset for image drawing. */
    public short regionX;

    /** Source sub-region Y offset for image drawing. */
    public short regionY;

    // ─── Layout & positioning ────────────────────────────────────────────────
    /** Bitmask of one horizontal and one vertical layout flag. */
    private int layoutFlags;

    /** Pixel offset from the computed anchor position, X axis. */
    private short offsetX;

    /** Pixel offset from the computed anchor position, Y axis. */
    private short offsetY;

    /** Text draw position X (absolute, with TOP|LEFT anchor). */
    public short textX;

    /** Text draw position Y (absolute, with TOP|LEFT anchor). */
    public short textY;

    // ─── Appearance ──────────────────────────────────────────────────────────
    /** Text colour passed to {@link Graphics#setColor(int)}. */
    public int color;

    /** Display string. */
    public String text;

    /** Image drawn by {@link #paintContent(Graphics)}. */
    public Image image;

    /** Element rendering kind, 0..5 (see class doc). */
    public byte elementKind;

    /**
     * Text alignment (0=left, 1=center, otherwise right for text elements),
     * rectangle style (0=fill, 1=round fill, 2=outline, 3=round outline)
     * and image transform for {@link Graphics#drawRegion}.
     */
    public byte alignment;

    // ─── Content buffers ────────────────────────────────────────────────────
    // children[] holds the child Sprites of a container element (kind 5).
    // charText holds the string drawn glyph by glyph when contentMode is 1.
    private Sprite[] children;
    private String charText;
    private byte contentMode;

    // ═══════════════════════════════════════════════════════════════════════════
    // PAINT — dispatches to the rendering methods based on elementKind.
    //   paintText()    → kinds 0, 3, 4
    //   paintContent() → kinds 1, 3
    //   paintRect()    → kinds 2, 4
    //   paintChild()   → kind 5
    // ═══════════════════════════════════════════════════════════════════════════

    public final void paint(Graphics g) {
        // Hidden elements draw nothing. load and setPosition are the places here that show an
        // element.
        if (!visible) return;
        switch (elementKind) {
            default -> {
                return;
            }
            case 0 -> {
                paintText(g);
                return;
            }
            case 1 -> {
                paintContent(g);
                return;
            }
            case 2 -> {
                paintRect(g);
                return;
            }
            case 3 -> {
                paintContent(g);
                paintText(g);
                return;
            }
            case 4 -> {
                paintRect(g);
                paintText(g);
                return;
            }
            case 5 -> {
                paintChild(g);
                return;
            }

        }
    }

    /**
     * Advances the frame animation of image elements (kinds 1 and 3) and of
     * container elements (kind 5) once {@code frameDelay} has elapsed.
     *
     * @param delta elapsed time since last tick
     */
    public void tick(int delta) {
    	if (!visible)return;
        switch (elementKind) {
            default -> {
                return;
            }
            case 0 -> {
                return;
            }
            case 1, 3 ->
            {
                // A -1 in the second slot means a single frame, so nothing animates. A non-zero
                // frozen value also keeps the current frame.
                if(frozen!=0||frameIds[1] == -1) break;
                frameTick += delta;
                if (frameTick < frameDelay) break;
                frameTick = 0;
                frameIndex++;
                // Running past the array or reaching a -1 slot ends the sequence. MODE_HOLD steps
                // back onto the last real frame and stays there on every later tick; every other
                // mode wraps to 0. With frames {10, 11, -1} the index goes 0, 1, then 1 again
                // under MODE_HOLD, or 0 otherwise.
                if (frameIndex >= frameIds.length || frameIds[frameIndex] == -1) {
                    if (playMode == MODE_HOLD) frameIndex--;
                    else frameIndex = 0;
                }
                // setFrame also resets contentMode to 0, so an animating element leaves glyph mode
                // on its next frame change.
                setFrame(frameIds[frameIndex]);
                return;}
            case 4 -> {return;}
            case 5 ->
            {
                // A container cycles only when it has at least a second child; with one child it
                // always shows child 0.
                if(frozen==0&&children[1]!=null)
                {
                frameTick+=delta;
                if (frameTick < frameDelay) break;
                frameTick=0;
                frameIndex++;
                if((frameIndex >= children.length)||(children[frameIndex]==null)) {
                   if (playMode == MODE_HOLD) frameIndex--;
                    else frameIndex = 0;
                }
                break;}}
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RESET / LOAD / RESTART — data lifecycle methods
    //
    // reset()     → drops the text, image and frameIds references.
    // load()      → configures the element from a data row; returns false
    //               if the element kind is unknown.
    // restartAnimation() → clears frameTick and frameIndex.
    // ═══════════════════════════════════════════════════════════════════════════

    public void reset() {
        text = null;
        image = null;
        frameIds = null;
    }

    /**
     * Enables the element, sets the frame delay to 300, then does kind-specific setup.
     *
     * frozen=data[1], elementKind=data[2], layoutFlags = horizontalFlag(data[3]) | verticalFlag(data[4]),
     * offsetX=data[5], offsetY=data[6], width=data[7], height=data[8], alignment=data[9].
     *
     * Kind-specific setup:
     *   0 → text from data[10]
     *   1 → frames from data[11..13]
     *   2 → rectangle colour from data[11..13]
     *   3 → frames from data[11..13] and text from data[10]
     *   4 → rectangle colour from data[11..13] and text from data[10]
     *   5 → child Sprites named by data[11..13]
     *
     * @param data raw data row
     * @return true if the element kind was recognized and loaded; false otherwise
     */
    public boolean load(short[] data) {
        visible = true;
        // Every load restarts with a 300 delay. Callers change frameDelay afterwards if they need
        // another rate.
        frameDelay = 300;
        frozen = (byte) data[1];
        elementKind = (byte) data[2];

        layoutFlags = horizontalFlag(data[3]) | verticalFlag(data[4]);
        offsetX = data[5];
        offsetY = data[6];

        // setWidth and setHeight place the element from layoutFlags, the offsets and parent, so
        // those must be set first and parent must already be non-null. Setting them after this
        // point would leave x and y at stale values.
        setWidth(data[7]);
        setHeight(data[8]);
        setAlignment(data[9]);

        // Always three slots, used either as frame ids or as red, green and blue.
        frameIds = new short[3];
        switch (elementKind) {
            // setText reads x, y, width, height, elementKind and alignment, so it must run after
            // all of them are set above. If the element is later resized or moved through setWidth
            // or setHeight, textX and textY are not recomputed.
            case 0 -> setText(getString(data[10]));    // kind 0 → text
            case 1 -> {                                                                     // kind 1 → image
                frameIds[0] = data[11];
                frameIds[1] = data[12];
                frameIds[2] = data[13];
                frameIndex = 0;
                // For kind 1, a failure resolving the first frame only prints the label, and
                // loading still succeeds.
                try {
                    setFrame(frameIds[frameIndex]);
                } catch (Exception e) {
                    System.out.println(" " + label);
                }
            }
            case 2 -> {                                                            // kind 2 → rectangle with RGB colour
                setColor(data[11], data[12], data[13]);
            }
            case 3 -> {                                                            // kind 3 → image and text
                frameIds[0] = data[11];
                frameIds[1] = data[12];
                frameIds[2] = data[13];
                frameIndex = 0;
                setFrame(frameIds[frameIndex]);
                setText(getString(data[10]));
            }
            case 4 -> {                                                            // kind 4 → rectangle and text
                setColor(data[11], data[12], data[13]);
                setText(getString(data[10]));
            }
            case 5 -> {                                                         // kind 5 → up to 3 child Sprites
                children = new Sprite[3];
                for (int i = 0; i < children.length; i++) {
                    // -1 marks an empty child slot, which stays null and is skipped when painting
                    // and moving.
                    if (data[11 + i] == -1) continue;
                    String imageKey = "g" + data[11 + i];
                    // Reuse a cached sprite when alignment is 0
                    if (this.alignment == 0) {
                        children[i] = ImageCache.getInstance().getSprite(imageKey);
                    }
                    if (children[i] == null) { // Not cached — load from the 2d resource
                        children[i] = new Sprite();
                        DataLoader dl = DataLoader.getInstance();
                        if (dl.loadResource(dataPaths[5] + imageKey, "2d")) {
                            short[][] table = dl.table2d;
                            // The child takes this element as parent before loading, so its origin
                            // and layout use this element's position, width and height.
                            children[i].parent = this;
                            // Sprite.load leaves the sprite hidden, so a child is shown only
                            // if its table loaded successfully.
                            if (children[i].load(table, this.width, this.height)) {
                                children[i].visible = true;
                            }
                            // The loader is a shared instance, so its table is consumed by load
                            // before reset clears it for the next request.
                            dl.reset();
                        }
                        if (this.alignment == 0) {
                            ImageCache.getInstance().register(imageKey, children[i]);  // Cache for future reuse
                        }
                    }
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Restarts the animation by resetting frameTick and frameIndex to 0.
     */
    public void restartAnimation() {
        frameTick = 0;
        frameIndex = 0;
    }

    // ─── State setters and getter ────────────────────────────────────────────

    /** Returns the child Sprite at {@code index} from the children array. */
    public final Sprite getChild(int index) {
        return this.children[index];
    }

    /** Sets the alignment used for text, rectangle style and image transform. */
    public final void setAlignment(short alignment) {
        this.alignment = (byte) alignment;
    }

    /**
     * Sets the display text and computes its draw position:
     *   - textY centers the font height inside the element
     *   - textX: for text elements (kind 0) with alignment other than 1, alignment 0 places
     *            the text at x and any other alignment right-aligns it; everything else
     *            centers the text between x and x+width
     *
     * @param text the string to display
     */
    public void setText(String text) {
        this.text = text;
        // Centers the font inside the element. For example, height 20 with font height 12 gives y
        // + 4.
        this.textY = (short) (y + ((height - getFont().getHeight()) >> 1));
        if ((elementKind == 0) && (alignment != 1)) {
            if (alignment == 0) {
                this.textX = x;
            } else {
                // Right alignment — text ends at x + width
                this.textX = (short) (this.x + width - getFont().stringWidth(this.text));
            }

        } else {
            // Centers the text in the element. For example, width 100 with string width 40 gives x
            // + 30.
            this.textX = (short) (this.x + ((this.width - getFont().stringWidth(this.text)) >> 1));

        }
    }

    /**
     * Restarts the animation if the text is unchanged; otherwise sets the play mode
     * to MODE_CYCLE and sets the new text.
     *
     * @param text the new string to display
     */
    public final void updateText(String text) {
        // The argument must be non-null. Setting the same text again only restarts the animation
        // and leaves playMode unchanged.
        if (text.equals(this.text)) {
            restartAnimation();
            return;
        }
        playMode = MODE_CYCLE;
        setText(text);
    }

    /**
     * Resolves an image id to an Image via {@link ImageCache}. Sets contentMode=0.
     *
     * @param imageFrame the image id
     */
    public final void setFrame(int imageFrame) {
        // Switching to an image id always leaves glyph mode.
        this.contentMode = 0;
        this.image = null;
        this.image = ImageCache.getInstance().getImage(imageFrame);
    }

    /**
     * Sets the frame id at {@code imgIndex} in the frameIds table, then re-resolves the current frame.
     *
     * @param imgIndex which slot to set (0..frameIds.length-1)
     * @param imgFrame the image id for the slot
     */
    public void setOffset(int imgIndex, int imgFrame) {
        this.frameIds[imgIndex] = (short) imgFrame;
        // Re-resolving the current frame makes a change to the slot currently shown visible at
        // once. frameIds must already exist from load.
        setFrame(frameIds[this.frameIndex]);
    }

    /**
     * Sets the element's image directly to {@code img}. Sets contentMode=0.
     *
     * @param img the image to display
     */
    public final void setImage(Image img) {
        this.contentMode = 0;
        this.image = null;
        this.image = img;
    }

    /**
     * Sets a glyph-strip image drawn by {@code paintContent}. Resolves the image via
     * {@link ImageCache}, sets contentMode=1, stores the string to draw and sets
     * {@code width} and {@code height} to the glyph cell size.
     *
     * @param imageFrame the image id
     * @param chars      the character string to render
     * @param cellWidth  glyph cell width in pixels
     * @param cellHeight glyph cell height in pixels
     */
    public final void setLabel(int imageFrame, String chars, int cellWidth, int cellHeight) {
        this.contentMode = 1;
        this.image = null;
        this.image = ImageCache.getInstance().getImage(imageFrame);
        this.charText = chars;
        // setWidth and setHeight also re-run layout, so with the right flag the last glyph's right
        // edge lands on parent.x + parent.width + offsetX.
        setWidth((short) cellWidth);
        setHeight((short) cellHeight);
    }

    /**
     * Stores the red, green and blue components used by {@link #paintRect(Graphics)} in {@code frameIds}.
     *
     * @param r red component
     * @param g green component
     * @param b blue component
     */
    public final void setColor(short r, short g, short b) {
        // Rectangle colours share frameIds with animation frames. tick ignores kinds 2 and 4, so
        // the components are never read as frame ids.
        frameIds[0] = r;
        frameIds[1] = g;
        frameIds[2] = b;
    }

    /**
     * Sets the source sub-region offset used when drawing the image, and enables the element
     * ({@code visible=true}).
     *
     * @param srcX source X offset in the image
     * @param srcY source Y offset in the image
     */
    public final void setPosition(int srcX, int srcY) {
        this.regionX = (short) srcX;
        this.regionY = (short) srcY;
        // Setting a region also makes the element visible and animated.
        visible = true;
    }

    /**
     * Sets the width and recomputes X position based on parent layout flags.
     * Layout modes (mutually exclusive, checked in order):
     *   - flag &4 (left) → x = parent.x + offsetX
     *   - flag &1 (center) → x = parent.x + (parent.w - self.w)/2 + offsetX
     *   - flag &8 (right) → x = parent.x + parent.w - self.w + offsetX
     */
    public final void setWidth(short newWidth) {
        super.setWidth(newWidth);
        // Flags are tested left, center, right in that order. With no horizontal flag set, x keeps
        // its previous value.
        if ((layoutFlags & 4) != 0) {
            this.x = (short) (parent.x + this.offsetX);
        } else if ((layoutFlags & 1) != 0) {
            // Subtraction binds tighter than >>, so this is (parent.width - width) / 2. For
            // example, parent x 10, parent width 100, width 40 and offsetX 5 give x = 45.
            this.x = (short) (parent.x + (parent.width - this.width >> 1) + this.offsetX);
        } else if ((layoutFlags & 8) != 0) {
            this.x = (short) (parent.x + parent.width - this.width + this.offsetX);
        }
    }

    /**
     * Sets the height and recomputes Y position based on parent layout flags.
     * Layout modes (mutually exclusive, checked in order):
     *   - flag &0x10 (top)    → y = parent.y + offsetY
     *   - flag &2   (center)  → y = parent.y + (parent.h - self.h)/2 + offsetY
     *   - flag &0x20 (bottom)  → y = parent.y + parent.h - self.h + offsetY
     */
    public final void setHeight(short newHeight) {
        super.setHeight(newHeight);
        // Vertical flags use bits 0x10, 2 and 0x20, so they never collide with the horizontal ones
        // in the same mask.
        if ((layoutFlags & 0x10) != 0) {
            this.y = (short) (parent.y + this.offsetY);
        } else if ((layoutFlags & 2) != 0) {
            this.y = (short) (parent.y + (parent.height - this.height >> 1) + this.offsetY);
        } else if ((layoutFlags & 0x20) != 0) {
            this.y = (short) (parent.y + parent.height - this.height + this.offsetY);
        }
    }

    /**
     * Sets the X position. For container elements (kind 5) all elements of every
     * child Sprite are shifted by the same delta (x, and textX for "st" and "bt" elements).
     *
     * @param x new absolute X position
     */
    public final void moveX(short x) {
        if (elementKind == 5) {
            // The delta must be taken before this.x changes at the end of the method. Moving from
            // 10 to 25 shifts every child element by 15.
            int delta = x - this.x;
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    // Element types 0..4 of each child
                    for (int j = 0; j < children[i].getTypeCount(0); j++) {
                        children[i].getChild("st" + j).x += delta;
                        // textX is stored absolutely, so it has to move with x or the text would
                        // stay behind.
                        children[i].getChild("st" + j).textX += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(1); j++) {
                        children[i].getChild("bt" + j).x += delta;
                        children[i].getChild("bt" + j).textX += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(2); j++) {
                        children[i].getChild("ta" + j).x += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(3); j++) {
                        children[i].getChild("gu" + j).x += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(4); j++) {
                        children[i].getChild("sb" + j).x += delta;
                    }
                }
            }
        }
        this.x = x;
    }

    /**
     * Sets the Y position and shifts all child elements by the same delta.
     * Same logic as {@link #moveX(short)} but applies to Y and textY.
     *
     * @param y new absolute Y position
     */
    public final void moveY(short y) {
        if (elementKind == 5) {
            int delta = y - this.y;
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    // Element types 0..4 of each child
                    for (int j = 0; j < children[i].getTypeCount(0); j++) {
                        children[i].getChild("st" + j).y += delta;
                        children[i].getChild("st" + j).textY += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(1); j++) {
                        children[i].getChild("bt" + j).y += delta;
                        children[i].getChild("bt" + j).textY += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(2); j++) {
                        children[i].getChild("ta" + j).y += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(3); j++) {
                        children[i].getChild("gu" + j).y += delta;
                    }
                    for (int j = 0; j < children[i].getTypeCount(4); j++) {
                        children[i].getChild("sb" + j).y += delta;
                    }
                }
            }
        }
        this.y = y;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RENDERING METHODS — per-kind drawing
    //
    // paintText():    sets the colour and draws text at (textX, textY) with TOP|LEFT anchoring.
    // paintContent(): contentMode 0 tiles the image; contentMode 1 draws charText glyph by glyph.
    // paintRect():    draws a rectangle in the colour stored in frameIds, styled by alignment.
    // paintChild():   paints the child Sprite selected by frameIndex.
    // ═══════════════════════════════════════════════════════════════════════════

    // ─── paintText ──────────────────────────────────────────────────────────
    public void paintText(Graphics g) {
        g.setColor(color);
        if (text != null) {
            g.drawString(text, this.textX, this.textY, 0x14);
        }
    }

    /**
     * Renders the image content of this element, based on {@code contentMode}:
     *   0 → the image region (clipped to the image size) is tiled over the element,
     *       using {@code alignment} as the drawRegion transform.
     *   1 → each character of {@code charText} is drawn from a horizontal glyph strip:
     *         '0'-'9'     → cells 0-9
     *         '.' or '\'' → cell 10
     *         '"' or '/'  → cell 11
     *         other       → cell 12
     *       layoutFlags & 4 → drawn left-to-right from x;
     *       layoutFlags & 8 → drawn right-to-left ending at x.
     */
    public void paintContent(Graphics g) {
        if (contentMode == 0) {
            if (image != null) {
                // Region size and tile count
                int regionWidth;
                int regionHeight;
                int numTilesHeight;
                int numTilesWidth;
                // Transforms 4 to 7 in MIDP rotate by a quarter turn and swap the drawn width and
                // height, so the image axes are compared against swapped element axes.
                if (alignment < 4) {
                    regionWidth = this.width > image.getWidth() ? image.getWidth() : (int) this.width;
                    regionHeight = this.height > image.getHeight() ? image.getHeight() : (int) this.height;
                    // Integer division leaves any remainder undrawn. For example, an element 50
                    // wide with a 20-wide image draws 2 tiles and leaves 10 pixels empty. A zero
                    // element or image size makes this division throw.
                    numTilesHeight = this.height / regionHeight;
                    numTilesWidth = this.width / regionWidth;
                } else {
                    regionHeight = this.width > image.getHeight() ? image.getHeight() : (int) this.width;
                    regionWidth = this.height > image.getWidth() ? image.getWidth() : (int) this.height;
                    numTilesHeight = this.height / regionWidth;
                    numTilesWidth = this.width / regionHeight;
                }
                // Clip the region to the image edges
                if (regionWidth + regionX > image.getWidth()) {
                    regionWidth = image.getWidth() - regionX;
                }
                if (regionHeight + regionY > image.getHeight()) {
                    regionHeight = image.getHeight() - regionY;
                }
                // Draw all tiles in a grid pattern
                for (int row = 0; row < numTilesHeight; row++) {
                    for (int col = 0; col < numTilesWidth; col++) {
                        g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, alignment, this.x + (col * (alignment < 4 ? regionWidth : regionHeight)), this.y + (row * (alignment < 4 ? regionHeight : regionWidth)), 0x14);
                    }
                }
            }
        } else if (contentMode ==1) {
            // Glyph mode — draw each character from the glyph strip
            if ((layoutFlags & 4) != 0) {
                for (int charCount = 0; charCount < charText.length(); charCount++) {
                    char charCode = charText.charAt(charCount);
                    // Map character to its glyph cell
                    switch (charCode) {
                        case '0':
                            // Glyph cell n starts at source x n * width. For example, with 8-pixel
                            // cells, '7' comes from x 56.
                            g.drawRegion(image, width*0, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '1':
                            g.drawRegion(image, width*1, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '2':
                            g.drawRegion(image, width*2, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '3':
                            g.drawRegion(image, width*3, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '4':
                            g.drawRegion(image, width*4, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '5':
                            g.drawRegion(image, width*5, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '6':
                            g.drawRegion(image, width*6, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '7':
                            g.drawRegion(image, width*7, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '8':
                            g.drawRegion(image, width*8, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '9':
                            g.drawRegion(image, width*9, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '.':
                        case '\'':
                            g.drawRegion(image, width*10, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        case '/':
                        case '"':
                            g.drawRegion(image, width*11, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            break;
                        default:
                            // If the strip holds only 12 cells, drawRegion throws for a source
                            // outside the image. The exception is swallowed, so an unmapped
                            // character leaves a blank cell.
                            try {
                                g.drawRegion(image, width*12, 0, width,height, 0, this.x + (charCount * width), this.y, 0x14);
                            } catch (Exception _ignored) {
                            }
                            break;
                    }
                }

            } else if ((layoutFlags & 8) != 0) {
                // Right-aligned — draw right-to-left
                for (int charCount = charText.length() - 1; charCount >= 0; charCount--) {
                    char charCode = charText.charAt(charCount);
                    switch (charCode) {
                        case '0':
                            // The last character is drawn at x and each earlier one a cell further
                            // left. For example, "123" with width 8 and x 100 puts '3' at 100, '2'
                            // at 92 and '1' at 84.
                            g.drawRegion(image, width*0, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '1':
                            g.drawRegion(image, width*1, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '2':
                            g.drawRegion(image, width*2, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '3':
                            g.drawRegion(image, width*3, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '4':
                            g.drawRegion(image, width*4, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '5':
                            g.drawRegion(image, width*5, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '6':
                            g.drawRegion(image, width*6, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '7':
                            g.drawRegion(image, width*7, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '8':
                            g.drawRegion(image, width*8, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '9':
                            g.drawRegion(image, width*9, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '.':
                        case '\'':
                            g.drawRegion(image, width*10, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        case '/':
                        case '"':
                            g.drawRegion(image, width*11, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            break;
                        default:
                            try {
                                g.drawRegion(image, width*12, 0, width,height, 0, this.x - ((charText.length() - 1 - charCount) * width), this.y, 0x14);
                            } catch (Exception _ignored) {
                            }
                            break;
                    }
                }
            }
        }
    }

    // ─── paintRect ──────────────────────────────────────────────────────────
    public void paintRect(Graphics g) {
        if (frameIds != null) {
            // Each component must be 0..255, or Graphics.setColor throws. After reset, frameIds is
            // null and nothing is drawn.
            g.setColor(frameIds[0], frameIds[1], frameIds[2]);
            // Alignment values other than 0..3 draw nothing. Round styles use 5-pixel corner arcs.
            if (this.alignment == 0) {
                g.fillRect(this.x, this.y, this.width, this.height);
            } else if (this.alignment == 1) {
                g.fillRoundRect(this.x, this.y, this.width, this.height, 5, 5);
            } else if (this.alignment == 2) {
                g.drawRect(this.x, this.y, this.width, this.height);
            } else if (this.alignment == 3) {
                g.drawRoundRect(this.x, this.y, this.width, this.height, 5, 5);
            }
        }

    }


    // ─── paintChild (container) ─────────────────────────────────────────────
    public final void paintChild(Graphics g) {
        // frameIndex must be 0..2 here. An empty slot draws nothing.
        if (children[this.frameIndex] != null) {
            children[this.frameIndex].paint(g);
        }
    }

    /**
     * Returns the number of characters from {@code text} that fit within the given pixel width.
     * Measures the prefixes of length 1..N and stops when one is wider than maxWidth.
     * Stops early, including the marker, when a prefix ends with a backslash or with "%c".
     *
     * @param text    the full string to measure
     * @param maxWidth maximum pixel width to fit within
     * @return number of characters that fit
     */
    public final int fitCharCount(String text, short maxWidth) {
        int i;
        for (i = 1; i <= text.length(); i++) {
            String substr = text.substring(0, i);

            // Backslash marker
            if (substr.endsWith("\\")) {
                return i;
            }

            // %c marker
            if (substr.endsWith("%c")) {
                return i;
            }

            // Markup is excluded from the width, so markers do not consume space. For example, if
            // "abc" fits but "abcd" does not, the result is 3. An empty string gives 0.
            if (measureText(substr) > maxWidth) {
                return i - 1;
            }
        }
        return i - 1;
    }

    /**
     * Measures the rendered text width without markup: subtracts the width of each backslash,
     * of each opening and closing "%c" and of the code after each opening "%c"
     * (six hex digits, or else one character).
     *
     * @param text the string to measure
     * @return pixel width of the visible text
     */
    public final short measureText(String text) {
        short textLength = (short) getFont().stringWidth(text);
        for (int bsIndex = text.indexOf('\\', 0); bsIndex != -1; bsIndex = text.indexOf('\\', bsIndex + 1)) {
            textLength -= getFont().stringWidth("\\");
        }
        int pStart = text.indexOf("%c", 0);
        while (pStart != -1) {
            textLength -= getFont().stringWidth("%c");
            // At least six characters must follow each opening %c, or substring throws.
            String alignmentChar = text.substring(pStart + 2, pStart + 8);
            try {
                Integer.parseInt(alignmentChar, 16);
                textLength -= getFont().stringWidth(alignmentChar);
            } catch (NumberFormatException _ignored) {
                // Anything that is not six hex digits counts as a one-character code. For example,
                // "%cFF0000Hi%c" measures as the width of "Hi".
                alignmentChar = text.substring(pStart + 2, pStart + 3);
                textLength -= getFont().stringWidth(alignmentChar);
            }
            int pEnd = text.indexOf("%c", pStart + 2);
            // An unclosed %c stops the scan, and the width keeps only the opening marker and code
            // subtracted.
            if (pEnd == -1) {
                logError(null, "Can not find the '%c' to close the script!!");
                break;
            }
            textLength -= getFont().stringWidth("%c");
            pStart = text.indexOf("%c", pEnd + 2);
        }
        return textLength;
    }

    /**
     * Maps horizontal alignment from data index to layoutFlags bitmask:
     *   index 0 → 4 (left)
     *   index 1 → 1 (center)
     *   index 2 → 8 (right)
     */
    private int horizontalFlag(int horizontalScale) {
        // Unknown indices fall back to left alignment.
        return switch (horizontalScale) {
            case 0 -> 4;
            case 1 -> 1;
            case 2 -> 8;
            default -> 4;
        };
    }

    /**
     * Maps vertical alignment from data index to layoutFlags bitmask:
     *   index 0 → 0x10 (top)
     *   index 1 → 2 (center)
     *   index 2 → 0x20 (bottom)
     */
    private int verticalFlag(int verticalScale) {
        // Unknown indices fall back to top alignment.
        return switch (verticalScale) {
            case 0 -> 16;
            case 1 -> 2;
            case 2 -> 32;
            default -> 16;
        };
    }
}
