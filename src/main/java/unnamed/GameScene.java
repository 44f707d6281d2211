/*
 * Base class for game scenes. It shares one M3G World, Background and Graphics3D across every
 * scene and draws the hint overlay, which a repeating timer drives. It also controls the
 * message-box and SMS panels held by ImageCache, and runs an SMS purchase flow. In that flow,
 * updateSms starts a send through authenticate, onSmsResult hands a success to advanceSmsTask,
 * which grants the reward and saves, and a later key press closes the panel and restores
 * returnState. Leaderboard data arrives through PribeNex callbacks in notifyInfo. initAuth must
 * run before authenticate when authMode is 1, because that path reads from configReader.
 */
package unnamed;

import PribeNex.InfoListener;
import PribeNex.PlayerInfo;
import PribeNex.PribeNex_2;
import PribeNex.UserInfo;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * Subclasses supply init, paintScreen and update. The static fields are shared by every scene
 * instance, while the view, state and SMS fields belong to each scene.
 */
public abstract class GameScene extends FlagChain implements GameCallback, InfoListener {

	/**
	 * Text drawn by paintHint. It is replaced by setHint, setRandomHint or getRandomHint.
	 */
	private static String hintText;
	/**
	 * Created lazily by setupViewport on first use and then reused by all scenes.
	 */
	public static Graphics3D graphics3D;
	/**
	 * Created once by the first GameScene constructor, holding the shared background. Later scenes
	 * reuse it.
	 */
	public static World world;
	public static Background background;
	/**
	 * A value of -1 makes paintImage draw nothing. The constructor sets it to -1.
	 */
	private int imageIndex;
	/**
	 * Set true when updateSms starts a send in step 0, and cleared by onSmsResult whatever the
	 * outcome.
	 */
	public static boolean smsPending;
	public static PribeNex_2 pribeNex;
	public static UserInfo userInfo;
	/**
	 * Set to null by loadPlayers while a fetch is outstanding, then filled by the type 4 callback
	 * in notifyInfo.
	 */
	public static PlayerInfo[] playersInfo;
	public static int playerIndex;
	public static InfoListener infoListener;
	public static String challengeCode;
	public static int pendingCount;
	/**
	 * The category of the last loadPlayers call, used to skip repeat fetches.
	 */
	public static int lastCategory;
	/**
	 * False while notifyInfo runs or a loadPlayers fetch is outstanding, and true once notifyInfo
	 * finishes.
	 */
	public static boolean answered;
	/**
	 * setRandomHint and getRandomHint pick only from index 5 upward, so entries 0 to 4 are reached
	 * only through setHint.
	 */
	private static String[] hintTexts;
	private Timer hintTimer;
	private TimerTask hintTask;
	public byte gameState;
	/**
	 * Guards against scheduling the hint task twice, and controls whether paintHint draws
	 * anything.
	 */
	private boolean hintShown;
	/**
	 * When 1, setupViewport binds with depth buffering and explicit hints. Any other value uses
	 * the plain bindTarget.
	 */
	public static byte renderMode;
	/**
	 * Viewport passed to Graphics3D.setViewport. The constructor defaults it to the full screen.
	 */
	public short viewX;
	public short viewY;
	public short viewWidth;
	public short viewHeight;
	public short stateTime;
	/**
	 * -1 means the "mb" box is hidden, 0 means message only, and 1 means the message plus the two
	 * buttons bt0 and bt1.
	 */
	public byte menuState;
	private static ConfigReader configReader;
	/**
	 * Fields that feed buildAuthString and authenticate. The static block gives them defaults, and
	 * initAuth overwrites them.
	 */
	private static String authPrefix;
	private static String authTag;
	private static String authKey;
	private static int authVersion;
	private static String clientBuild;
	private static String region;
	private static String platform;
	private static String deviceId;
	private static String sessionToken;
	private static String userTag;
	private static String channel;
	private static String serverTag;
	private static int authMode;
	/**
	 * State restored when the SMS panel closes. The value 18 is mapped to state 1 instead.
	 */
	public byte returnState;
	/**
	 * Selects both the message sent by authenticate and the reward given by advanceSmsTask. Cases
	 * 0 to 7 are handled.
	 */
	public byte taskType;
	public byte stageFlag;
	/**
	 * The reward in advanceSmsTask is granted only once progressCount reaches requiredCount.
	 */
	public byte requiredCount;
	public byte progressCount;
	/**
	 * SMS flow step: 0 starts a send, 2 waits for onSmsResult, 3 means the send succeeded and was
	 * saved, and 4 means it failed. updateSms ignores key presses in step 2.
	 */
	public byte smsStep;
	/**
	 * Used by advanceSmsTask as a coin multiplier for tasks 1 to 3, and as a part group for tasks
	 * 4 and 5.
	 */
	public short targetId;
	/**
	 * Created on the first authenticate call, with this scene as its callback.
	 */
	private ServerConnection connector;
	/**
	 * Accumulator for splitString. It is emptied each time a result is returned.
	 */
	public Vector splitParts;

