package PribeNex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The canvas the forum is shown on: keys and painting go to the WebGameScreen. From the start of the
// SDK it also runs the 100 ms tick, forum open or not: the transfer progress, the game's info
// callbacks and the repaint.
final class ForumCanvas extends Canvas implements Runnable
{
    /**
     * This is made last in PribeNexApp's constructor, so instance and screen are set before the
     * tick thread first reads them.
     */
    ForumCanvas() {
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    protected void paint(final Graphics g) {
        PribeNexApp.instance.screen.paint(g);
    }

    protected void keyPressed(final int keyCode) {
        PribeNexApp.instance.screen.handleKey(keyCode);
        this.repaint();
    }

    public void run() {
        while (true) {
            try {
                final WebGameScreen screen = PribeNexApp.instance.screen;
                screen.tick();
                NetHandler.dispatchInfo();
                screen.repaintIfNeeded();
                Thread.sleep(100);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
