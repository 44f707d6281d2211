/*
 * Turns a page into parallel per-row arrays: render builds one Request and its wrapped text for
 * each shown element, then layout gives each row a pixel top. Selection, scrolling and painting
 * all work on those arrays. Rows of type -1 (text, br) are drawn but never selected; type 1 is a
 * field, 2 a submit, 0 a link or player row. pendingInfo is a one-slot hand-off from render to
 * dispatchInfo under the class lock.
 */
package PribeNex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Lays out a parsed page (elements as in Labels), paints it and moves the selection over its links,
// fields and submits. What a fresh reply carries (a request is running: WebGameScreen.state 1) is kept:
// data elements go into Config.session, player rows into Config.userData, user elements into
// Config.userInfo or Config.oppUserInfo; the game's listener is then told on the next tick
// (dispatchInfo) which reply came. Pages shown again from the history change nothing.
final class NetHandler
{
    static InfoListener infoListener;
    /**
     * 0 when nothing waits; a later post overwrites a type not yet dispatched.
     */
    private static int pendingInfo;
    private final WebGameScreen screen;
    // one per row, with its wrapped text, top and x offset
    private Request[] items;
    private String[][] lines;
    private int[] tops;
    private int[] xs;
    /**
     * Pixel height of all rows plus a 2-pixel margin above and below.
     */
    private int contentHeight;
    /**
     * Pixel offset of the view's top into the content, from 0 to contentHeight minus the view
     * height.
     */
    private int scroll;
    /**
     * Index into items; -1 only when the page has no rows.
     */
    private int selected;

    NetHandler(final WebGameScreen screen) {
        this.screen = screen;
        this.clear();
    }

    void clear() {
        this.items = null;
        this.lines = null;
        this.tops = null;
        this.xs = null;
        this.contentHeight = 0;
        this.scroll = 0;
        this.selected = -1;
        WebGameScreen.clearInputs();
        WebGameScreen.initInputs();
    }

    // The forum closes: drop the page.
    void release() {
        this.clear();
    }

    // False when an element is of no known kind.
    boolean render(final Hashtable[] page) {
        // State 1 means this page is the reply to a running request; any other state means it
        // comes from the history, and only its layout is rebuilt.
        final boolean fresh = WebGameScreen.state == 1;
        final Vector rows = new Vector();
        final Vector texts = new Vector();
        // Sized for every element, since rows can only be fewer: data and user elements take no
        // row.
        final int[] offsets = new int[page.length];
        final Vector inputs = new Vector();
        final Vector players = new Vector();
        boolean data = false;
        for (int i = 0; i < page.length; ++i) {
            final Hashtable e = page[i];
            final String va = text(e, "va");
            String shown = va;
            final Request r = new Request();
            // -1 marks a row that can't be selected; text and br keep it.
            r.type = -1;
            switch (kindOf((String)e.get("tpp"))) {
                case 0:
                case 4: {
                    break;
                }
                case 1: {
                    r.type = number(e, "ty", 0);
                    link(r, e);
                    break;
                }
                case 2: {
                    // Missing or non-numeric values fall back to constraints 0, max length 32 and
                    // popup mode 0.
                    final InputElement input = new InputElement(text(e, "nm"), text(e, "ti"), va, number(e, "ct", 0), number(e, "mx", 32), number(e, "pm", 0));
                    r.type = 1;
                    r.element = input;
                    inputs.addElement(input);
                    shown = input.title;
                    break;
                }
                case 3: {
                    r.type = 2;
                    link(r, e);
                    // The same Vector keeps growing, so a submit ends up with every field of the
                    // page, including those after it.
                    r.inputs = inputs;
                    shown = new StringBuffer().append("[ ").append(va).append(" ]").toString();
                    break;
                }
                case 5: {
                    data = true;
                    if (fresh) {
                        keep(e);
                    }
                    continue;
                }
                case 6: {
                    final PlayerInfo player = new PlayerInfo();
                    player.uid = text(e, "ui");
                    player.score = number(e, "sc", 0);
                    players.addElement(player);
                    r.type = 0;
                    // A player row is a request for that player's info: command 25 with _oppUin
                    // set to the uid. It is shown as the name, two spaces, then the score, e.g.
                    // "name  120".
                    r.command = 25;
                    r.params = new Hashtable();
                    r.params.put("_oppUin", player.uid);
                    sessionKeys(r);
                    shown = new StringBuffer().append(va).append("  ").append(player.score).toString();
                    break;
                }
                case 7: {
                    if (fresh) {
                        user(e);
                    }
                    continue;
                }
                default: {
                    // An unknown kind returns before layout, so the page shown before stays laid
                    // out.
                    return false;
                }
            }
            final int x = number(e, "xo", 4);
            // Wrapped to the width right of the offset, less a 4-pixel right margin: at x 4 on a
            // 176-pixel screen, 168 pixels.
            String[] wrapped = wrap(shown, WebGameScreen.screenWidth - x - 4);
            if (r.type == 1) {
                // the last row of a field is its box
                final String[] withBox = new String[wrapped.length + 1];
                System.arraycopy(wrapped, 0, withBox, 0, wrapped.length);
                withBox[wrapped.length] = "";
                wrapped = withBox;
            }
            offsets[rows.size()] = x;
            rows.addElement(r);
            texts.addElement(wrapped);
        }
        this.layout(rows, texts, offsets);
        // Only a fresh reply carrying a data element updates the player list and tells the game; a
        // reply without one posts nothing.
        if (fresh && data) {
            if (WebGameScreen.currentRequest.command == 28) {
                final PlayerInfo[] list = new PlayerInfo[players.size()];
                players.copyInto(list);
                // Replaced even when the reply has no player rows, which leaves an empty array.
                Config.userData = list;
            }
            post(infoType(WebGameScreen.currentRequest.command));
        }
        return true;
    }