	public GameScene() {
        hintTimer = null;
        hintTask = null;
        connector = null;
        splitParts = new Vector();
        // The background and world are static, so only the first scene creates them. Color
        // clearing is disabled on the background.
        if(background == null) {
            background = new Background();
            background.setColorClearEnable(false);
        }
        if(world == null) {
            world = new World();
            world.setBackground(background);
        }
        imageIndex = -1;
        viewX = 0;
        viewY = 0;
        viewWidth = getScreenWidth();
        viewHeight = getScreenHeight();
    }

	public static final void setRandomHint() {
        hintText = null;
        // With 23 entries this calls randomInt(18) + 5, which skips the first five hints.
        hintText = hintTexts[randomInt(hintTexts.length - 5) + 5];
    }

	public static final void setHint(int i) {
        hintText = hintTexts[i];
    }

	public static final String getRandomHint() {
        hintText = null;
        // Same index range as setRandomHint, but the chosen text is also returned.
        hintText = hintTexts[randomInt(hintTexts.length - 5) + 5];
        return hintText;
    }

	public static final void useCamera(SceneCamera camera) {
        world.setActiveCamera(camera.getCamera());
    }

	public static final void addNode(SceneObject object) {
        // An M3G node may have only one parent, and adding a node that already has one throws. The
        // node is therefore detached from its current group before being added to the world.
        if(object.group.getParent() != null)
            ((Group)object.group.getParent()).removeChild(object.group);
        world.addChild(object.group);
    }

	public static final void removeNode(SceneObject object) {
        if(object.group.getParent() != null)
            world.removeChild(object.group);
    }

	public abstract boolean init(byte[] params);

	public abstract void paintScreen(Graphics g);

	public abstract void update(int dt);

	public void collectGarbage() {
        System.gc();
    }

	public void setState(byte state) {
        System.out.println(new StringBuffer().append("state = ").append(state).toString());
        gameState = state;
    }

	/**
	 * Formats milliseconds as minutes, seconds and a three-digit millisecond part, with minutes
	 * unpadded and unbounded. For example, 65007 gives ms 7, which is padded to "007", and 65
	 * total seconds gives sec 5, padded to "05\"", and min 1. The result is 1'05"007. Zero or a
	 * negative time returns the placeholder.
	 */
	public final String formatTime(int time) {
        String result = "-'--\"---";
        if(time <= 0)
            return result;
        int ms = time % 1000;
        int totalSeconds;
        int sec = (totalSeconds = time / 1000) % 60;
        int min = totalSeconds / 60;
        String timeStr;
        if(ms < 10)
            timeStr = new StringBuffer().append("00").append(ms).toString();
        else if(ms < 100)
            timeStr = new StringBuffer().append("0").append(ms).toString();
        else
            timeStr = new StringBuffer().append("").append(ms).toString();
        String secStr;
        if(sec < 10)
            secStr = new StringBuffer().append("0").append(sec).append("\"").toString();
        else
            secStr = new StringBuffer().append("").append(sec).append("\"").toString();
        String minStr = new StringBuffer().append(min).append("'").toString();
        result = new StringBuffer().append(minStr).append(secStr).append(timeStr).toString();
        return result;
    }

	public final void paintHint(Graphics g) {
        if(hintShown) {
            g.setColor(0x806020);
            // Subtraction binds tighter than the shift, so x is (screen width minus text width) /
            // 2, which centers the text. Anchor 20 is TOP|LEFT.
            g.drawString(getString(7), getScreenWidth() - getStringWidth(16) >> 1, 120, 20);
            g.setColor(0xffffff);
            g.drawString(hintText, getScreenWidth() - measureWidth(hintText) >> 1, 140, 20);
        }
    }

