package PribeNex;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// The running SDK: the forum screen and its canvas, made once for the game's MIDlet.
// Settings are read from the MIDlet's JAD/manifest attributes:
//  PribeNex-Server   base URL of the community server, e.g. http://127.0.0.1:8080/
//  PribeNex-Product  product id, PribeNex-Channel channel id (numbers, 0 when missing)
final class PribeNexApp
{
    static PribeNexApp instance;
    final MIDlet midlet;
    final Display display;
    WebGameScreen screen;
    ForumCanvas canvas;

    PribeNexApp(final MIDlet midlet, final Displayable gameScreen) {
        // Set first: the tick thread started by ForumCanvas below reads instance.screen.
        PribeNexApp.instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        Config.gameScreen = gameScreen;
        Config.width = gameScreen.getWidth();
        Config.height = gameScreen.getHeight();
        Config.productId = this.number("PribeNex-Product");
        Config.channelId = this.number("PribeNex-Channel");
        final String url = midlet.getAppProperty("PribeNex-Server");
        if (url != null && url.length() > 0) {
            // A trailing slash is added so paths can be appended. Without the property, serverUrl
            // is left as it was.
            WebGameScreen.serverUrl = url.endsWith("/") ? url : new StringBuffer().append(url).append('/').toString();
        }
        // When no session is loaded, an empty one is used.
        Config.session = Util.load();
        if (Config.session == null) {
            Config.session = new Hashtable();
        }
        // Set before the screen and canvas are made, since wrapping and painting measure text with
        // it.
        Util.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.screen = new WebGameScreen(Config.width, Config.height, this.display);
        Config.clientInfo = WebGameScreen.platform;
        this.canvas = new ForumCanvas();
    }

    // Shows the forum and loads the page of this command (10: home).
    void show(final int command) {
        this.open();
        this.screen.sendCommand(command);
    }

    void open() {
        Config.canvas = this.canvas;
        Config.webMode = true;
        this.display.setCurrent(this.canvas);
    }

    // Waits while a request is out and the forum is open (the tick ends it there, or the time-out).
    void waitForExchange() {
        while (WebGameScreen.state != 0 && Config.canvas != null) {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
                // An interrupt ends the wait at once, even if the exchange is still running.
                return;
            }
        }
    }

    private int number(final String name) {
        try {
            return Integer.parseInt(this.midlet.getAppProperty(name));
        }
        catch (Exception ex) {
            // A missing or non-numeric attribute gives 0.
            return 0;
        }
    }
}
