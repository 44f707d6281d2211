package unnamed;

/**
 * Base for on-screen elements with a position, a size and a visibility flag.
 */
public abstract class VisualElement extends GameUtil {

	public String label;	
	public boolean visible;
	public boolean checked;
	
	public boolean mutable;
	
	public short width, height;
	public short x, y;
	
	public VisualElement parent; // the container holding this element		
	
	public void reset() {
		parent = null;		
		label = null;
	}
	
	public void setVisible(boolean visible) {
		// Elements that are not mutable keep their current visibility and ignore this call.
		if(!mutable) return;
		
		this.checked = visible;
	}
	
	public void setWidth(short width) { this.width = width; }
	public void setHeight(short height) { this.height = height; }
	
}