	public final void startHintTimer() {
        if(hintShown)
            return;
        // A cancelled TimerTask cannot be scheduled again. stopHintTimer nulls both objects so
        // that fresh ones are built here.
        if(hintTimer == null || hintTask == null) {
            hintTimer = new Timer();
            hintTask = new PlayTimer();
        }
        // First run after 10 ms, then every 100 ms until stopHintTimer.
        hintTimer.schedule(hintTask, 10L, 100L);
        hintShown = true;
    }

	/**
	 * Requires a preceding startHintTimer, because it dereferences hintTask and hintTimer without
	 * null checks.
	 */
	public final void stopHintTimer() {
        hintShown = false;
        hintTask.cancel();
        hintTask = null;
        hintTimer.cancel();
        hintTimer = null;
        System.gc();
    }

	public final void paintImage(Graphics g) {
        if(imageIndex != -1)
            g.drawImage(ImageCache.getInstance().getImage(imageIndex), 18, 54, 20);
    }

	public final void paintUi(Graphics g) {
        ImageCache.getInstance().paint(g);
    }

	/**
	 * Each call binds graphics3D to g. Under M3G rules the caller must call releaseTarget before
	 * binding again or using g for 2D drawing.
	 */
	public final void setupViewport(Graphics g) {
        if(graphics3D == null)
            graphics3D = Graphics3D.getInstance();
        if(renderMode == 1)
            graphics3D.bindTarget(g, true, 14);
        else
            graphics3D.bindTarget(g);
        graphics3D.setViewport(viewX, viewY, viewWidth, viewHeight);
    }

	public final Sprite getPanel(String name) {
        return ImageCache.getInstance().getSprite(name);
    }

	public final void setPanelVisible(String name, boolean visible) {
        ImageCache.getInstance().setActive(name, visible);
    }

	/**
	 * Selects only the child "bt<index>" and deselects the other bt children. The count passed to
	 * getTypeCount(1) must match the number of bt children the panel has.
	 */
	public final void selectButton(String panelName, int index) {
        Sprite panel;
        // Does nothing when the panel is not found.
        if((panel = getPanel(panelName)) != null)
            for(int i = 0; i < panel.getTypeCount(1); i++)
                if(i == index)
                    panel.getChild(new StringBuffer().append("bt").append(i).toString()).setSelected(true);
                else
                    panel.getChild(new StringBuffer().append("bt").append(i).toString()).setSelected(false);
    }

	public final void showMatchState(String message, byte state) {
        menuState = state;
        Sprite panel;
        (panel = getPanel("mb")).topmost = true;
        switch(menuState) {
        // Message-only mode: st2 is shown and both buttons are hidden.
        case 0:
            panel.getChild("st0").playMode = UiLabel.MODE_STATIC;
            panel.getChild("st0").frameIndex = 0;
            panel.getChild("ta0").color = 0xffff00;
            panel.getChild("ta0").setText(message);
            panel.getChild("st2").color = 0xffffff;
            panel.getChild("st2").visible = true;
            panel.getChild("bt0").visible = false;
            panel.getChild("bt1").visible = false;
            setPanelVisible("mb", true);
            break;

        // Choice mode: both buttons are shown in white, and bt0 is preselected through
        // selectButton.
        case 1:
            panel.getChild("st0").playMode = UiLabel.MODE_STATIC;
            panel.getChild("st0").frameIndex = 0;
            panel.getChild("ta0").color = 0xffff00;
            panel.getChild("ta0").setText(message);
            panel.getChild("st2").visible = false;
            panel.getChild("bt0").visible = true;
            panel.getChild("bt1").visible = true;
            panel.getChild("bt0").color = 0xffffff;
            panel.getChild("bt1").color = 0xffffff;
            ((UiButton)panel.getChild("bt0")).textColor = 0xffffff;
            ((UiButton)panel.getChild("bt1")).textColor = 0xffffff;
            selectButton("mb", 0);
            setPanelVisible("mb", true);
            break;
        }
    }

	public final void hideMatchPanel() {
        getPanel("mb").getChild("st0").restartAnimation();
        setPanelVisible("mb", false);
        // Setting -1 makes isMatchAccepted return false until showMatchState is called again.
        menuState = -1;
    }

	/**
	 * True only in two-button mode with bt0 selected. Any other mode returns false.
	 */
	public final boolean isMatchAccepted() {
        if(menuState == 1)
            return getPanel("mb").getChild("bt0").selected;
        else
            return false;
    }

	public static final int getAuthMode() {
        return authMode;
    }

	public static final String getSessionToken() {
        if(sessionToken != null)
            return sessionToken;
        return null;
    }

