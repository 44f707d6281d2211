package PribeNex;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The game's entry to the community: made once by the game with its MIDlet (its JAD attributes hold
// the settings, see PribeNexApp) and its own screen, which is shown again when the forum closes.
// The *Remote calls and uploadUserData answer through the listener (InfoListener lists the types);
// the cached results are then read with the getters.
public final class PribeNex_2
{
    private final PribeNexApp app;

    public PribeNex_2(final MIDlet midlet, final Displayable gameScreen) {
        this.app = new PribeNexApp(midlet, gameScreen);
    }

    // Player list (command 28) -> notifyInfo(4), getPlayersInfo().
    public void getPlayersInfoRemote(final int type, final int size, final int withDataValue, final InfoListener listener) {
        // The listener is set before the request goes out, so the answer reaches the listener
        // passed here.
        WebGameScreen.setInfoListener(listener);
        this.app.screen.requestTypeSize(type, size, withDataValue);
    }

    public PlayerInfo[] getPlayersInfo() {
        return Config.userData;
    }

    // The logged-in user's info (command 26) -> notifyInfo(5), getUserInfo().
    public void getUserInfoRemote(final InfoListener listener) {
        WebGameScreen.setInfoListener(listener);
        this.app.screen.requestList(1);
    }

    public UserInfo getUserInfo() {
        return Config.userInfo;
    }

    // The last opponent whose info came (command 25, notifyInfo(3)).
    public UserInfo getOppUserInfo() {
        return Config.oppUserInfo;
    }

    // { result code, message } of the last reply: "0" done, "-1" refused, "" back from the forum.
    public String[] getServerRespone() {
        // This makes a new array on every call. A key missing from the session reads as "", so
        // neither entry is ever null.
        return new String[] { value("respCode"), value("msg") };
    }

    // Opens the forum on the page of this command (10: home).
    public void enterPage(final int command) {
        this.app.show(command);
    }

    // Uploads a race result (command 11) on the forum's screen, which shows the connection and lets the
    // player cancel it, and waits for the exchange to end: true when the server took the result.
    // notifyInfo(1) follows, the challenge code in getServerRespone()[1].
    public boolean uploadUserData(final int score, final String oppUin, final int oppScore, final int winner, final String dataKey, final String dataValue, final String extInfo, final InfoListener listener) {
        WebGameScreen.setInfoListener(listener);
        // Both are cleared first, so an empty respCode after the exchange can only mean no reply
        // came. Without this, a "0" left over from an earlier upload would count as success.
        Config.session.put("respCode", "");
        Config.session.put("msg", "");
        this.app.open();
        this.app.screen.submitResult(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
        this.app.waitForExchange();
        if (value("respCode").length() == 0) {
            // no reply: the connection failed, timed out or was cancelled
            Config.session.put("respCode", "-1");
            Config.session.put("msg", "Ошибка подключения!");
        }
        // Only "0" counts as taken. A "-1" refusal or any other code returns false.
        return value("respCode").equals("0");
    }

    /**
     * A missing key reads as "", never null.
     */
    private static String value(final String key) {
        final Object value = Config.session.get(key);
        return (value == null) ? "" : value.toString();
    }
}
