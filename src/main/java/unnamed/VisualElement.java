package unnamed;

/**
 * Base for on-screen elements with a position, a size and a visibility flag.
 */
public abstract class VisualElement extends GameUtil {

	public String label;	
	public boolean visible;
	public boolean selected;
	
	public boolean selectable;
	
	public short width, height;
	public short x, y;
	
	public VisualElement parent; // the container holding this element		
	
	public void reset() {
		parent = null;		
		label = null;
	}
	
	public void setSelected(boolean selected) {
		// Elements that are not selectable keep their current selection and ignore this call.
		if(!selectable) return;
		
		this.selected = selected;
	}
	
	public void setWidth(short width) { this.width = width; }
	public void setHeight(short height) { this.height = height; }
	
}
