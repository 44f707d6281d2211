package unnamed;

/**
 * Receiver of the key and pointer flags that a {@link FlagChain} hands on to its target.
 */
public interface FlagListener {

	public void reset();

	public void setVisible(boolean visible);

	public void setFlag(int mask);

	public void clearFlag(int mask);

	public void setValue(int index, int value);

	public void adjustValue(int index, int value);
}
