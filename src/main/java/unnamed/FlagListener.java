package unnamed;

/**
 * Receiver of the key and pointer flags that a {@link FlagChain} hands on to its target.
 */
public interface FlagListener {

	public void reset();

	public void setVisible(boolean visible);

	public void keyPressed(int keyCode);

	public void keyReleased(int keyCode);

	public void pointerPressed(int x, int y);

	public void pointerReleased(int x, int y);
}
