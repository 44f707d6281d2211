/*
 * Runs an in-game web portal on a MIDP canvas. Requests are built from session values, framed into
 * a binary packet by encodePacket and posted through Loader and HttpTask, and the reply is parsed
 * into an array of Hashtables that NetHandler renders. Keys enter through handleKey, which sends
 * each one to the confirmation popup, to inline or TextBox editing of a focused input, to focus
 * movement on the page, or to a six-row soft-key menu. Up to five rendered pages are kept in
 * pageStack, indexed by the static pageIndex, so back, forward and reload need no refetch. Much
 * state is static and shared: state and progressPercent drive a progress bar that tick advances
 * until a rendered reply closes the transfer, and reset saves the session and returns the display
 * to Config.gameScreen.
 */
package PribeNex;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class WebGameScreen implements NetworkCallback, CommandListener
{
    /**
     * InputHandler instances that handleKey picks by the focused field's constraints: numericInput
     * for NUMERIC (2), textInput for PASSWORD (65536) and longTextInput for ANY (0). The static
     * block builds them with second arguments 10, 16 and 40.
     */
    static InputHandler numericInput;
    static InputHandler textInput;
    static InputHandler longTextInput;
    /**
     * The native TextBox shown by showInputBox; commandAction reads its text and drops it on OK.
     */
    private TextBox inputBox;
    private Calendar calendar;
    /**
     * Shared by every TextBox; the lcdui command types are OK (4) and BACK (2), and commandAction
     * compares them by identity.
     */
    private static final Command okCommand;
    private static final Command backCommand;
    /**
     * Soft-key captions drawn only while the confirmation popup is open; at other times the
     * captions come from actionLabels.
     */
    private String leftLabel;
    private String rightLabel;
    /**
     * Input element being edited, taken from the focused request in handleKey or from sendRequest;
     * commandAction clears it once the TextBox closes.
     */
    private InputElement currentInput;
    /**
     * Base URL for buildUrl; when it is empty it is replaced by defaultUrl, and useTestServer
     * overrides it on every call.
     */
    public static String serverUrl;
    private static String defaultUrl;
    public static boolean useTestServer;
    /**
     * Last page array, either parsed from a response or built by showMessage; executeMenuItem only
     * requests the help or login page while it is non-null.
     */
    private Hashtable[] pageData;
    /**
     * Set true by sendCommand and sendTypeRequest and cleared by reset.
     */
    public static boolean requesting;
    /**
     * When true, sendBytes shows a connecting page, a timeout or cancel shows an error page, and
     * executeMenuItem clears the page first; onResponse clears it after a successful render.
     */
    public static boolean showStatus;
    private static boolean paused;
    /**
     * If either of these is true, fire on a focused input opens a TextBox instead of starting
     * inline editing.
     */
    public static boolean editing;
    public static boolean inputActive;
    /**
     * Result of the last NetHandler.render; tick will not end a transfer until it is true.
     */
    private boolean rendered;
    /**
     * History of Page entries, at most five; pageIndex is the shown entry and stays -1 while the
     * history is empty.
     */
    private Vector pageStack;
    public static String platform;
    public static String screenSize;
    public static String fontInfoLarge;
    public static String fontInfoMedium;
    public static String fontInfoSmall;
    private Page currentPage;
    /**
     * Serial given to each cached Page; it only grows.
     */
    private static int pageSerial;
    private static int pageIndex;
    /**
     * Text confirmed in the last TextBox; a type-2 request is dropped while it is empty.
     */
    public static String lastInput;
    int lineHeight;
    private int stateA;
    private int stateB;
    /**
     * Screen size from the constructor, shared statically; rowHeight is the font height plus 6 and
     * is the height of the bottom bar and of each menu row.
     */
    static int screenWidth;
    static int screenHeight;
    static int gapHeight;
    static int rowHeight;
    /**
     * 0 when idle and 1 from sendBytes until finishTransfer; while it is nonzero, paint draws the
     * progress bar and the soft keys go to handleSoftKey.
     */
    public static byte state;
    private Display display;
    private NetHandler netHandler;
    private Hashtable cookies;
    /**
     * Request of the transfer in flight. buildUrl reads it to form the URL and onResponse stores
     * it with the cached Page, so it must be set before sendBytes.
     */
    static Request currentRequest;
    private Loader loader;
    public static String statusText;
    private static int selectedIndex;
    public boolean exitRequested;
    public static boolean ready;
    /**
     * progressPercent is the bar value from 0 to 100, tickCount paces the slow phase, and
     * progressDone is set by onResponse to switch tick to the fast phase.
     */
    private static int progressPercent;
    private static int tickCount;
    private static boolean progressDone;
    /**
     * Ticks since the last send; above 300, tick declares a timeout and onResponse ignores the
     * late reply.
     */
    private int elapsedTicks;
    private boolean idle;
    /**
     * Confirmation popup: menuMode 0 asks about logout and 1 about cancelling the transfer, and
     * menuLines holds the text wrapped by showMenu.
     */
    private boolean menuOpen;
    private int menuMode;
    private String[] menuLines;
    /**
     * Set by submitResult so that cancelling that transfer first asks for confirmation; onResponse
     * and the popup clear it.
     */
    private boolean confirmCancel;
    public static int bytesReceived;
    private Displayable savedDisplayable;
    /**
     * Action codes that index actionLabels for the captions; handleKey and handleSoftKey switch on
     * them to decide what each soft key does.
     */
    private int leftAction;
    private int rightAction;
    /**
     * menuIndex is the highlighted soft-key menu row; mode is 0 for page navigation and 1 while
     * that menu is shown.
     */
    private int menuIndex;
    private int mode;
    /**
     * One caption per action code; the array position is the code stored in leftAction and
     * rightAction.
     */
    private static String[] actionLabels;
    /**
     * Recomputed from the session's _uid each time the menu opens; it decides whether row 4 asks
     * to log out or loads the login page.
     */
    private boolean loggedIn;
    /**
     * Six soft-key menu captions. Entry 4 is rewritten each time the menu opens, and
     * executeMenuItem acts on the row index, not on the text.
     */
    private String[] menuItems;

    /**
     * Resizes menuLines to n slots and keeps the leading entries. Shrinking keeps the first n,
     * growing keeps all entries and leaves the new slots null, and an equal length changes
     * nothing. For example, with length 3 and n 6 it copies three entries out, allocates six slots
     * and copies them back, leaving slots 3 to 5 null.
     */
    private void resizeMenu(final int n) {
        if (n < this.menuLines.length) {
            final String[] s = new String[n];
            for (int i = 0; i < n; ++i) {
                s[i] = this.menuLines[i];
            }
            this.menuLines = null;
            this.menuLines = new String[s.length];
            for (int j = 0; j < n; ++j) {
                this.menuLines[j] = s[j];
            }
        }
        else if (n > this.menuLines.length) {
            final String[] s2 = new String[this.menuLines.length];
            for (int k = 0; k < this.menuLines.length; ++k) {
                s2[k] = this.menuLines[k];
            }
            this.menuLines = null;
            this.menuLines = new String[n];
            for (int l = 0; l < s2.length; ++l) {
                this.menuLines[l] = s2[l];
            }
        }
    }
    
    /**
     * Opens the confirmation popup in the given mode and wraps s into menuLines so each line fits
     * within screenWidth minus 20 pixels. Text that already fits becomes one line. Otherwise the
     * longest fitting prefix of the rest is cut off again and again, and the remainder that
     * finally fits becomes the last line.
     */
    private void showMenu(final int menuMode, final String s) {
        this.menuOpen = true;
        this.menuMode = menuMode;
        final int n = WebGameScreen.screenWidth - 20;
        if (Util.font.stringWidth(s) > n) {
            this.menuLines = new String[3];
            int index = 0;
            int n2 = s.length() - 1;
            String substring = s;
            // split the text into lines that fit the screen width
            while (true) {
                // Shrinks the candidate one character at a time, so breaks fall between any two
                // characters rather than at spaces.
                if (Util.font.stringWidth(substring.substring(0, n2)) > n) {
                    --n2;
                }
                else {
                    // The three-slot array grows three slots at a time when a fourth, seventh and
                    // later line is needed.
                    if (index >= this.menuLines.length) {
                        this.resizeMenu(this.menuLines.length + 3);
                    }
                    this.menuLines[index] = substring.substring(0, n2);
                    // The loop keeps cutting the remainder; n2 restarts at one less than the
                    // remainder's length because the whole remainder was just found too wide.
                    substring = substring.substring(n2, substring.length());
                    ++index;
                    if (Util.font.stringWidth(substring) <= n) {
                        break;
                    }
                    n2 = substring.length() - 1;
                }
            }
            // Trims the array to the stored lines plus one slot for the remainder, which fits by
            // the loop's exit test; for example, three stored lines give four slots.
            this.resizeMenu(index + 1);
            this.menuLines[index] = substring;
        }
        else {
            this.menuLines = new String[1];
            this.menuLines[0] = s;
        }
    }
    
	/**
	 * Stores the listener in NetHandler's static field, so every NetHandler shares it.
	 */
	public static void setInfoListener(final InfoListener listener)
    {
        NetHandler.infoListener = listener;
    }
    
    /**
     * Clears the page and renders array through NetHandler, returning true only when rendering
     * succeeded and the array has entries. A null array, a failed render or an exception gives
     * false and sets mode to 0, which closes the soft-key menu; the rendered flag keeps the
     * outcome for tick.
     */
    private boolean renderResponse(final Hashtable[] array) {
        if (array != null) {
            try {
                if (this.netHandler != null) {
                    this.netHandler.clear();
                    this.rendered = this.netHandler.render(array);
                }
                Util.log("Morgan", new StringBuffer().append("renderAll = ").append(this.rendered).toString());
                if (this.rendered) {
                    Util.log("Morgan", new StringBuffer().append("curRequest.command = ").append(WebGameScreen.currentRequest.command).append(" flag = ").append(WebGameScreen.selectedIndex).toString());
                    if (array != null && array.length > 0) {
                        Util.log("Morgan", "get the, elements return true------> ");
                        return true;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        this.mode = 0;
        return false;
    }
    
    // Maps soft keys to 6/7 and game actions to 1 up, 2 down, 3 left, 4 right, 5 fire; other keys keep their code.
    private static int mapKey(final int n, int n2) {
        // Soft keys are matched on the raw code first; handleKey leaves their game action at 0, so
        // they never reach the switch below.
        if (n2 == Config.leftSoftKey) {
            n2 = 6;
        }
        else if (n2 == Config.rightSoftKey) {
            n2 = 7;
        }
        else {
            // n is a Canvas game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. For example, a key
            // whose game action is FIRE returns 5.
            switch (n) {
                case 2: {
                    n2 = 3;
                    break;
                }
                case 5: {
                    n2 = 4;
                    break;
                }
                case 8: {
                    n2 = 5;
                    break;
                }
                case 6: {
                    n2 = 2;
                    break;
                }
                case 1: {
                    n2 = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return n2;
    }
    
    /**
     * Dispatches one key press. The loop exists only so the fire case in menu mode can restart the
     * dispatch with n set to 6; every other path returns. Order matters: the popup takes all keys
     * first, then inline editing of a focused input, then navigation and soft keys.
     */
    final void handleKey(int n) {
        while (true) {
            // A zero key code is ignored.
            if (n == 0) {
                return;
            }
            int n2 = 0;
            // getGameAction is queried only for keys that are not soft keys, so n2 stays 0 for
            // soft keys.
            if (n != Config.leftSoftKey && n != Config.rightSoftKey) {
                n2 = ((Canvas)Config.canvas).getGameAction(n);
            }
            // While the popup is open it consumes every key: the left soft key confirms, the right
            // one dismisses, and all other keys are ignored.
            if (this.menuOpen) {
                final int map = mapKey(n2, n);
                switch (this.menuMode) {
                    case 0: {
                        switch (map) {
                            case 6: {
                                // confirmed logout: drop the session and notify the server
                                this.menuOpen = false;
                                final Request request = new Request();
                                request.type = 0;
                                Hashtable table = null;
                                // The session is read only when the application instance exists.
                                // Removing _sid and _uid before saving means the stored session no
                                // longer holds the login.
                                if (PribeNexApp.instance != null) {
                                    table = Config.session;
                                }
                                if (table != null && table.get("_sid") != null) {
                                    table.remove("_sid");
                                }
                                if (table != null && table.get("_uid") != null) {
                                    table.remove("_uid");
                                }
                                Util.save(Util.serialize(table));
                                // Clears the cached user data, then sends command 10 as a type-0
                                // request.
                                Config.userInfo = null;
                                Config.userData = null;
                                request.command = 10;
                                this.sendRequest(request);
                                break;
                            }
                            case 7: {
                                this.menuOpen = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        return;
                    }
                    // Cancel-transfer popup. With no transfer running (state 0), confirming runs
                    // the highlighted menu row, which does not ask again because confirmCancel is
                    // now false. With a transfer running, it passes the right soft key to
                    // handleSoftKey, which then cancels unless the soft-key menu is open.
                    case 1: {
                        switch (map) {
                            case 6: {
                                this.menuOpen = false;
                                this.confirmCancel = false;
                                if (WebGameScreen.state == 0) {
                                    this.executeMenuItem();
                                    return;
                                }
                                this.handleSoftKey(7);
                                return;
                            }
                            case 7: {
                                this.menuOpen = false;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            Request selected;
            // Inline editing applies only in page mode, to a focused type-1 request with status 0
            // whose element is an InputElement.
            if ((selected = this.netHandler.getSelected()) != null && this.mode == 0 && selected.type == 1 && selected.status == 0) {
                this.currentInput = (InputElement)selected.element;
                // With both editing and inputActive off, keys go to the InputHandler that matches
                // the field's constraints. When that handler does not consume a key, editing ends
                // and the key falls through to navigation below.
                if (!WebGameScreen.editing && !WebGameScreen.inputActive) {
                    if (this.currentInput.editing) {
                        new StringBuffer().append("inputElement.getShowValue():").append(this.currentInput.showValue).toString();
                        new StringBuffer().append("inputElement.getValue():").append(this.currentInput.value).toString();
                        new StringBuffer().append("anyInputField.getString():").append(WebGameScreen.longTextInput.getString()).toString();
                        // PASSWORD (65536) uses textInput, ANY (0) uses longTextInput and NUMERIC
                        // (2) uses numericInput; other constraints fall through without ending
                        // editing.
                        switch (this.currentInput.getConstraints()) {
                            case 65536: {
                                if (WebGameScreen.textInput.handleKey(n, n2, this.currentInput)) {
                                    return;
                                }
                                this.currentInput.editing = false;
                                break;
                            }
                            case 0: {
                                if (WebGameScreen.longTextInput.handleKey(n, n2, this.currentInput)) {
                                    return;
                                }
                                this.currentInput.editing = false;
                                break;
                            }
                            case 2: {
                                if (WebGameScreen.numericInput.handleKey(n, n2, this.currentInput)) {
                                    return;
                                }
                                this.currentInput.editing = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    else if (n2 == 8) {
                        this.currentInput.editing = true;
                        return;
                    }
                }
                else if (n2 == 8) {
                    this.showInputBox(this.currentInput, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 ", (this.currentInput.getConstraints() == 65536) ? "" : this.currentInput.value, this.currentInput.getConstraints());
                    return;
                }
            }
            // From here on, keys are navigation or soft keys, mapped by mapKey to codes 1 to 7.
            final int map2 = mapKey(n2, n);
            switch (map2) {
                case 1: {
                    // In page mode, up moves focus backward. In menu mode the highlight moves up
                    // and wraps from 0 to the last row, skipping row 2 when there is no next page;
                    // for example, from 3 it lands on 1.
                    switch (this.mode) {
                        case 0: {
                            this.netHandler.moveBackward(0);
                            return;
                        }
                        case 1: {
                            this.menuIndex = ((this.menuIndex <= 0) ? (this.menuItems.length - 1) : (this.menuIndex - 1));
                            if (this.menuIndex == 2 && !this.hasNextPage()) {
                                --this.menuIndex;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                case 2: {
                    // Down moves focus forward in page mode. In the menu it wraps from the last
                    // row to 0 and skips row 2 in the same way; for example, from 1 it lands on 3.
                    switch (this.mode) {
                        case 0: {
                            this.netHandler.moveForward(1);
                            return;
                        }
                        case 1: {
                            this.menuIndex = ((this.menuIndex + 1 >= this.menuItems.length) ? 0 : (this.menuIndex + 1));
                            if (this.menuIndex == 2 && !this.hasNextPage()) {
                                ++this.menuIndex;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                // Left and right move focus only in page mode; in menu mode they do nothing.
                case 3: {
                    if (this.mode == 0) {
                        this.netHandler.moveBackward(2);
                        return;
                    }
                    break;
                }
                case 4: {
                    if (this.mode == 0) {
                        this.netHandler.moveForward(3);
                        return;
                    }
                    break;
                }
                case 5: {
                    // In page mode, fire sends the focused request; sendRequest ignores null when
                    // nothing is focused.
                    if (this.mode == 0) {
                        new StringBuffer().append("===== dealRequest link!=== type = ").append((selected == null) ? -1 : selected.type).toString();
                        this.sendRequest(this.netHandler.getSelected());
                        return;
                    }
                    // fire in the menu acts like the left soft key
                    n = 6;
                    continue;
                }
                case 6:
                case 7: {
                    // During a transfer the soft keys go to handleSoftKey, which handles only the
                    // menu and cancelling.
                    if (WebGameScreen.state != 0) {
                        this.handleSoftKey(map2);
                        return;
                    }
                    final int n4 = map2;
                    if (n4 == 6) {
                        // Action 0 opens the soft-key menu at row 0, refreshes loggedIn and row
                        // 4's caption from the session, and sets the soft keys to actions 1 and 3.
                        switch (this.leftAction) {
                            case 0:
                                this.menuIndex = 0;
                                if (Config.session != null && Config.session.get("_uid") != null) {
                                    this.loggedIn = true;
                                    this.menuItems[4] = "5. \u0432\u044b\u0439\u0442\u0438";
                                }
                                else {
                                    this.loggedIn = false;
                                    this.menuItems[4] = "5.QQ \u043b\u043e\u0433\u0438\u043d";
                                }
                                this.mode = 1;
                                this.setSoftKeys(1, 3);
                                break;
                            // Action 1 closes the menu and runs the highlighted row.
                            case 1:
                                this.mode = 0;
                                this.executeMenuItem();
                                break;
                            case 7:
                                this.sendRequest(WebGameScreen.currentRequest);
                                Config.webMode = false;
                                Config.canvas = new ForumCanvas();
                                break;
                            default:
                                return;
                        }
                    }
                    else if (n4 == 7) {
                        switch (this.rightAction) {
                            // Action 3 closes the menu; the right key becomes action 5 when there
                            // is history to go back to, and 6 otherwise.
                            case 3:
                                this.mode = 0;
                                this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
                                return;
                            // Steps back one history entry and re-renders its stored data without
                            // a network request; once pageIndex reaches 0, the right key loses its
                            // back action.
                            case 5: {
                                new StringBuffer().append("==== go back, pageStack.size() = ").append(this.pageStack.size()).append("curPageId = ").append(WebGameScreen.pageIndex).toString();
                                if (WebGameScreen.pageIndex > 0 && WebGameScreen.pageIndex < this.pageStack.size()) {
                                    --WebGameScreen.pageIndex;
                                    this.renderResponse(((Page)this.pageStack.elementAt(WebGameScreen.pageIndex)).data);
                                }
                                if (!hasPrevPage()) {
                                    this.setSoftKeys(0, 6);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
                default: {
                    break;
                }
            }
            return;
        }
    }
    
    /**
     * Empties numericInput and longTextInput; textInput is handled by initInputs.
     */
    static void clearInputs() {
        WebGameScreen.numericInput.setString("");
        WebGameScreen.longTextInput.setString("");
    }
    
    /**
     * Empties textInput, sets its input mode to 1 and deactivates it.
     */
    static void initInputs() {
        WebGameScreen.textInput.setString("");
        WebGameScreen.textInput.inputMode = 1;
        WebGameScreen.textInput.setActive(false);
    }
    
    /**
     * Shows a native TextBox titled s, with initial text s2, the element's maxSize and the given
     * constraints, and listens to it through commandAction. The current displayable is saved first
     * so OK or Back can restore it, and the soft keys are reset for the return to the canvas.
     */
    private void showInputBox(final InputElement currentInput, final String s, final String s2, final int constraints) {
        this.inputBox = new TextBox(s, s2, currentInput.maxSize, constraints);
        this.inputBox.addCommand(WebGameScreen.okCommand);
        this.inputBox.addCommand(WebGameScreen.backCommand);
        this.inputBox.setCommandListener(this);
        this.savedDisplayable = this.display.getCurrent();
        this.display.setCurrent(this.inputBox);
        this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
    }
    
    /**
     * Acts on a request according to its type: 1 edits an input, 0, 2, 5 and 9 open a link or send
     * a packet, 7 leaves the portal, and other types are ignored, as is null. currentRequest is
     * assigned before each sendBytes because buildUrl and onResponse read it.
     */
    public final void sendRequest(final Request currentRequest) {
        if (currentRequest == null) {
            return;
        }
        switch (currentRequest.type) {
            // Input request: only popupMode 1 opens a TextBox here; other inputs are edited inline
            // through handleKey.
            case 1: {
                WebGameScreen.state = 0;
                this.currentInput = (InputElement)currentRequest.element;
                if (this.currentInput.popupMode == 1) {
                    this.showInputBox(this.currentInput, this.currentInput.title, this.currentInput.value, this.currentInput.getConstraints());
                    return;
                }
                break;
            }
            case 0:
            case 2:
            case 5:
            case 9: {
                // A type-2 request is dropped while no text has been entered in a TextBox.
                if (currentRequest.type == 2 && WebGameScreen.lastInput.equals("")) {
                    WebGameScreen.state = 0;
                    return;
                }
                if (!currentRequest.path.equals("")) {
                    // A path that begins with http is handed to Util.openUrl instead of being
                    // fetched; other paths are appended to serverUrl by buildUrl.
                    if (currentRequest.path.substring(0, 4).equals("http")) {
                        Util.openUrl(currentRequest.path);
                        WebGameScreen.state = 0;
                        return;
                    }
                    final byte[] packet = encodePacket(currentRequest);
                    WebGameScreen.currentRequest = currentRequest;
                    this.sendBytes(packet, 0);
                    return;
                }
                else {
                    // With no path, command 4095 on an action leaves the portal instead of
                    // sending; in every other case prepare() runs before encoding.
                    if (!currentRequest.action.equals("")) {
                        if (currentRequest.command == 4095) {
                            WebGameScreen.state = 0;
                            this.reset();
                            return;
                        }
                        currentRequest.prepare();
                        final byte[] packet2 = encodePacket(currentRequest);
                        WebGameScreen.currentRequest = currentRequest;
                        this.sendBytes(packet2, 0);
                        return;
                    }
                    else {
                        currentRequest.prepare();
                        final byte[] packet3 = encodePacket(currentRequest);
                        WebGameScreen.currentRequest = currentRequest;
                        this.sendBytes(packet3, 0);
                        return;
                    }
                }
            }
            // Type 7 leaves the portal.
            case 7: {
                this.reset();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Requests command 26 for n 1 and command 27 for n 2; any other n keeps the Request's default
     * command. _uid and _sid are always sent, as empty strings when the session lacks them.
     */
    protected final void requestList(final int n) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        if (n == 1) {
            currentRequest.command = 26;
        }
        else if (n == 2) {
            currentRequest.command = 27;
        }
        this.sendRequest(currentRequest);
    }
    
    /**
     * Sends command 28 with type, size and withDataValue as decimal strings, plus the session ids.
     */
    protected final void requestTypeSize(final int i, final int j, final int v) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        currentRequest.params.put("type", String.valueOf(i));
        currentRequest.params.put("size", String.valueOf(j));
        currentRequest.params.put("withDataValue", String.valueOf(v));
        currentRequest.command = 28;
        this.sendRequest(currentRequest);
    }
    
    /**
     * Sends command 25 with _oppUin set to str, plus the session ids.
     */
    protected final void requestOpponent(final String str) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        currentRequest.params.put("_oppUin", str);
        currentRequest.command = 25;
        this.sendRequest(currentRequest);
    }
    
    /**
     * Sends command 24 with the opponent id, the opponent score as a decimal string and the data
     * key, plus the session ids.
     */
    protected final void requestSaveScore(final String oppUin, final String dataKey, final int oppScore) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        currentRequest.params.put("_oppUin", oppUin);
        currentRequest.params.put("_oppScore", String.valueOf(oppScore));
        currentRequest.params.put("_dataKey", dataKey);
        currentRequest.command = 24;
        this.sendRequest(currentRequest);
    }
    
    /**
     * Sends command 11 with the score, opponent, winner and data fields. confirmCancel makes a
     * cancel ask first, and showStatus shows the progress and error pages. Exceptions from
     * sendRequest are printed, and the method returns true in every case.
     */
    public final boolean submitResult(final int i, final String oppUin, final int j, final int k, final String dataKey, final String dataValue, final String extInfo) {
        final Request currentRequest = new Request();
        this.confirmCancel = true;
        currentRequest.type = 0;
        WebGameScreen.showStatus = true;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        currentRequest.params.put("_score", String.valueOf(i));
        currentRequest.params.put("_oppUin", oppUin);
        currentRequest.params.put("_oppScore", String.valueOf(j));
        currentRequest.params.put("_winner", String.valueOf(k));
        currentRequest.params.put("_dataKey", dataKey);
        currentRequest.params.put("_dataValue", dataValue);
        currentRequest.params.put("_extInfo", extInfo);
        currentRequest.command = 11;
        try {
            this.sendRequest(currentRequest);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * True when any page lies behind the current one; false when pageIndex is 0 or -1.
     */
    private static boolean hasPrevPage() {
        return WebGameScreen.pageIndex > 0;
    }
    
    /**
     * For example, with size 3, pageIndex 1 gives true and 2 gives false; an empty history with
     * pageIndex -1 gives false.
     */
    private boolean hasNextPage() {
        return WebGameScreen.pageIndex < this.pageStack.size() - 1;
    }
    
    /**
     * Sends command 15 with goodsid, qdcount and the session's _uid, _sid and _pwd, each sent as
     * an empty string when absent.
     */
    public final void buyGoods(final String str, final String s) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (Config.session.get("_uid") == null) {
            currentRequest.params.put("_uid", "");
        }
        else {
            currentRequest.params.put("_uid", Config.session.get("_uid"));
        }
        if (Config.session.get("_sid") == null) {
            currentRequest.params.put("_sid", "");
        }
        else {
            currentRequest.params.put("_sid", Config.session.get("_sid"));
        }
        if (Config.session.get("_pwd") == null) {
            currentRequest.params.put("_pwd", "");
        }
        else {
            currentRequest.params.put("_pwd", Config.session.get("_pwd"));
        }
        currentRequest.params.put("goodsid", str);
        currentRequest.params.put("qdcount", s);
        currentRequest.command = 15;
        this.sendRequest(currentRequest);
    }
    
    /**
     * Repaints the web canvas only when something other than Config.gameScreen is on display.
     */
    public final void repaintIfNeeded() {
        if (Config.canvas == null) {
            return;
        }
        if (this.display != null && this.display.getCurrent() != null && Config.gameScreen != null && this.display.getCurrent() != Config.gameScreen) {
            ((Canvas)Config.canvas).repaint();
        }
    }
    
    /**
     * Paints back to front: the background, layer 0, the page from NetHandler, the bottom bar,
     * layer 2, the progress bar or clock, the soft-key captions, the menu box, and the popup last
     * so it covers everything else.
     */
    final void paint(final Graphics graphics) {
        graphics.setFont(Util.font);
        graphics.setColor(Config.bgColor);
        graphics.fillRect(0, 0, WebGameScreen.screenWidth, WebGameScreen.screenHeight);
        Config.paintLayer(graphics, 0);
        if (this.netHandler != null) {
            this.netHandler.paint(graphics);
        }
        // Resets the clip after NetHandler has painted, so the bar and overlays can use the whole
        // screen.
        graphics.setClip(0, 0, WebGameScreen.screenWidth, WebGameScreen.screenHeight);
        // The bar is screenWidth minus 84 wide, capped at 112, and centred: width 176 gives a
        // 92-pixel bar at x 42, and width 240 gives 112 pixels at x 64.
        final int n2 = (WebGameScreen.screenWidth - 84 > 112) ? 112 : (WebGameScreen.screenWidth - 84);
        final int n = WebGameScreen.screenWidth - n2 >> 1;
        paintBackground(graphics, 0, WebGameScreen.screenHeight - WebGameScreen.rowHeight, WebGameScreen.screenWidth, WebGameScreen.rowHeight);
        Config.paintLayer(graphics, 2);
        graphics.setColor(Config.textColor);
        if (WebGameScreen.state != 0) {
            // progress bar while a request is running
            graphics.setColor(268068);
            graphics.fillRect(n, 0 + WebGameScreen.screenHeight - WebGameScreen.rowHeight + 2, n2, Util.font.getHeight());
            // The filled part is progressPercent of the bar width; for example, 50 percent of 92
            // is 46 pixels.
            Config.fillGradient(graphics, n + 1, 0 + WebGameScreen.screenHeight - WebGameScreen.rowHeight + 2, WebGameScreen.progressPercent * n2 / 100, Util.font.getHeight(), Config.progressColor);
            graphics.setColor(Config.borderColor);
            graphics.drawRect(n, 0 + WebGameScreen.screenHeight - WebGameScreen.rowHeight + 2, n2, Util.font.getHeight());
            graphics.setColor(Config.textColor);
            // Anchor 17 is HCENTER plus TOP, which centres the text on the screen.
            graphics.drawString(new StringBuffer().append("\u0412\u044b\u043f-\u043d\u043e: ").append(WebGameScreen.progressPercent).append("%").toString(), WebGameScreen.screenWidth >> 1, 0 + WebGameScreen.screenHeight - WebGameScreen.rowHeight + 5, 17);
        }
        else {
            // clock when idle
            final int n3 = WebGameScreen.screenHeight - WebGameScreen.rowHeight + 5;
            final int n4 = WebGameScreen.screenWidth >> 1;
            graphics.setColor(Config.clockColor);
            this.calendar = Calendar.getInstance();
            // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE. Both are zero-padded, so 9:05
            // prints as 09 : 05.
            final int hour = this.calendar.get(11);
            final int minute = this.calendar.get(12);
            String str = (hour < 10) ? new StringBuffer().append("0").append(hour).toString() : new StringBuffer().append("").append(hour).toString();
            graphics.drawString(new StringBuffer().append(new StringBuffer().append(str).append(" : ").toString()).append((minute < 10) ? new StringBuffer().append("0").append(minute).toString() : new StringBuffer().append("").append(minute).toString()).toString(), n4, n3, 17);
        }
        if (this.menuOpen) {
            // Anchors 20 (TOP plus LEFT) and 24 (TOP plus RIGHT) pin the captions 5 pixels from
            // each edge.
            graphics.drawString(this.leftLabel, 5, WebGameScreen.screenHeight - WebGameScreen.rowHeight + 3, 20);
            graphics.drawString(this.rightLabel, WebGameScreen.screenWidth - 5, WebGameScreen.screenHeight - WebGameScreen.rowHeight + 3, 24);
        }
        else {
            graphics.drawString(WebGameScreen.actionLabels[this.leftAction], 5, WebGameScreen.screenHeight - WebGameScreen.rowHeight + 3, 20);
            graphics.drawString(WebGameScreen.actionLabels[this.rightAction], WebGameScreen.screenWidth - 5, WebGameScreen.screenHeight - WebGameScreen.rowHeight + 3, 24);
            // The soft-key menu box sits just above the bottom bar at the left edge. It is one row
            // per item plus 6 pixels high and 20 pixels wider than the first item, whose width
            // also centres every row.
            if (this.mode == 1) {
                final int n6 = WebGameScreen.rowHeight * this.menuItems.length + 6;
                final int n7 = Util.font.stringWidth(this.menuItems[0]);
                final int n8 = n7 + 20;
                final int height = n6;
                final int n9 = 0;
                final int y = WebGameScreen.screenHeight - WebGameScreen.rowHeight - n6;
                final int menuBoxWidth = n7;
                final String[] menuItems = this.menuItems;
                final int selectedMenuItem = this.menuIndex;
                final Graphics g = graphics;
                this.paintMenuBox(g, n8, height, n9, y, menuBoxWidth, menuItems, selectedMenuItem);
            }
        }
        if (this.menuOpen) {
            this.paintMenu(graphics);
        }
    }
    
    /**
     * Sizes the popup as the font height plus 4 per line, plus one title row and 8 pixels, and
     * places it just above the bottom bar; for example, font 12, rowHeight 18 and two lines give
     * 58 pixels. The title row gets a gradient, and each wrapped line is drawn font height plus 4
     * below the one before.
     */
    private void paintMenu(final Graphics graphics) {
        final int n = (Util.font.getHeight() + 4) * this.menuLines.length + WebGameScreen.rowHeight + 8;
        final int y = WebGameScreen.screenHeight - n - WebGameScreen.rowHeight;
        graphics.setColor(731974);
        graphics.fillRect(0, y, WebGameScreen.screenWidth, n);
        Config.fillGradient(graphics, 0, y, WebGameScreen.screenWidth, WebGameScreen.rowHeight, Config.titleColor);
        graphics.setColor(666180);
        graphics.drawRect(0, y, WebGameScreen.screenWidth - 1, n - 1);
        graphics.setColor(1924759);
        graphics.drawRect(1, y + 1, WebGameScreen.screenWidth - 3, n - 3);
        graphics.setColor(731972);
        graphics.drawLine(4, y + WebGameScreen.rowHeight, WebGameScreen.screenWidth - 4, y + WebGameScreen.rowHeight);
        graphics.setColor(1004935);
        graphics.drawLine(4, y + WebGameScreen.rowHeight + 1, WebGameScreen.screenWidth - 4, y + WebGameScreen.rowHeight + 1);
        final int n2 = y + 4;
        graphics.setColor(16750848);
        graphics.drawString("\u0421\u043e\u0432\u0435\u0442: ", 8, n2, 20);
        int height = n2 + WebGameScreen.rowHeight;
        for (int i = 0; i < this.menuLines.length; ++i) {
            graphics.drawString(this.menuLines[i], 8, height, 20);
            height += Util.font.getHeight() + 4;
        }
    }
    
    /**
     * Builds the URL for currentRequest, so that field must be set first. A request with neither a
     * path nor an action goes to a fixed endpoint under the base URL; otherwise its path or action
     * is appended.
     */
    private static String buildUrl() {
        if (WebGameScreen.serverUrl == null || WebGameScreen.serverUrl.equals("")) {
            WebGameScreen.serverUrl = WebGameScreen.defaultUrl;
        }
        if (WebGameScreen.useTestServer) {
            WebGameScreen.serverUrl = "http://game-test.example/";
        }
        if (WebGameScreen.currentRequest.path.equals("") && WebGameScreen.currentRequest.action.equals("")) {
            return new StringBuffer().append(WebGameScreen.serverUrl).append("sngame/svtdo2").toString();
        }
        final String c = (WebGameScreen.currentRequest.path == "") ? WebGameScreen.currentRequest.action : WebGameScreen.currentRequest.path;
        return new StringBuffer().append(WebGameScreen.serverUrl).append(c).toString();
    }
    
    /**
     * Starts an HTTP transfer of message. Any running transfer is cancelled, the counters are
     * zeroed, state becomes 1 and the soft-key menu closes, with the right key set to action 3. A
     * null message, as from a failed encodePacket, is sent as GET; anything else is sent as POST.
     */
    private void sendBytes(final byte[] message, final int n) {
        if (WebGameScreen.state == 1) {
            this.loader.cancel();
        }
        // Zeroing elapsedTicks matters because a stale value above 300 would make onResponse drop
        // the new reply.
        WebGameScreen.bytesReceived = 0;
        this.elapsedTicks = 0;
        WebGameScreen.progressPercent = 0;
        WebGameScreen.tickCount = 0;
        WebGameScreen.progressDone = false;
        WebGameScreen.state = 1;
        this.mode = 0;
        this.setSoftKeys(0, 3);
        final HttpTask httpTask = new HttpTask(buildUrl(), message, this);
        if (message == null) {
            httpTask.setMethod("GET");
        }
        else {
            httpTask.setMethod("POST");
        }
        if (WebGameScreen.showStatus) {
            this.showMessage("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435...");
        }
        this.loader.start(httpTask);
        Util.log("Morgan", new StringBuffer().append("Send data, URL = ").append(buildUrl()).append(" message size = ").append((message == null) ? " null " : String.valueOf(message.length)).toString());
    }
    
    // Packet: 0x02, length, header fields, client id, uuid, command, body, 0x03
    private static byte[] encodePacket(final Request request) {
        // Returns null for a null request or when the params cannot be serialized. The offsets
        // give the field layout: the length at 1, a short at 5, values at 7, 11 and 15, the client
        // length at 19, and the client bytes from 21, cut to 32 bytes.
        if (request == null) {
            return null;
        }
        final byte[] body = Util.serialize(request.params);
        if (body == null) {
            return null;
        }
        // Client info beyond 32 bytes is dropped, and the length field records the truncated
        // length.
        final byte[] client = Util.convert(Config.clientInfo);
        final int clientLength = (client.length > 32) ? 32 : client.length;
        String s = "";
        // A session without _uuid sends a zero-length uuid field.
        if (Config.session.containsKey("_uuid")) {
            s = (String)Config.session.get("_uuid");
        }
        byte[] uuid = new byte[0];
        try {
            uuid = s.getBytes("UTF-8");
        }
        catch (Exception ex) {
            try {
                uuid = s.getBytes("UTF-8");
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            ex.printStackTrace();
        }
        // For example, 10 client bytes, no uuid and a 50-byte body give 10 + 21 + 2 + 0 + 4 + 2 +
        // 50 + 1 = 90 bytes.
        final int total = clientLength + 21 + 2 + uuid.length + 4 + 2 + body.length + 1;
        final short command = request.command;
        final byte[] packet = new byte[total];
        packet[0] = 2;
        Util.write(packet, 1, total);
        Util.write(packet, 5, (short)100);
        Util.write(packet, 7, 4L);
        Util.write(packet, 11, Config.productId);
        Util.write(packet, 15, Config.channelId);
        Util.write(packet, 19, (short)clientLength);
        Util.write(packet, 21, client, clientLength);
        int offset = clientLength + 21;
        Util.write(packet, offset, (short)uuid.length);
        offset += 2;
        Util.write(packet, offset, uuid, uuid.length);
        offset += uuid.length;
        // Four zero bytes sit between the uuid and the command.
        Util.write(packet, offset, 0L);
        offset += 4;
        Util.write(packet, offset, command);
        offset += 2;
        Util.write(packet, offset, body, body.length);
        offset += body.length;
        packet[offset] = 3;
        // The final offset must equal the computed total; a mismatch returns null, which sendBytes
        // then sends as a GET.
        if (total != ++offset) {
            return null;
        }
        // The finished frame goes through Util.convert before it is returned.
        return Util.convert(packet);
    }
    
    /**
     * Sends command n, cast to short, with empty params and with _uid and _sid listed in
     * requiredKeys, and sets requesting.
     */
    final void sendCommand(final int n) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        currentRequest.params = new Hashtable();
        if (currentRequest.requiredKeys == null) {
            currentRequest.requiredKeys = new Vector();
        }
        if (!currentRequest.requiredKeys.contains("_uid")) {
            currentRequest.requiredKeys.addElement("_uid");
        }
        if (!currentRequest.requiredKeys.contains("_sid")) {
            currentRequest.requiredKeys.addElement("_sid");
        }
        currentRequest.command = (short)n;
        WebGameScreen.requesting = true;
        this.sendRequest(currentRequest);
    }
    
    /**
     * Sends command 19 with the type parameter and with _uid and _sid listed in requiredKeys;
     * exceptions from sendRequest are printed and swallowed.
     */
    final void sendTypeRequest(final int i) {
        final Request currentRequest = new Request();
        currentRequest.type = 0;
        if (currentRequest.requiredKeys == null) {
            currentRequest.requiredKeys = new Vector();
        }
        if (!currentRequest.requiredKeys.contains("_uid")) {
            currentRequest.requiredKeys.addElement("_uid");
        }
        if (!currentRequest.requiredKeys.contains("_sid")) {
            currentRequest.requiredKeys.addElement("_sid");
        }
        currentRequest.params = new Hashtable();
        currentRequest.params.put("type", String.valueOf(i));
        currentRequest.command = 19;
        WebGameScreen.requesting = true;
        try {
            this.sendRequest(currentRequest);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shows message as a page made of n spacer elements followed by one text element, so it
     * replaces the page content without entering the history. A null message becomes a default
     * network-error text.
     */
    private void showMessage(String message) {
        if (message == null) {
            message = "\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 \u0441\u0435\u0442\u0438, \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u043f\u043e\u0437\u0436\u0435.";
        }
        // blank rows above the message so it appears vertically centred
        int n = Config.height / Font.getDefaultFont().getHeight() >> 1;
        final int stringWidth = Font.getDefaultFont().stringWidth(message);
        int n2 = 8;
        // A message wider than the screen starts half its wrapped line count higher and at x 8;
        // for example, 400 pixels on a 176-pixel screen makes 3 lines and moves it 1 row up. A
        // narrower message is centred; for example, 100 pixels on 176 gives x 38.
        if (stringWidth > Config.width) {
            if ((n -= (stringWidth / Config.width + 1) / 2) < 0) {
                n = 0;
            }
        }
        else {
            n2 = (Config.width - stringWidth >> 1);
        }
        final Hashtable[] pageData = new Hashtable[n + 1];
        for (int i = 0; i < n; ++i) {
            pageData[i] = new Hashtable();
            // Element types come from Labels.elementTypes: index 4 for the spacers and index 0 for
            // the text, whose value goes in va and its x offset in xo.
            pageData[i].put("tpp", Labels.elementTypes[4]);
        }
        pageData[pageData.length - 1] = new Hashtable();
        pageData[pageData.length - 1].put("tpp", Labels.elementTypes[0]);
        pageData[pageData.length - 1].put("va", message);
        pageData[pageData.length - 1].put("xo", String.valueOf(n2));
        this.pageData = null;
        this.pageData = pageData;
        this.renderResponse(this.pageData);
    }
    
    /**
     * The captions follow on their own because paint reads actionLabels at these indexes.
     */
    private void setSoftKeys(final int leftAction, final int rightAction) {
        this.leftAction = leftAction;
        this.rightAction = rightAction;
    }
    
    /**
     * n and n2 are the box width and height, y is its top, and n4 is the text width used to centre
     * every row; the selected row n5 gets a gradient and its own text colour.
     */
    private void paintMenuBox(final Graphics graphics, final int n, final int n2, final int n3, final int y, final int n4, final String[] array, final int n5) {
        graphics.setColor(Config.menuBgColor);
        graphics.fillRect(0, y, n, n2);
        graphics.setColor(534079);
        graphics.drawRect(0, y, n - 1, n2 - 1);
        graphics.setColor(Config.menuBorderColor);
        graphics.drawRect(1, y + 1, n - 3, n2 - 3);
        graphics.setColor(1991325);
        graphics.drawRect(1, y + 1, n - 3, n2 - 3);
        for (int i = 0; i < array.length; ++i) {
            if (i == n5) {
                Config.fillGradient(graphics, 3, y + 2 + WebGameScreen.rowHeight * i, n - 7, WebGameScreen.rowHeight, Config.selectColor);
                graphics.setColor(Config.selectedTextColor);
            }
            else {
                graphics.setColor(Config.menuTextColor);
            }
            // "forward" is greyed out when there is no next page
            if (i == 2 && !this.hasNextPage()) {
                graphics.setColor(9803157);
            }
            // Text x is half of n minus n4; with n = n4 + 20 from paint, this is 10.
            graphics.drawString(array[i], 0 + (n - n4 >> 1), y + 4 + WebGameScreen.rowHeight * i, 20);
        }
    }
    
    /**
     * Called periodically. While a transfer runs and no reply has come, the bar gains 1 percent
     * every eighth tick up to 40, and after 300 ticks the transfer times out, so the bar reaches
     * 38 percent by the 301st tick. After onResponse, the bar gains 15 per tick up to 100, and the
     * transfer finishes once the page has rendered.
     */
    public final void tick() {
        if (WebGameScreen.state != 0) {
            if (WebGameScreen.progressDone) {
                WebGameScreen.progressPercent += 15;
                if (WebGameScreen.progressPercent > 100) {
                    WebGameScreen.progressPercent = 100;
                }
                // Finishing waits for every condition; until then the bar stays at 100 and state
                // stays nonzero.
                if (WebGameScreen.progressPercent == 100 && this.rendered && !WebGameScreen.currentRequest.noCache && Config.canvas != null && WebGameScreen.ready) {
                    this.finishTransfer();
                    return;
                }
            }
            else {
                if (WebGameScreen.progressPercent < 40 && WebGameScreen.tickCount++ % 8 == 0) {
                    ++WebGameScreen.progressPercent;
                }
                ++this.elapsedTicks;
                // Timeout: an error page appears when showStatus is set, then the loader is
                // cancelled and the transfer closed.
                if (this.elapsedTicks > 300) {
                    if (WebGameScreen.showStatus) {
                        this.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f!");
                    }
                    this.loader.cancel();
                    this.finishTransfer();
                }
            }
        }
    }
    
    /**
     * Returns to idle page mode and restores the default soft keys: menu on the left, and action 5
     * on the right when there is history, otherwise 6.
     */
    private void finishTransfer() {
        WebGameScreen.state = 0;
        this.mode = 0;
        this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
    }
    
    /**
     * Handles the soft keys while a transfer runs, and the right key passed on from the cancel
     * popup. n is 7 for the right key and 6 for the left; any other value is ignored.
     */
    private void handleSoftKey(final int n) {
        if (n == 7) {
            if (this.mode == 1) {
                switch (this.rightAction) {
                    // In the menu, action 3 closes it but keeps the right key as cancel (3), since
                    // the transfer is still running.
                    case 3: {
                        this.mode = 0;
                        this.setSoftKeys(0, 3);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            else {
                // While confirmCancel is set, as after submitResult, cancelling first asks through
                // the popup in mode 1.
                if (this.confirmCancel) {
                    this.showMenu(1, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u044b\u0433\u0440\u0443\u0437\u043a\u0443?");
                    return;
                }
                // Cancel: stops the loader, returns to idle, shows a notice when showStatus is
                // set, and, when pageIndex is above 0, drops the entry at pageIndex and steps back
                // one.
                this.loader.cancel();
                this.finishTransfer();
                if (WebGameScreen.showStatus) {
                    this.showMessage("\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e! \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430 \u0438\u043b\u0438 \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u0432 \u0438\u0433\u0440\u0443.");
                }
                if (WebGameScreen.pageIndex > 0 && WebGameScreen.pageIndex < this.pageStack.size()) {
                    this.pageStack.removeElementAt(WebGameScreen.pageIndex);
                    --WebGameScreen.pageIndex;
                    return;
                }
            }
        }
        else {
            if (n != 6) {
                return;
            }
            switch (this.leftAction) {
                // Opens the soft-key menu exactly as handleKey does.
                case 0: {
                    this.menuIndex = 0;
                    if (Config.session != null && Config.session.get("_uid") != null) {
                        this.loggedIn = true;
                        this.menuItems[4] = "5. \u0432\u044b\u0439\u0442\u0438";
                    }
                    else {
                        this.loggedIn = false;
                        this.menuItems[4] = "5.QQ \u043b\u043e\u0433\u0438\u043d";
                    }
                    this.mode = 1;
                    this.setSoftKeys(1, 3);
                    return;
                }
                // Action 1 here closes the menu without running the row, and the right key stays
                // as cancel.
                case 1: {
                    this.mode = 0;
                    this.setSoftKeys(0, 3);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    /**
     * Runs the highlighted soft-key menu row, unless confirmCancel is set, in which case the
     * cancel popup opens instead. Rows: 0 sends command 10, 1 reloads, 2 moves forward in history,
     * 3 fetches the help page, 4 asks to log out or fetches the login page, and 5 leaves the
     * portal. mode ends at 0 on every path.
     */
    private void executeMenuItem() {
        if (WebGameScreen.showStatus) {
            this.netHandler.clear();
        }
        if (this.confirmCancel) {
            this.showMenu(1, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0432\u044b\u0433\u0440\u0443\u0437\u043a\u0443?");
        }
        else {
            switch (this.menuIndex) {
                case 2: {
                    new StringBuffer().append("==== go forward pageStack.size() = ").append(this.pageStack.size()).append("curPageId = ").append(WebGameScreen.pageIndex).toString();
                    // Forward re-renders the next stored page without a network request, and only
                    // when such a page exists.
                    if (WebGameScreen.pageIndex < this.pageStack.size() - 1) {
                        ++WebGameScreen.pageIndex;
                        this.renderResponse(((Page)this.pageStack.elementAt(WebGameScreen.pageIndex)).data);
                    }
                    this.mode = 0;
                    this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
                    break;
                }
                case 3: {
                    // The help page is requested only while pageData and netHandler are set;
                    // otherwise nothing is sent.
                    if (this.pageData != null && this.netHandler != null) {
                        final Request currentRequest = new Request();
                        currentRequest.path = "sngame/xml/help.xml";
                        currentRequest.command = 1;
                        this.sendRequest(currentRequest);
                    }
                    this.mode = 0;
                    this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
                    break;
                }
                case 4: {
                    // A logged-in user gets the logout popup in mode 0, which handleKey handles.
                    if (this.loggedIn) {
                        this.showMenu(0, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u044b\u0439\u0442\u0438?");
                    }
                    else if (this.pageData != null && this.netHandler != null) {
                        final Request currentRequest2 = new Request();
                        currentRequest2.path = "sngame/xml/login.xml";
                        currentRequest2.command = 1;
                        this.sendRequest(currentRequest2);
                    }
                    this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
                    break;
                }
                case 5: {
                    // Setting exitRequested makes reset blank respCode and msg in the session.
                    this.exitRequested = true;
                    this.reset();
                    break;
                }
                case 1: {
                    // reload the current page
                    if (WebGameScreen.pageIndex >= 0 && WebGameScreen.pageIndex < this.pageStack.size()) {
                        // The request stored with the shown page is sent again. With an empty
                        // history the last currentRequest is used, and nothing is sent when that
                        // is null.
                        WebGameScreen.currentRequest = ((Page)this.pageStack.elementAt(WebGameScreen.pageIndex)).request;
                    }
                    final Request currentRequest3 = WebGameScreen.currentRequest;
                    if (currentRequest3 != null) {
                        currentRequest3.prepare();
                        this.sendBytes(encodePacket(currentRequest3), 1);
                    }
                    this.mode = 0;
                    this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
                    break;
                }
                case 0: {
                    // Sends command 10 with the session ids; the right key becomes cancel (3) when
                    // there is no history, and back otherwise.
                    this.sendCommand(10);
                    this.mode = 0;
                    this.setSoftKeys(0, hasPrevPage() ? 5 : 3);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.mode = 0;
    }
    
    /**
     * Leaves the portal. It clears requesting, blanks respCode and msg when exiting, saves the
     * session, releases NetHandler, empties the history with pageIndex back at -1, turns web mode
     * off and shows Config.gameScreen. An exception during cleanup is printed, and the game screen
     * is still shown.
     */
    final void reset() {
        WebGameScreen.requesting = false;
        if (this.exitRequested) {
            Config.session.remove("respCode");
            Config.session.remove("msg");
            Config.session.put("respCode", "");
            Config.session.put("msg", "");
            this.exitRequested = false;
        }
        Util.save(Util.serialize(Config.session));
        try {
            this.netHandler.release();
            this.pageData = null;
            this.savedDisplayable = null;
            if (this.pageStack.size() > 0) {
                this.pageStack.removeAllElements();
                WebGameScreen.pageIndex = -1;
            }
            Config.webMode = false;
            Config.canvas = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.display.setCurrent(Config.gameScreen);
    }
    
    /**
     * OK copies the TextBox text into the input element and into lastInput; Back leaves the value
     * alone. Both restore the saved displayable, put the canvas back into full-screen mode, and
     * clear currentInput and savedDisplayable; other commands do nothing.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == WebGameScreen.okCommand) {
            // instanceof is false for null, so OK without an input element only restores the
            // screen.
            if (this.currentInput instanceof InputElement) {
                this.currentInput.setValue(this.inputBox.getString());
                WebGameScreen.lastInput = this.inputBox.getString();
                this.inputBox = null;
            }
            this.display.setCurrent(this.savedDisplayable);
            ((Canvas)Config.canvas).setFullScreenMode(true);
            this.currentInput = null;
            this.savedDisplayable = null;
        }
        else if (command == WebGameScreen.backCommand) {
            this.display.setCurrent(this.savedDisplayable);
            ((Canvas)Config.canvas).setFullScreenMode(true);
            this.currentInput = null;
            this.savedDisplayable = null;
        }
    }
    
    /**
     * Draws the bottom bar with its top at y n2, width n3 and height n4. Row 0 is a line, row 1
     * has pixel pairs in cornerColors stepping inward from both ends, then there is one row per
     * barColors entry from index 1 on, and the rest is filled; for example, four barColors fill
     * rows 2 to 4 and leave n4 minus 5 rows for the fill.
     */
    public static void paintBackground(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        graphics.setColor(202277);
        graphics.drawLine(0, n2, n3, n2);
        ++n5;
        for (int i = 0; i < Config.cornerColors.length; ++i) {
            graphics.setColor(Config.cornerColors[i]);
            // Pair i covers x 2i and 2i+1 from the left, mirrored from the right edge.
            graphics.drawLine(i << 1, n2 + 1, (i << 1) + 1, n2 + 1);
            graphics.drawLine(n3 - (i << 1) - 1, n2 + 1, n3 - (i << 1) - 2, n2 + 1);
        }
        ++n5;
        for (int j = 1; j < Config.barColors.length; ++j) {
            graphics.setColor(Config.barColors[j]);
            graphics.drawLine(0, n2 + n5, n3, n2 + n5);
            ++n5;
        }
        graphics.setColor(70433);
        graphics.fillRect(0, n2 + n5, n3, n4 - n5);
    }
    
    /**
     * HttpTask callback. A reply after the 300-tick timeout is ignored, and missing data shows an
     * overload notice. Otherwise the data is parsed and rendered, and a successful render is
     * cached in the history unless noCache is set. The closing lines run only when data arrived;
     * they switch tick to its fast phase and close the popup.
     */
    public final void onResponse(final HttpTask connection) {
        Util.log("Morgan", "<<<<<decode>>>>>>>");
        this.pageData = null;
        if (this.elapsedTicks > 300) {
            return;
        }
        final byte[] c = connection.getData();
        // This early return leaves progressDone false, so the transfer ends by the tick timeout or
        // by a cancel.
        if (c == null) {
            this.showMessage("\u041d\u0435 \u043c\u043e\u0433\u0443 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435. \u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d.");
            Util.log("Morgan", new StringBuffer().append("Receive data Error! code =").append(connection.responseCode).append(" error = ").append(connection.getError()).toString());
            return;
        }
        // Util.parse turns the reply bytes into the page array that renderResponse expects.
        this.pageData = Util.parse(c);
        if (this.renderResponse(this.pageData)) {
            Util.log("Morgan", "Already render the screen====>");
            if (WebGameScreen.showStatus) {
                WebGameScreen.showStatus = false;
            }
            try {
                if (this.pageData != null && !WebGameScreen.currentRequest.noCache) {
                    // keep the page in the history, dropping any forward pages
                    this.currentPage = new Page(this.pageData, WebGameScreen.pageSerial++, WebGameScreen.currentRequest);
                    // For example, size 5 with pageIndex 2 removes entries 4 and 3, leaving 3
                    // entries, and the new page is then appended at index 3.
                    final int size = this.pageStack.size();
                    if (WebGameScreen.pageIndex != size - 1) {
                        for (int i = size; i > WebGameScreen.pageIndex + 1; --i) {
                            this.pageStack.removeElementAt(i - 1);
                        }
                    }
                    // At five entries the oldest is dropped and the new page goes in at pageIndex,
                    // which stays 4 and now names the new page.
                    if (this.pageStack.size() < 5) {
                        ++WebGameScreen.pageIndex;
                        this.pageStack.addElement(this.currentPage);
                    }
                    else {
                        this.pageStack.removeElementAt(0);
                        this.pageStack.insertElementAt(this.currentPage, WebGameScreen.pageIndex);
                    }
                    new StringBuffer().append("========= Buffer the web page, curPageId = ").append(WebGameScreen.pageIndex).append(" pageStack.size() = ").append(this.pageStack.size()).toString();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            this.showMessage("\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u0436\u0435\u043d, \u0437\u0430\u0439\u0434\u0438\u0442\u0435 \u043f\u043e\u0437\u0436\u0435");
        }
        // noCache applies to one response only.
        WebGameScreen.currentRequest.noCache = false;
        WebGameScreen.ready = true;
        WebGameScreen.progressDone = true;
        this.menuOpen = false;
        this.confirmCancel = false;
    }
    
    /**
     * Shows a connection error page only when the task has an error message, and ends the transfer
     * in every case.
     */
    public final void onError(final HttpTask httpTask) {
        if (httpTask.getErrorMessage().length() > 0) {
            this.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f!");
        }
        this.finishTransfer();
    }
    
    static {
        WebGameScreen.numericInput = new InputHandler(2, 10);
        WebGameScreen.textInput = new InputHandler(0, 16);
        WebGameScreen.longTextInput = new InputHandler(0, 40);
        okCommand = new Command("\u041e\u041a", 4, 0);
        backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1);
        WebGameScreen.serverUrl = "";
        WebGameScreen.defaultUrl = "http://game.example/";
        WebGameScreen.useTestServer = false;
        WebGameScreen.requesting = false;
        WebGameScreen.showStatus = false;
        WebGameScreen.paused = false;
        WebGameScreen.editing = false;
        WebGameScreen.inputActive = false;
        new String("");
        WebGameScreen.pageSerial = 0;
        WebGameScreen.pageIndex = -1;
        WebGameScreen.lastInput = new String("");
        WebGameScreen.state = 0;
        WebGameScreen.statusText = "";
        WebGameScreen.selectedIndex = -1;
        WebGameScreen.ready = true;
        // Eight captions; positions 0 to 7 are the action codes, so reordering them changes every
        // soft-key caption.
        WebGameScreen.actionLabels = new String[] { "\u041c\u0435\u043d\u044e", "\u0412\u044b\u0431\u043e\u0440", "\u0414\u0430", "\u041e\u0442\u043c\u0435\u043d.", "\u041d\u0435\u0442", "\u041d\u0430\u0437\u0430\u0434", "", "\u041e\u041a" };
    }
    
    /**
     * Sets up the shared screen metrics, the history and NetHandler, and builds device strings:
     * platform from the microedition.platform property, screenSize as width X height from Config,
     * and three font descriptors. The Loader is created last, so it is null while the earlier
     * calls run.
     */
    WebGameScreen(final int screenWidth, final int screenHeight, final Display display) {
        this.loader = null;
        this.exitRequested = false;
        this.idle = false;
        this.menuOpen = false;
        this.leftAction = 0;
        this.rightAction = 0;
        this.menuIndex = 0;
        this.mode = 0;
        this.menuItems = new String[] { "1. \u0434\u043e\u043c\u043e\u0439", "2. \u043e\u0431\u043d\u043e\u0432.", "3. \u0432\u043f\u0435\u0440\u0435\u0434", "4. \u043f\u043e\u043c\u043e\u0449\u044c", "5. \u0432\u043e\u0439\u0442\u0438", "6. \u0432 \u0438\u0433\u0440\u0443" };
        this.inputBox = null;
        this.leftLabel = "\u041e\u041a";
        this.rightLabel = "\u041e\u0442\u043c\u0435\u043d.";
        this.pageData = null;
        this.rendered = false;
        this.pageStack = null;
        this.currentPage = null;
        this.stateA = 0;
        this.stateB = 0;
        WebGameScreen.screenWidth = screenWidth;
        WebGameScreen.screenHeight = screenHeight;
        this.menuOpen = false;
        this.confirmCancel = false;
        this.display = display;
        this.lineHeight = Util.font.getHeight();
        // rowHeight and gapHeight are the font height plus 6 and plus 3; for example, a 14-pixel
        // font gives 20 and 17.
        WebGameScreen.rowHeight = this.lineHeight + 6;
        WebGameScreen.gapHeight = this.lineHeight + 3;
        WebGameScreen.progressPercent = 0;
        WebGameScreen.progressDone = false;
        this.loggedIn = false;
        WebGameScreen.currentRequest = null;
        // Initial capacity 5 matches the history limit in onResponse.
        this.pageStack = new Vector(5);
        this.pageData = null;
        this.netHandler = new NetHandler(this);
        // pageIndex is still -1 here, so the soft keys start as actions 0 and 6.
        this.setSoftKeys(0, hasPrevPage() ? 5 : 6);
        if (this.cookies == null) {
            this.cookies = new Hashtable();
        }
        // Keeps the property text before the first '/' (character 47) when that slash is past
        // position 0, so ABC/1.0 becomes ABC; the result then gets a fixed prefix and the suffix
        // /4.
        final int index = (WebGameScreen.platform = System.getProperty("microedition.platform")).indexOf(47);
        if (index > 0) {
            WebGameScreen.platform = WebGameScreen.platform.substring(0, index);
        }
        WebGameScreen.platform = new StringBuffer().append("SN2010-").append(WebGameScreen.platform).append("/").append(4).toString();
        WebGameScreen.screenSize = new StringBuffer().append(Config.width).append("X").append(Config.height).toString();
        final String s = "\u0441\u0442\u0440\u0430\u043d\u0430";
        // Font sizes 16, 0 and 8 are LARGE, MEDIUM and SMALL. Each descriptor is the sample
        // string's width and the font height joined by X, for example 40X16.
        final Font font = Font.getFont(0, 0, 16);
        WebGameScreen.fontInfoLarge = new StringBuffer().append(font.stringWidth(s)).append("X").append(font.getHeight()).toString();
        final Font font2 = Font.getFont(0, 0, 0);
        WebGameScreen.fontInfoMedium = new StringBuffer().append(font2.stringWidth(s)).append("X").append(font2.getHeight()).toString();
        final Font font3 = Font.getFont(0, 0, 8);
        WebGameScreen.fontInfoSmall = new StringBuffer().append(font3.stringWidth(s)).append("X").append(font3.getHeight()).toString();
        this.loader = new Loader(20);
    }
}