    private void layout(final Vector rows, final Vector texts, final int[] offsets) {
        final int n = rows.size();
        this.items = new Request[n];
        this.lines = new String[n][];
        this.tops = new int[n];
        this.xs = new int[n];
        rows.copyInto(this.items);
        texts.copyInto(this.lines);
        // Rows stack from y 2 down, each line gapHeight tall. With gapHeight 14, a one-line text
        // followed by a field with a one-line title (two lines with its box) gets tops 2 and 16,
        // and contentHeight 2 + 14 + 28 + 2 = 46.
        int y = 2;
        for (int i = 0; i < n; ++i) {
            this.tops[i] = y;
            this.xs[i] = offsets[i];
            y += this.lines[i].length * WebGameScreen.gapHeight;
        }
        this.contentHeight = y + 2;
        this.scroll = 0;
        final int first = this.find(0, 1);
        // With no selectable row the first row is still selected. paint does not highlight it,
        // since focus needs a type other than -1, and getSelected returns that row.
        this.selected = (first >= 0) ? first : ((n > 0) ? 0 : -1);
    }

    Request getSelected() {
        return (this.selected < 0) ? null : this.items[this.selected];
    }

    // 0: up, 2: a screen up
    void moveBackward(final int direction) {
        if (this.items == null) {
            return;
        }
        if (direction == 0) {
            final int prev = this.find(this.selected - 1, -1);
            // Steps to the previous selectable row only if it ends less than one row above the
            // view. Otherwise the view scrolls up one row, so plain text rows in between can still
            // be read.
            if (prev >= 0 && this.bottom(prev) > this.scroll - WebGameScreen.gapHeight) {
                this.select(prev);
            }
            else {
                this.scrollTo(this.scroll - WebGameScreen.gapHeight);
            }
        }
        else {
            // A screen up leaves one row of the old view showing.
            this.scrollTo(this.scroll - this.viewHeight() + WebGameScreen.gapHeight);
            this.selectVisible();
        }
    }

    // 1: down, 3: a screen down
    void moveForward(final int direction) {
        if (this.items == null) {
            return;
        }
        if (direction == 1) {
            final int next = this.find(this.selected + 1, 1);
            // Mirror of the up case: the next selectable row must start less than one row below
            // the view.
            if (next >= 0 && this.tops[next] < this.scroll + this.viewHeight() + WebGameScreen.gapHeight) {
                this.select(next);
            }
            else {
                this.scrollTo(this.scroll + WebGameScreen.gapHeight);
            }
        }
        else {
            this.scrollTo(this.scroll + this.viewHeight() - WebGameScreen.gapHeight);
            this.selectVisible();
        }
    }

