package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Container of {@link UiLabel} elements loaded from a 2D data table.
 * Elements are kept by name (type prefix plus id) and in load order for painting.
 */

public final class Sprite extends VisualElement {
	/**
	 * Every element is in both collections. The table serves lookup by name and the vector keeps
	 * load order for painting.
	 */
	private Hashtable elementsByName;
    private Vector elementList;
    private byte[] typeCounts;
    public boolean topmost;

    /**
     * Paints all elements in load order.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        for (int i = 0; i < elementList.size(); i++) {
            UiLabel element = (UiLabel) elementList.elementAt(i);
            element.paint(g);
        }
    }

    /**
     * Advances animations of all shown elements by {@code delta}.
     */
    public final void tick(int delta) {
        // Hashtable order is unspecified, so elements tick in no fixed order. This method also
        // runs while the sprite itself is hidden.
        Enumeration keys = elementsByName.elements();
        while (keys.hasMoreElements()) {
            UiLabel element = (UiLabel) keys.nextElement();
            if (element.visible) {
                element.tick(delta);
            }
        }
    }

    /**
     * Calls reset() on all elements, clears and drops the hashtable and vector,
     * then calls super.reset().
     */
    public final void reset() {
        Enumeration keys = elementsByName.elements();
        while (keys.hasMoreElements()) {
            UiLabel element = (UiLabel) keys.nextElement();
            element.reset();
        }
        // After reset both collections are null, so load must run again before paint, tick or
        // getElement.
        elementsByName.clear();
        elementsByName = null;
        elementList.removeAllElements();
        elementList = null;
        super.reset();
    }

    /**
     * Loads all child elements from the data table.
     * Each row gives the element id and type; the element is named by a type prefix
     * ("st", "bt", "ta", "gu", "sb") and the id, registered, and loaded from its row.
     * The sprite is left hidden.
     *
     * @return false if a row has an unknown element type
     */
    public final boolean load(short[][] data, short newWidth, short newHeight) {
        elementsByName = new Hashtable();
        elementList = new Vector();
        this.typeCounts = new byte[5];

        // Size is set before the origin, and the origin is then forced to the parent's position or
        // to 0,0.
        setWidth(newWidth);
        setHeight(newHeight);

        if (parent == null) {
            x = 0;
            y = 0;
        } else {
            x = parent.x;
            y = parent.y;
        }

        for (int i = 0; i < data.length; i++) {
            // The id becomes the name suffix. A repeated id of the same type replaces the earlier
            // entry for lookup, but both stay in the list and are painted.
            String index = "" + data[i][0];
            String label = null;
            UiLabel element = null;
            short semanticType = data[i][1];
            switch (semanticType) {
                case 0 -> {
                    label = "st" + index;
                    element = new UiLabel();
                }
                case 1 -> {
                    label = "bt" + index;
                    element = new UiButton();
                }
                case 2 -> {
                    label = "ta" + index;
                    element = new ScrollText();
                }
                case 3 -> {
                    label = "gu" + index;
                    element = new ProgressBar();
                }
                case 4 -> {
                    label = "sb" + index;
                    element = new UiScrollBar();
                }
                default -> {
                    logError(null, "Не удается определить тип управления! !");
                    return false;
                }
            }
            // Only a known type, 0..4, reaches here to index typeCounts.
            typeCounts[semanticType]++;
            // Registering before load gives the element its parent, which UiLabel.load needs when
            // it positions itself through setWidth and setHeight.
            register(label, element);
            element.load(data[i]);
        }
        // The caller decides visibility. A container shows the child only after a successful
        // load.
        visible = false;
        return true;
    }

    private void register(String label, UiLabel element) {
        element.parent = this;
        element.label = label;
        elementsByName.put(label, element);
        elementList.addElement(element);
    }

    /**
     * Looks up a child {@link UiLabel} by name (e.g. "st0", "bt8", "gu4").
     */
    public final UiLabel getChild(String name) {
        Object element;
        if ((element = elementsByName.get(name)) != null) {
            return (UiLabel) element;
        }
        return null;
    }

    /**
     * Returns how many elements of the given type were loaded.
     * @param itemsCount type code (0..4)
     * @return count of elements of that type
     */
    public final byte getTypeCount(int itemsCount) {
        return typeCounts[itemsCount];
    }

    
}
