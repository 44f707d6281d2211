/*
 * A timer task that asks the GameCanvas singleton to repaint on each run.
 */
package unnamed;

import java.util.TimerTask;

public final class PlayTimer extends TimerTask {
	public final void run() {
		GameCanvas.getInstance().repaint();
	}
}