    void paint(final Graphics g) {
        if (this.items == null) {
            return;
        }
        final int view = this.viewHeight();
        final int width = WebGameScreen.screenWidth;
        final int step = WebGameScreen.gapHeight;
        // Drawing is clipped to the page area above the bottom bar.
        g.setClip(0, 0, width, view);
        for (int i = 0; i < this.items.length; ++i) {
            final int y = this.tops[i] - this.scroll;
            // Skips rows wholly above or below the view; partly shown rows are drawn and cut by
            // the clip.
            if (y + this.bottom(i) - this.tops[i] <= 0 || y >= view) {
                continue;
            }
            final Request r = this.items[i];
            final boolean focused = i == this.selected && r.type != -1;
            if (focused) {
                Config.fillGradient(g, 2, y, width - 4, this.bottom(i) - this.tops[i], Config.selectColor);
            }
            final int color = focused ? Config.selectedTextColor : Config.textColor;
            g.setColor(color);
            final int n = (r.type == 1) ? this.lines[i].length - 1 : this.lines[i].length;
            for (int j = 0; j < n; ++j) {
                final int ly = y + j * step + 1;
                g.drawString(this.lines[i][j], this.xs[i], ly, Graphics.TOP | Graphics.LEFT);
                if (r.type != -1 && r.type != 1) {
                    // Links, submits and player rows underline each line, lineHeight below the
                    // line's top and as wide as its text.
                    g.drawLine(this.xs[i], ly + this.screen.lineHeight, this.xs[i] + Util.font.stringWidth(this.lines[i][j]), ly + this.screen.lineHeight);
                }
            }
            if (r.type == 1) {
                final InputElement input = (InputElement)r.element;
                final int by = y + n * step;
                g.setColor(Config.borderColor);
                // The box spans from the row's offset to 6 pixels short of the right edge, one row
                // tall less 2 pixels.
                g.drawRect(this.xs[i], by, width - this.xs[i] - 6, step - 2);
                g.setColor(color);
                // While editing, a trailing '_' marks the cursor.
                g.drawString(input.editing ? new StringBuffer().append(input.showValue).append('_').toString() : input.showValue, this.xs[i] + 3, by + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Tells the game's listener about the last reply; run by the tick.
    static void dispatchInfo() {
        final int type;
        // Read and reset under the same class lock as post, so a type posted between the two steps
        // is not lost.
        synchronized (NetHandler.class) {
            type = pendingInfo;
            pendingInfo = 0;
        }
        if (type != 0 && infoListener != null) {
            // The listener is called outside the lock, on the tick's thread.
            infoListener.notifyInfo(type);
        }
    }

    private static synchronized void post(final int type) {
        pendingInfo = type;
    }

    // The info type for a reply to this command, as InfoListener lists them; 0 tells nothing.
    // Command 2 is the login: the login page's submit carries it.
    private static int infoType(final int command) {
        switch (command) {
            case 11:
                return 1;
            case 2:
                return 2;
            case 25:
                return 3;
            case 28:
                return 4;
            case 26:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Copies every key except tpp into the session, overwriting older values, and saves the whole
     * session after each data element.
     */
    private static void keep(final Hashtable e) {
        final Enumeration keys = e.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            if (!"tpp".equals(key)) {
                Config.session.put(key, e.get(key));
            }
        }
        Util.save(Util.serialize(Config.session));
    }

    private static void user(final Hashtable e) {
        final UserInfo user = new UserInfo();
        user.uid = text(e, "ui");
        user.name = text(e, "va");
        user.score = number(e, "sc", 0);
        // A user element becomes the opponent only in a reply to command 25; in a reply to any
        // other command it replaces the logged-in user.
        if (WebGameScreen.currentRequest.command == 25) {
            Config.oppUserInfo = user;
        }
        else {
            Config.userInfo = user;
        }
    }

    private static void link(final Request r, final Hashtable e) {
        r.command = (short)number(e, "cm", 0);
        // an empty path or action stays the literal ""
        if (text(e, "pa").length() > 0) {
            r.path = text(e, "pa");
        }
        if (text(e, "ac").length() > 0) {
            r.action = text(e, "ac");
        }
        sessionKeys(r);
    }

    /**
     * Every link, submit and player row lists _uid and _sid as its required keys.
     */
    private static void sessionKeys(final Request r) {
        r.requiredKeys = new Vector();
        r.requiredKeys.addElement("_uid");
        r.requiredKeys.addElement("_sid");
    }

    /**
     * The index in Labels.elementTypes is the case used in render's switch; a missing tpp gives
     * -1, which makes render fail.
     */
    private static int kindOf(final String tpp) {
        for (int i = 0; i < Labels.elementTypes.length; ++i) {
            if (Labels.elementTypes[i].equals(tpp)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing key reads as the empty string, never null.
     */
    private static String text(final Hashtable e, final String key) {
        final Object value = e.get(key);
        return (value == null) ? "" : value.toString();
    }

    private static int number(final Hashtable e, final String key, final int otherwise) {
        try {
            return Integer.parseInt(text(e, key));
        }
        catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    // Splits text into rows no wider than width, at spaces where it can.
    private static String[] wrap(final String s, final int width) {
        // Each row takes the longest prefix that fits, cut back first to the last space and, when
        // no space is left after start, one character at a time. A row always keeps at least one
        // character, so a single too-wide character still moves on. Spaces that would open the
        // next row are dropped. With room for three characters, "aa bb" becomes "aa" and "bb".
        // Empty text gives one empty row, so a br takes one line.
        final Vector rows = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.length();
            while (end > start + 1 && Util.font.substringWidth(s, start, end - start) > width) {
                final int space = s.lastIndexOf(' ', end - 1);
                end = (space > start) ? space : (end - 1);
            }
            rows.addElement(s.substring(start, end));
            start = end;
            while (start < s.length() && s.charAt(start) == ' ') {
                ++start;
            }
        }
        if (rows.size() == 0) {
            rows.addElement("");
        }
        final String[] out = new String[rows.size()];
        rows.copyInto(out);
        return out;
    }

    private int viewHeight() {
        return WebGameScreen.screenHeight - WebGameScreen.rowHeight;
    }

    private int bottom(final int i) {
        return this.tops[i] + this.lines[i].length * WebGameScreen.gapHeight;
    }

    /**
     * Walks from i in steps of step and returns the first selectable index, or -1 when it runs off
     * either end.
     */
    private int find(int i, final int step) {
        for (; i >= 0 && i < this.items.length; i += step) {
            if (this.items[i].type != -1) {
                return i;
            }
        }
        return -1;
    }

    private void select(final int i) {
        this.selected = i;
        if (this.tops[i] < this.scroll) {
            this.scrollTo(this.tops[i]);
        }
        else if (this.bottom(i) > this.scroll + this.viewHeight()) {
            // Scrolls just enough to show the row's bottom, but for a row taller than the view it
            // shows the row's top.
            this.scrollTo(Math.min(this.tops[i], this.bottom(i) - this.viewHeight()));
        }
    }

    private void scrollTo(final int y) {
        final int max = Math.max(0, this.contentHeight - this.viewHeight());
        this.scroll = (y < 0) ? 0 : ((y > max) ? max : y);
    }

    // After a screen move: keep the selection if it is in view, else take the first row in view.
    private void selectVisible() {
        if (this.selected >= 0 && this.tops[this.selected] >= this.scroll && this.bottom(this.selected) <= this.scroll + this.viewHeight()) {
            return;
        }
        for (int i = 0; i < this.items.length; ++i) {
            // Takes the first selectable row wholly in view; if there is none, the selection stays
            // where it was, even off screen.
            if (this.items[i].type != -1 && this.tops[i] >= this.scroll && this.bottom(i) <= this.scroll + this.viewHeight()) {
                this.selected = i;
                return;
            }
        }
    }
}
