/*
 * Tracks key states as bit masks. keyPressed and keyReleased update a live held mask and pending
 * pressed and released masks, then forward each event to the optional target. commit copies these
 * masks into snapshots that the isKey* queries read. setTarget hides the old target and shows the
 * new one.
 */
package unnamed;

public abstract class FlagChain extends GameUtil implements FlagListener {

	public boolean visible;
	
	private FlagListener target;
	private int current;
	private int pendingSet;
	private int pendingClear;
	private int lastCurrent;
	private int lastSet;
	private int lastClear;

	// maps a key code to its bit in the flag masks
	public final int toMask(final int iCode) {
		// Unknown codes return 0, so they change no mask. Codes -22 and -7 share one bit, as do
		// -21 and -6.
		switch(iCode) {
		case -22:
		case -7: {return 262144;}
		case -21:
		case -6: {return 131072;
		}
		case -5: {return 65536;}
		case -4: {return 32768;}
		case -3: {return 16384;}
		case -1: {return 4096;}
		case -2: {return 8192;}
		case 48: {return 1;}
		case 49: {return 2;}
		case 50: {return 4;}
		case 51: {return 8;}
		case 52: {return 16;}
		case 53: {return 32;}
		case 54: {return 64;}
		case 55: {return 128;}
		case 56: {return 256;}
		case 57: {return 512;}	
		case 0x23: {return 2048;}
		case 0x2A: {return 1024;}		
		default: {return 0;}
		}
	}

	public final boolean isKeyPressed(final int mask) {
		// Reads the snapshot from the last commit, not live events. For example, pressing code 50
		// sets bit 4, and isKeyPressed(4) stays true until the following commit.
		if((lastSet & mask) != 0) return true; 
		else return false;
	}
	
	public final boolean isKeyReleased(final int mask) {
		if((lastClear & mask) != 0) return true; 
		else return false;
	}
	
	public final boolean isKeyHeld(final int mask) {
		if((lastCurrent & mask) != 0) return true; 
		else return false;
	}		
	
	public final void reset() {
		current = 0;
		pendingSet = 0;
		pendingClear = 0;
		lastCurrent = 0;
		lastSet = 0;
		lastClear = 0;
		
		// reset children
		if(target != null) target.reset();
	}
	
	/**
	 * Takes a snapshot of this round's state for the isKey* queries, then starts a new round
	 * with empty pending masks.
	 */
	public final void commit() {
		lastCurrent = current;
		lastSet = pendingSet;
		lastClear = pendingClear;
		
		// clear pending masks
		pendingSet = 0;
		pendingClear = 0;
	}

	public void pointerPressed(int x, int y) {
		if(target != null) target.pointerPressed(x, y);
	}
	
	public void pointerReleased(int x, int y) {
		if(target != null) target.pointerReleased(x, y);
	}
	
	public final void keyPressed(int keyCode) {		
		final int asMask = toMask(keyCode);
		pendingSet |= asMask;
		// A key pressed and released in one round lands in both pending masks but not in current.
		// After commit it counts as pressed and released but not held.
		current |= asMask;
		
		// propagate
		if(target != null) target.keyPressed(keyCode);		
	}
	
	public final void keyReleased(int keyCode) {
		final int maskValue = toMask(keyCode);
		pendingClear |= maskValue;
		current &= ~(maskValue);
		
		// propagate
		if(target != null) target.keyReleased(keyCode);		
	}	

	public void setVisible(boolean visible) {
		reset();
		this.visible = visible;
	}
	
	public final void setTarget(FlagListener target) {
		if(this.target != null) {
			this.target.setVisible(false);
			this.target = null;
		}
		
		if(target != null) {
			target.setVisible(true);
			this.target = target;
		}
	}
}