	/**
	 * Loads the configuration through the running MIDlet. read(1) must return at least one entry
	 * and read(2) at least two. authVersion, clientBuild and serverTag are set back to their
	 * static defaults.
	 */
	public static final void initAuth() {
        configReader = new ConfigReader(GameCanvas.getInstance().midlet);
        String keys[] = configReader.read(1);
        String prices[] = configReader.read(2);
        authPrefix = keys[0];
        authTag = prices[0];
        authKey = prices[1];
        authVersion = 58;
        clientBuild = "074";
        region = configReader.readRegion();
        platform = configReader.readPlatform();
        deviceId = configReader.readDeviceId();
        sessionToken = configReader.readSessionToken();
        userTag = configReader.readUserTag();
        channel = configReader.readChannel();
        serverTag = "Z600";
        authMode = configReader.readAuthMode();
    }

	/**
	 * Builds a space-separated line: prefix, authVersion, clientBuild, serverTag, the static
	 * region, platform, deviceId, userTag, channel, the region argument, plat, and serverTag
	 * again. Mode 1 uses authPrefix and mode 2 uses authTag. Any other mode leaves prefix null,
	 * which StringBuffer appends as "null".
	 */
	public final String buildAuthString(int mode, String region, String plat) {
        Object obj = null;
        String prefix = null;
        if(mode == 1)
            prefix = authPrefix;
        else
        if(mode == 2)
            prefix = authTag;
        // The parameter region hides the static field, so GameScene.region is written out in full
        // to reach the static value.
        String str = new StringBuffer().append(prefix).append(" ").append(authVersion).append(" ").append(clientBuild).append(" ").append(serverTag).append(" ").append(GameScene.region).append(" ").append(platform).append(" ").append(deviceId).append(" ").append(userTag).append(" ").append(channel).append(" ").append(region).append(" ").append(plat).append(" ").append(serverTag).toString();
        return str;
    }

