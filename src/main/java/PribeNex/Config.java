package PribeNex;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Settings and shared state of the forum client; PribeNexApp fills the rest when the SDK starts.
final class Config
{
    // device key codes of the soft keys
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    // the forum's canvas while the forum is open, else null
    static Displayable canvas;
    // the game's own screen, shown again when the forum closes
    static Displayable gameScreen;
    // kept between runs (Util.save/load): _uid, _sid, _uuid, _pwd, respCode, msg
    static Hashtable session;
    // the logged-in user (command 26) and the last player list (command 28); dropped on logout
    static UserInfo userInfo;
    static PlayerInfo[] userData;
    // the last opponent asked for (command 25)
    static UserInfo oppUserInfo;
    static boolean webMode;
    // frame header fields
    static String clientInfo;
    static int productId;
    static int channelId;
    static int width;
    static int height;
    static int bgColor = 0x0b1d33;
    static int textColor = 0xffffff;
    static int borderColor = 0x5a8cc8;
    static int clockColor = 0xc8dcf0;
    static int menuBgColor = 0x102a4a;
    static int menuBorderColor = 0x3c6ea8;
    static int selectedTextColor = 0xffffff;
    static int menuTextColor = 0xc8dcf0;
    // gradients, top colour then bottom colour
    static int[] progressColor = { 0x7fd0ff, 0x1e6eb4 };
    static int[] titleColor = { 0x3c78b4, 0x0f2d50 };
    static int[] selectColor = { 0x5aa0e6, 0x1e5a96 };
    // bottom bar bevel: the corner pixels of its second row, then its rows from the second on
    static int[] cornerColors = { 0x031625, 0x0f2d50, 0x1e4a78 };
    static int[] barColors = { 0x2a5a8c, 0x234b78, 0x173a60, 0x0f2d50 };

    // Layer 0 frames the page area; layer 2 fills the bar's second row between the corners.
    static void paintLayer(final Graphics g, final int layer) {
        // bar is the top row of the bottom bar, so the frame of the page area ends one pixel above
        // it.
        final int bar = WebGameScreen.screenHeight - WebGameScreen.rowHeight;
        if (layer == 0) {
            g.setColor(borderColor);
            g.drawRect(0, 0, WebGameScreen.screenWidth - 1, bar - 1);
        }
        else if (layer == 2) {
            // Each cornerColors entry takes two pixels at each end. With 3 entries, 6 pixels are
            // left, so the line runs from x 6 to width - 7.
            final int corner = cornerColors.length << 1;
            g.setColor(barColors[0]);
            g.drawLine(corner, bar + 1, WebGameScreen.screenWidth - corner - 1, bar + 1);
        }
    }

    /**
     * Draws h rows, each a blend from colors[0] toward colors[1]. The last row stops one step
     * short of colors[1]. An empty area draws nothing.
     */
    static void fillGradient(final Graphics g, final int x, final int y, final int w, final int h, final int[] colors) {
        if (w <= 0 || h <= 0) {
            return;
        }
        final int top = colors[0];
        final int bottom = colors[1];
        for (int i = 0; i < h; ++i) {
            final int r = mix(top >> 16 & 0xff, bottom >> 16 & 0xff, i, h);
            final int gr = mix(top >> 8 & 0xff, bottom >> 8 & 0xff, i, h);
            final int b = mix(top & 0xff, bottom & 0xff, i, h);
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int mix(final int a, final int b, final int i, final int n) {
        // Integer blend, i/n of the way from a to b; e.g. a 0, b 200, i 5, n 10 gives 100.
        return a + (b - a) * i / n;
    }
}