	/**
	 * Any exception from the connector is printed and reported as a failed send.
	 */
	private boolean sendAuth(String label, String data) {
        try {
            return connector.send(label, data, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * Returns whether a send was accepted. authMode 0 builds the message with buildAuthString and
	 * sends it to authKey. authMode 1 reads a data and label pair from configReader. Task types 1
	 * and 3, unknown task types and other auth modes send nothing and return true.
	 */
	public final boolean authenticate() {
        if(connector == null)
            try {
                connector = new ServerConnection(this);
                connector.baseUrl = "kms://";
            }
            catch(ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        if(authMode == 0) {
            switch(taskType) {
            default:
                break;

            case 0: // '\0'
                return sendAuth(authKey, buildAuthString(2, "01", "01"));

            case 2: // '\002'
                return sendAuth(authKey, buildAuthString(2, "06", "02"));

            case 4: // '\004'
                return sendAuth(authKey, buildAuthString(2, "03", "03"));

            case 5: // '\005'
                return sendAuth(authKey, buildAuthString(2, "03", "04"));

            case 6: // '\006'
                return sendAuth(authKey, buildAuthString(2, "03", "05"));

            case 7: // '\007'
                // Task 7 is the only one that uses mode 1, which sends authPrefix as the prefix.
                return sendAuth(authKey, buildAuthString(1, "10", "06"));
            }
        } else
        if(authMode == 1)
            switch(taskType) {
            case 1: // '\001'
            case 3: // '\003'
            default:
                break;

            case 0: // '\0'
                // The pair holds the message data at index 0 and the target label at index 1. The
                // first argument selects the config entry for this task.
                String pair[] = configReader.read(1, authVersion);
                return sendAuth(pair[1], pair[0]);

            case 2: // '\002'
                pair = configReader.read(4, authVersion);
                return sendAuth(pair[1], pair[0]);

            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                pair = configReader.read(3, authVersion);
                return sendAuth(pair[1], pair[0]);

            case 7: // '\007'
                pair = configReader.read(2, authVersion);
                return sendAuth(pair[1], pair[0]);
            }
        return true;
    }

	public final void updateSms(int flags) {
        // Precedence makes this A || (B && step in {3, 4}). Key 0x20000 acts in any step, while
        // 0xc0000 confirms only in steps 3 and 4. Otherwise control falls through to the cancel
        // branch below.
        if(isKeyPressed(0x20000) || isKeyPressed(0xc0000) && (smsStep == 3 || smsStep == 4)) {
            Sprite panel = getPanel("sms");
            int formatArgs[] = {
                progressCount, requiredCount
            };
            Object obj = null;
            switch(smsStep) {
            default:
                break;

            // Starts a send. A true result moves to step 2 to wait for onSmsResult, and false
            // moves straight to step 4.
            case 0: // '\0'
                panel.getChild("ta0").color = 0xffffff;
                panel.getChild("st1").color = 0xffffff;
                panel.getChild("st2").color = 0xffffff;
                panel.getChild("st1").visible = false;
                panel.getChild("st2").visible = false;
                panel.getChild("ta0").setText(getString(241));
                setPanelVisible("sms", true);
                smsPending = true;
                if(authenticate())
                    smsStep = 2;
                else
                    smsStep = 4;
                break;

            case 1: // '\001'
                panel.getChild("ta0").setText(getString(241));
                panel.getChild("st1").visible = false;
                panel.getChild("st2").visible = false;
                break;

            // Success path. Below requiredCount, the panel closes and the flow returns to step 0
            // with no state change, so another send can start. At the target, the task-specific
            // confirmation is shown and the scene returns to returnState.
            case 3: // '\003'
                if(progressCount < requiredCount) {
                    setPanelVisible("sms", false);
                    switch(taskType) {
                    case 0: // '\0'
                        Sprite help = getPanel("help");
                        int args[] = {
                            2, 2
                        };
                        help.getChild("ta0").color = 0xbd9168;
                        help.getChild("ta0").updateText(new StringBuffer().append(getString(230)).append(formatInts(240, args)).toString());
                        break;
                    }
                    smsStep = 0;
                    return;
                }
                smsStep = 0;
                switch(taskType) {
                case 0: // '\0'
                    setPanelVisible("sms", false);
                    setPanelVisible("help", false);
                    // Task 0 grants 500000 coins in advanceSmsTask, and the same amount is shown
                    // here.
                    showMatchState(formatString(145, "500000 \u0437\u043E\u043B\u043E\u0442\u0430"), (byte)0);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    setPanelVisible("sms", false);
                    setPanelVisible("help", false);
                    // In game state 103 the panels close without the confirmation box.
                    if(gameState != 103)
                        showMatchState(getString(137), (byte)0);
                    break;

                case 4: // '\004'
                    setPanelVisible("sms", false);
                    showMatchState(getString(137), (byte)0);
                    break;

                case 5: // '\005'
                    setPanelVisible("sms", false);
                    showMatchState(getString(137), (byte)0);
                    break;

                case 6: // '\006'
                    setPanelVisible("sms", false);
                    RaceGame.getInstance().settings.setFinalTier();
                    showMatchState(getString(137), (byte)0);
                    break;

                case 7: // '\007'
                    setPanelVisible("sms", false);
                    setPanelVisible("help", false);
                    Sprite match;
                    (match = getPanel("match")).getChild("st25").visible = false;
                    match.getChild("st26").visible = false;
                    RaceGame.getInstance().settings.getSelectedCar().pendingReset = true;
                    break;
                }
                if(returnState == 18)
                    setState((byte)1);
                else
                    setState(returnState);
                break;

            // Failure path: close the panels and return to returnState without granting anything.
            case 4: // '\004'
                setPanelVisible("sms", false);
                setPanelVisible("help", false);
                if(returnState == 18)
                    setState((byte)1);
                else
                    setState(returnState);
                break;
            }
        } else
        if(isKeyPressed(0xc0000))
            if(smsStep == 1) {
                smsStep = 0;
                setPanelVisible("sms", false);
                if(taskType > 0 && taskType < 7 && gameState != 103)
                    if(returnState == 18)
                        setState((byte)1);
                    else
                        setState(returnState);
            } else
            if(smsStep == 0) {
                setPanelVisible("help", false);
                if(returnState == 18)
                    setState((byte)1);
                else
                    setState(returnState);
            }
    }

	/**
	 * Runs once per confirmed send. Every success increments progressCount and the per-task
	 * counter saveData[taskType]. The reward for taskType is applied, and saved through settings,
	 * only once progressCount reaches requiredCount. The step then becomes 3 if saveConfig
	 * succeeds, or 4 if it fails.
	 */
	public final void advanceSmsTask() {
        System.out.println(new StringBuffer().append("  smsState = ======================== ").append(smsStep).toString());
        progressCount++;
        RaceGame.getInstance().saveData[taskType]++;
        if(taskType == 0 && progressCount >= requiredCount) {
            RaceGame.getInstance().profileId = 1;
            RaceGame.getInstance().settings.addCoins(500000);
            RaceGame.getInstance().settings.save();
        } else
        if(taskType == 6 && progressCount >= requiredCount) {
            RaceGame.getInstance().settings.setFinalTier();
            RaceGame.getInstance().settings.save();
        } else
        if((taskType == 1 || taskType == 2 || taskType == 3) && progressCount >= requiredCount) {
            // targetId is promoted to int before multiplying, so targetId 3 gives 30000 coins with
            // no short overflow.
            RaceGame.getInstance().settings.addCoins(targetId * 10000);
            RaceGame.getInstance().settings.save();
        } else
        if(taskType == 4 && progressCount >= requiredCount) {
            short data[][] = RaceGame.getInstance().toolData;
            // Adds every part whose column 2 plus 17 equals targetId and whose column 3 is 0. For
            // example, targetId 20 matches rows with column 2 equal to 3.
            for(int i = 0; i < data.length; i++)
                if(data[i][2] + 17 == targetId && data[i][3] == 0)
                    RaceGame.getInstance().settings.addPart(data[i][0]);

            RaceGame.getInstance().settings.save();
        } else
        if(taskType == 5 && progressCount >= requiredCount) {
            short data[][] = RaceGame.getInstance().toolData;
            for(int i = 0; i < data.length; i++)
                if(data[i][2] + 17 == targetId && data[i][4] == 5)
                    RaceGame.getInstance().settings.addPart(data[i][0]);

            RaceGame.getInstance().settings.save();
        } else
        if(taskType == 7 && progressCount >= requiredCount)
            RaceGame.getInstance().settings.getSelectedCar().pendingReset = true;
        if(RaceGame.getInstance().saveConfig())
            smsStep = 3;
        else
            smsStep = 4;
        // Tasks 0 and 6 at their target get text 288. Every other outcome gets text 242.
        if(taskType == 0 && progressCount >= requiredCount || taskType == 6 && progressCount >= requiredCount)
            getPanel("sms").getChild("ta0").setText(getString(288));
        else
            getPanel("sms").getChild("ta0").setText(getString(242));
    }

	public final void onSmsResult(String param1, String param2, String message, boolean success) {
        // Results that arrive outside step 2 are ignored, but smsPending is still cleared.
        if(smsStep == 2)
            if(success) {
                advanceSmsTask();
            } else {
                getPanel("sms").getChild("ta0").setText(getString(243));
                smsStep = 4;
            }
        smsPending = false;
    }

	/**
	 * Handles forum callbacks. answered is false while the callback runs and is always true on exit,
	 * even for unknown types.
	 */
	public final void notifyInfo(int type) {
        answered = false;
        if(type == 1) {
            // result[0] is the status code, compared with equals, so it must be non-null.
            String result[] = pribeNex.getServerRespone();
            System.out.println(new StringBuffer().append(" result = ").append(result[0]).toString());
            if(result[0].equals("0")) {
                challengeCode = result[1];
                // The code is always stored, but it is shown only when the current scene is in
                // state 15 or 16.
                if(RaceGame.getInstance().scene.gameState == 16 || RaceGame.getInstance().scene.gameState == 15) {
                    getPanel("chall").getChild("ta0").setText(challengeCode);
                }
            } else
            if(result[0].equals("-1"))
                System.out.println("\u041a\u043e\u0434 \u0441\u043e\u0441\u0442\u044f\u0437\u0430\u043d\u0438\u044f ........");
            else
            if(result[0].equals(""))
                System.out.println("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a \u0438\u0433\u0440\u0435");
        } else
        if(type == 2) {
            String result[];
            if((result = pribeNex.getServerRespone())[0].equals("0")) {
                // With no cached user info, a remote fetch is requested with this scene as its
                // listener. Otherwise userInfo is refreshed from pribeNex.
                if(userInfo == null)
                    pribeNex.getUserInfoRemote(this);
                else
                    userInfo = pribeNex.getUserInfo();
            } else
            if(result[0].equals("-1"));
        } else
        if(type == 3) {
            String result[];
            if((result = pribeNex.getServerRespone())[0].equals("0"))
                pribeNex.getOppUserInfo();
            else
            if(result[0].equals("-1"));
        } else
        if(type == 4) {
            // Stores the loaded list, hides the "load" panel and calls the subclass hook
            // onPlayersLoaded.
            playersInfo = pribeNex.getPlayersInfo();
            setPanelVisible("load", false);
            onPlayersLoaded();
        }
        answered = true;
    }

	/**
	 * Skips the request when the same category is asked for again without forceRefresh.
	 * lastCategory is updated whether or not a fetch happens.
	 */
	public final void loadPlayers(int category, boolean forceRefresh, String message) {
        if(forceRefresh || category != lastCategory) {
            answered = false;
            getPanel("load").getChild("st1").color = 0xff8800;
            getPanel("load").getChild("st1").setText(message);
            setPanelVisible("load", true);
            // Cleared so that callers see null until the type 4 callback in notifyInfo fills it
            // again.
            playersInfo = null;
            pribeNex.getPlayersInfoRemote(category, 10, 1, this);
        }
        lastCategory = category;
    }

	/**
	 * Empty hook that subclasses may override. notifyInfo calls it after playersInfo is set.
	 */
	public void onPlayersLoaded() {
    }

	/**
	 * Splits on "|" into a fixed array of three. Missing parts stay null, and more than two pipes
	 * overflow the array. For "a|b", the first pipe at position 1 stores "a", the search from 2
	 * finds no more pipes, and the tail stores "b", giving {"a", "b", null}.
	 */
	public final String[] splitPipe(String input) {
        String parts[] = new String[3];
        int start = 0;
        int idx = 0;
        int pos;
        for(pos = input.indexOf("|"); pos != -1; pos = input.indexOf("|", start)) {
            parts[idx] = input.substring(start, pos);
            start = pos + 1;
            idx++;
        }

        parts[idx] = input.substring(start);
        return parts;
    }

	/**
	 * Recursively cuts input at each delimiter and splits each piece at its first separator into
	 * two entries of splitParts. For "a=1;b=2;" with ";" and "=", the result is {"a", "1", "b",
	 * "2"}. Text after the last delimiter is dropped, and every piece must contain the separator,
	 * or substring fails on index -1.
	 */
	public final String[] splitString(String input, String delimiter, String separator) {
        int pos = input.indexOf(delimiter);
        int offset = 0;
        int sepPos = 0;
        Object temp = null;
        Object result = null;
        // Base case: returns the pairs collected so far and empties splitParts for the next call.
        if(pos == -1) {
            String arr[] = new String[splitParts.size()];
            splitParts.copyInto(arr);
            splitParts.removeAllElements();
            return arr;
        }
        String piece = input.substring(0, pos);
        sepPos = piece.indexOf(separator);
        splitParts.addElement(piece.substring(0, sepPos));
        offset = sepPos + separator.length();
        splitParts.addElement(piece.substring(offset));
        return splitString(input.substring(pos + delimiter.length()), delimiter, separator);
    }

    static 
    {
        hintText = "";
        graphics3D = null;
        world = null;
        background = null;
        smsPending = false;
        pribeNex = null;
        userInfo = null;
        playersInfo = null;
        infoListener = null;
        challengeCode = null;
        pendingCount = 0;
        lastCategory = 0;
        answered = false;
        // 23 entries. Only setHint can reach indices 0 to 4.
        hintTexts = (new String[] {
            "\u0421\u043e\u0440\u0435\u0432\u043d\u0443\u0439\u0441\u044f, \u0443\u0447\u0430\u0441\u0442\u0432\u0443\u0439, \u043f\u043e\u0431\u0435\u0436\u0434\u0430\u0439;",
            "\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0443\u0447\u0430\u0441\u0442\u0438\u0435 \u0432 \u0438\u0433\u0440\u0435, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0434\u0435\u043d\u044c\u0433\u0438;",
            "\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u043a\u043d\u043e\u043f\u043a\u0430 \u0442\u043e\u0440\u043c\u043e\u0437\u0430;",
            "\u041b\u0435\u0432\u0430\u044f \u0438 \u043f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0441\u043e \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u043c\u0438 \u0434\u043b\u044f \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u044f, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u0434\u043b\u044f \u0441\u043c\u0435\u043d\u044b;",
            "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u0440\u0435\u043c\u0438\u044e!",
            "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e \u0443\u043b\u0443\u0447\u0448\u0430\u0442\u044c \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044f;",
            "\u041f\u043e\u043a\u0443\u043f\u043a\u0430 \u0437\u0430\u043f\u0430\u0441\u043d\u044b\u0445 \u0447\u0430\u0441\u0442\u0435\u0439 \u0434\u043e \u043f\u0440\u0435\u043e\u0431\u0440\u0430\u0437\u043e\u0432\u0430\u043d\u0438\u044f;",
            "\u041f\u0440\u043e\u0435\u0434\u044c\u0442\u0435 \u0442\u0440\u0430\u0441\u0441\u0443 \u0430\u043a\u043a\u0443\u0440\u0430\u0442\u043d\u043e;",
            "\u0412\u044b\u0438\u0433\u0440\u0430\u0432\u0448\u0438\u0435 \u0432 \u043f\u0435\u0440\u0432\u043e\u0439 \u0438\u0433\u0440\u0435 \u043c\u043e\u0433\u0443\u0442 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0442\u044c \u0443\u0447\u0430\u0441\u0442\u0438\u0435 \u0432 \u0440\u043e\u0437\u044b\u0433\u0440\u044b\u0448\u0435;",
            "\u041f\u043e\u043a\u0440\u0430\u0441\u044c\u0442\u0435 \u043c\u0430\u0448\u0438\u043d\u0443 \u0434\u043b\u044f \u0440\u0430\u0437\u043d\u043e\u043e\u0431\u0440\u0430\u0437\u0438\u044f;",
            "\u0417\u0430\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u0439\u0442\u0435 \u0434\u0435\u043d\u044c\u0433\u0438;",
            "\u041f\u043e\u0441\u043b\u0435 \u0442\u0430\u043c\u043e\u0436\u0435\u043d\u043d\u043e\u0433\u043e \u043e\u0444\u043e\u0440\u043c\u043b\u0435\u043d\u0438\u044f \u043c\u043e\u0436\u043d\u043e \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0437\u0430\u043a\u0440\u044b\u0442\u044b\u0435 \u0433\u043e\u043d\u043a\u0438;",
            "\u042f \u043f\u043e\u043c\u043d\u044e, \u043a\u0430\u043a \u0445\u043e\u0434\u0438\u043b \u0432 \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u0438  \u043f\u043e\u0441\u043b\u0435 \u0438\u0433\u0440\u044b \u0431\u044b\u043b\u0438 \u043d\u043e\u0432\u044b\u0435 \u0430\u043a\u0446\u0438\u0438;",
            "\u041d\u0435 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0439\u0442\u0435, \u0432\u043f\u0435\u0440\u0435\u0434;",
            "\u0410\u043a\u043a\u0443\u0440\u0430\u0442\u043d\u0435\u0439 \u043d\u0430 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430\u0445;",
            "\u041e\u0431\u0440\u0430\u0442\u0438\u0442\u044c \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435 \u0431\u0435\u0437\u043e\u043f\u0430\u0441\u0442\u043d\u043e\u0441\u0442\u044c;",
            "\u041e\u043f\u044b\u0442 \u0431\u043e\u043b\u0435\u0435 \u043b\u0438\u0431\u0435\u0440\u0430\u043b\u044c\u043d\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438;",
            "\u0417\u0430 \u0432\u044b\u0441\u043e\u043a\u0438\u0435 \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f \u0432\u044b \u0431\u0443\u0434\u0435\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u044c \u0431\u043e\u043d\u0443\u0441\u044b;",
            "\u0423 \u043c\u0435\u043d\u044f \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u043a\u0430\u0440\u044c\u0435\u0440\u0430;",
            "AE86 \u0434\u0430\u0441\u0442 \u0432\u0430\u043c \u0441\u044e\u0440\u043f\u0440\u0438\u0437;",
            "\u0427\u0435\u043c \u0432\u044b\u0448\u0435 \u0440\u0435\u0439\u0442\u0438\u043d\u0433, \u0442\u0435\u043c \u043b\u0443\u0447\u0448\u0435;",
            "\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043f\u0440\u043e\u0434\u0430\u0442\u044c \u0434\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0434\u0435\u0442\u0430\u043b\u0438 \u0432 \u0433\u0430\u0440\u0430\u0436\u0435;",
            "\u0417\u0430\u0432\u043e\u044e\u0439\u0442\u0435 \u043a\u0443\u0431\u043e\u043a, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u0435\u043d\u044c\u0433\u0438;"
        });
        // Auth defaults that stay in effect until initAuth replaces them from the configuration.
        renderMode = 0;
        authPrefix = "63";
        authTag = "JG";
        authKey = "1060000000";
        authVersion = 58;
        clientBuild = "074";
        region = "FR";
        platform = "SEC";
        deviceId = "ICID";
        sessionToken = "";
        userTag = "";
        channel = "0";
        serverTag = "Z600";
        authMode = 0;
    }
}
