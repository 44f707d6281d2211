/*
 * Drives the game as one shared instance whose update and render both switch on the state byte. It
 * moves from the title screen (3) through resource and asset loading (7), a warning screen (5) and
 * a sound prompt (6) into a menu, then into state 8, where the current scene gets each tick and
 * paint. States 9 to 14 tear down or build MenuScene, RaceScene, TutorialScene or ChallengeScene
 * objects, often copying choices out of the old scene before releaseResources drops it. Music runs
 * through one looping MIDI player whose level follows musicVolume. The option bytes and an 8-byte
 * saveData array persist in record 1 of the "race_config" record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RaceGame extends FlagChain
{

  /**
   * Created on the first getInstance call; the constructor is private, so every caller shares this
   * object.
   */
  private static RaceGame instance = null;

  /**
   * Static, so the name survives scene changes; resumeGame and the volume methods replay whatever
   * was last passed to playMusic, even if the volume was zero then.
   */
  private static String musicName = null;

  /**
   * Loaded in showIntro for state 3 and cleared by releaseResources.
   */
  private static Image titleImage = null;

  public SaveData settings;

  public byte profileId;

  /**
   * Level from 0 to 3 as kept by the volume methods; 0 means no player, otherwise the player level
   * is musicVolume * 30, so 3 gives 90.
   */
  public byte musicVolume;

  /**
   * 0 or 1, flipped by toggleSound.
   */
  public byte soundOn = 1;

  /**
   * Kept in 0..2 by nextDifficulty and prevDifficulty, which wrap at both ends.
   */
  public byte difficulty = 2;

  public byte hintsOn = 1;

  /**
   * After the sound prompt, 1 leads to state 9 and any other value to state 10.
   */
  public byte controlMode = 1;

  /**
   * Written after the five option bytes by saveConfig; loadConfig allocates it as 8 bytes, so it
   * is null until loadConfig has run.
   */
  public byte[] saveData;

  /**
   * When set, state 10 calls settings.save() once the new menu scene has initialised.
   */
  public boolean pendingSave = false;

  private Player musicPlayer;

  private VolumeControl volumeControl = null;

  /**
   * Current screen, 0..14; setState ignores 15 and above.
   */
  public byte state = 0;

  /**
   * Restored by resumeGame; pauseGame keeps it from being overwritten by the pause state itself.
   */
  private byte previousState = 0;

  public GameScene scene = null;

  /**
   * Milliseconds, wrapped at 3000 in state 3 and at 1000 in state 5, where render uses it for
   * blinking.
   */
  private int timer = 0;

  /**
   * Drawn horizontally centred on the loading screen of state 7.
   */
  private Image loadingImage = null;

  private Image soundIcon = null;

  private Image background = null;

  /**
   * Rows read by loadAssets: column 1 holds a model name, columns 2 and 3 an inclusive id range.
   */
  private Object[][] meshTable;

  /**
   * First row of the "tex" table, indexed by getTextureName.
   */
  private Object[] textureNames;

  public short[][] appData = null;

  public short[][] carData = null;

  public short[][] toolData = null;

  public short[][] shopData = null;

  public short[][][] areaData = null;

  public short[][][] cupData = null;

  public short[][][] trackData = null;

  public CarDisplay effects = null;

  /**
   * Progress counter during loadAssets and, afterwards, a 0..7 animation counter for the
   * transition screens in render.
   */
  private byte loadIndex = 0;

  /**
   * Denominator of the loading bar; set in loadResources before state 7 draws it.
   */
  private int loadTotal = 0;

  /**
   * One slot per meshTable row; rows named "null" leave their slot null.
   */
  public Model3D[] loadedSlots = null;

  /**
   * Drawn one per row, 40 pixels apart, on the warning screen of state 5.
   */
  public String[] warningLines = new String[] {
    "\u041d\u0430 \u0441\u043b\u0430\u0431\u044b\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430\u0445",
    "\u0418\u0433\u0440\u0430 \u043c\u043e\u0436\u0435\u0442 \u0442\u043e\u0440\u043c\u043e\u0437\u0438\u0442\u044c",
    "\u041f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0438\u0433\u0440\u044b",
    "\u041d\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u0439\u0442\u0435",
    "\u0422\u0435\u043b\u0435\u0444\u043e\u043d!"
  };

  /**
   * Key code chosen by pointerPressed, so pointerReleased can release the same one.
   */
  public int lastKey = 0;

  public static final RaceGame getInstance()
  {
    if (instance == null)
    {
      instance = new RaceGame();
    }
    return instance;
  }

  /**
   * musicName starts as "main", so a resume before any playMusic call replays the menu track;
   * loadConfig later overwrites profileId.
   */
  private RaceGame()
  {
    state = 0;
    profileId = 1;
    musicName = "main";
  }

  /**
   * Drops the scene after letting it free its own data, plus the title, loading and sound images;
   * background stays because the transition screens still draw it. Callers that need values from
   * the current scene must read them first, as states 10 and 11 do.
   */
  public final void releaseResources()
  {
    if (scene != null) {
      scene.collectGarbage();
      scene = null;
    }
    if (titleImage != null) {
      titleImage = null;
    }
    if (loadingImage != null) {
      loadingImage = null;
    }
    if (soundIcon != null) {
      soundIcon = null;
    }
    GameScene.setRandomHint();
    System.gc();
  }

  /**
   * Returns false only when loadStrings fails. If the mesh table fails to load, meshTable
   * stays unset and the loadTotal line dereferences it.
   */
  public final boolean loadResources()
  {
    DataLoader loader = DataLoader.getInstance();

    if (!loadStrings("chs")) {
      return false;
    }

    if (loader.loadResource(dataPaths[3] + "mesh", "cwa")) {
      meshTable = loader.getCells();
      loader.reset();
    }

    if (loader.loadResource(dataPaths[3] + "tex", "cwa")) {
      textureNames = loader.getCells()[0];
      loader.reset();
    }

    // Example: 30 mesh rows give loadTotal = 30 + 10 + 422 + 25 = 487.
    loadTotal = meshTable.length + 10 + 422 + 25;

    loadingImage = ImageCache.loadImage("cwa");
    background = ImageCache.loadImage("bg");
    soundIcon = ImageCache.loadImage("sound");
    return true;
  }

  /**
   * Called with the milliseconds since the last tick; does nothing while hidden and otherwise
   * calls commit before dispatching on state. Each call handles one state, and a transition set
   * here takes effect on the next call.
   */
  public final void update(int elapsed)
  {
    if (!visible) {
      return;
    }

    commit();

    switch (state)
    {
    case 0:
      break;
    case 2:
      if (isKeyPressed(262144)) {
        resumeGame();
        return;
      }

      break;
    case 3:
      // Example: with 100 ms ticks from zero, the timer passes 2000 on the 21st tick, about two
      // seconds after the title appears.
      timer = ((timer + elapsed) % 3000);

      if (timer > 2000) {
        // initAuth runs before loadResources; a failed load closes the game instead of going to
        // state 7.
        GameScene.initAuth();
        if (loadResources()) {
          setState((byte)7);
          return;
        }

        quitGame();
        return;
      }

      break;
    case 4:
      if (isKeyPressed(131072))
      {
        quitGame();
        return;
      }
      if (isKeyPressed(262144)) {
        resumeGame();
        return;
      }

      break;
    case 5:
      // Wraps every second; render shows the prompt only during the first 500 ms of each cycle.
      timer = ((timer + elapsed) % 1000);
      if (isKeyPressed(1)) {
        setState((byte)6);
        return;
      }

      break;
    case 6:
      // Both keys leave the prompt; this one sets volume 2 and the other sets 0, and the next menu
      // state depends on controlMode.
      if (isKeyPressed(131072)) {
        setVolume(2);
        if (controlMode == 1)
          setState((byte)9);
        else
          setState((byte)10);
        return;
      }
      if (isKeyPressed(262144)) {
        setVolume(0);
        if (controlMode == 1)
          setState((byte)9);
        else
          setState((byte)10);
        return;
      }

      break;
    case 7:
      // the tick task keeps the loading screen repainting while assets load
      Timer taskTimer = new Timer();
      TimerTask tickTask = new PlayTimer();
      taskTimer.schedule(tickTask, 10L, 100L);

      // On failure quitGame moves to state 1 and the loop ends.
      if (!loadAssets()) {
        quitGame();
        return;
      }
      tickTask.cancel();
      taskTimer.cancel();
      setState((byte)5);
      return;
    case 8:
      // The active scene gets every tick; update itself makes no transition out of state 8.
      scene.update(elapsed);
      return;
    case 9:
      GameScene.setHint(0);
      scene = new MenuScene();
      // With null parameters the menu starts on its main page. If the scene refuses, the
      // application closes.
      if (scene.init(null)) {
        setTarget(scene);

        setState((byte)8);
        playMusic("main");
      } else {
        quitGame();
        return;
      }

      break;
    case 10:
      // Stays null when no scene exists, as after state 12. MenuScene then gets null parameters.
      byte[] raceParams = null;
      if (scene != null) {
        // Casts to RaceScene, so a non-null scene reaching this state must be a race scene.
        // Example: mode 1 on track 2, cup 0, position 3 yields {12, 1, 2, 0, 3}.
        byte mode = ((RaceScene)scene).gameMode;
        if (mode == 1) {
          raceParams = new byte[5];
          raceParams[0] = 12;
          raceParams[1] = mode;
          raceParams[2] = ((RaceScene)scene).trackIndex;
          raceParams[3] = ((RaceScene)scene).cupIndex;
          raceParams[4] = ((RaceScene)scene).playerPosition;
        } else if (mode == 2) {
          raceParams = new byte[2];
          raceParams[0] = 1;
          raceParams[1] = -1;
        } else if (mode == 3) {
          raceParams = new byte[2];
          raceParams[0] = 23;
          raceParams[1] = -1;
        } else {
          raceParams = new byte[2];
          // Only the fallback mode depends on settings.newSave, picking 1 or 6 as the first byte.
          if (settings.newSave) {
            raceParams[0] = 1;
          } else {
            raceParams[0] = 6;
          }
          raceParams[1] = -1;
        }
      }
      // Must follow the parameter copy, because it nulls scene.
      releaseResources();
      scene = new MenuScene();
      if (scene.init(raceParams)) {
        // The save runs only after the new menu has initialised.
        if (pendingSave) {
          settings.save();
        }
        setTarget(scene);

        setState((byte)8);
        playMusic("main");
      } else {
        quitGame();
        return;
      }

      break;
    case 11:
      if (scene != null) {
        byte[] setupParams = new byte[10];

        // All ten bytes are copied from the MenuScene fields before releaseResources nulls the
        // scene.
        setupParams[0] = ((MenuScene)scene).gameMode;
        setupParams[1] = ((MenuScene)scene).trackIndex;
        setupParams[2] = ((MenuScene)scene).cupIndex;
        setupParams[3] = ((MenuScene)scene).variant;
        setupParams[4] = ((MenuScene)scene).side;
        setupParams[5] = ((MenuScene)scene).engineTier;
        setupParams[6] = ((MenuScene)scene).lapCount;

        setupParams[7] = ((MenuScene)scene).rivalCount;
        setupParams[8] = ((MenuScene)scene).startX;
        setupParams[9] = ((MenuScene)scene).startY;
        releaseResources();
        scene = new RaceScene();

        if (scene.init(setupParams)) {
          setTarget(scene);

          setState((byte)8);
          // The track name is the decimal text of randomInt(4); playMusic also stores it in
          // musicName.
          musicName = "" + randomInt(4);
          playMusic(musicName);
        } else {
          quitGame();
        }
        return;
      }

      // Reaching state 11 without a scene closes the game.
      quitGame();
      return;
    case 12:
      // Frees the scene and jumps to 10. With scene now null, state 10 opens the menu with null
      // parameters.
      scene.collectGarbage();
      scene = null;
      System.gc();
      setState((byte)10);
      return;
    case 13:
      // Unlike states 10 and 11, nothing is carried over; the tutorial starts from null
      // parameters.
      releaseResources();
      scene = new TutorialScene();

      if (scene.init(null)) {
        setTarget(scene);

        setState((byte)8);
        musicName = "" + randomInt(4);
        playMusic(musicName);
      } else {
        quitGame();
      }
      return;

    case 14:
      if (scene != null) {
        byte[] trackParams = new byte[10];

        trackParams[0] = 3;
        trackParams[1] = 2;
        // Assumes the current scene is a MenuScene. The other bytes are fixed, and the last two
        // come from trackData[2][2], which must hold at least 4 entries.
        trackParams[2] = ((MenuScene)scene).cupIndex;
        trackParams[3] = 2;
        trackParams[4] = 0;
        trackParams[5] = 0;
        trackParams[6] = 3;

        trackParams[7] = 5;
        // getInstance() here is this same object.
        trackParams[8] = (byte)getInstance().trackData[2][2][2];
        trackParams[9] = (byte)getInstance().trackData[2][2][3];

        releaseResources();
        scene = new ChallengeScene();

        if (scene.init(trackParams)) {
          setTarget(scene);

          setState((byte)8);
          playMusic("" + randomInt(4));
          return;
        }
        // On init failure the game closes, and control then falls to the break.
        quitGame();
      }

      break;
    }
  }

  /**
   * Clears the whole screen to black every frame, then draws per state; states 0, 1 and 12 show
   * only that black fill.
   */
  public final void render(Graphics graphics)
  {
    if (!visible) {
      return;
    }
    graphics.setColor(0);
    graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
    graphics.setFont(getFont());

    switch (state)
    {
    case 0:
      break;
    case 2:
      graphics.setColor(16757760);
      // The shift applies after the subtraction and centres the text: width 240 and text width 100
      // give x = 70. Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawString(getString(1), getScreenWidth() - getStringWidth(1) >> 1, 150, 20);

      graphics.setColor(16704523);
      graphics.drawString(getString(3), getScreenWidth() - 10 - getStringWidth(3), getScreenHeight() - 10 - getFont().getHeight(), 20);

      return;
    case 3:
      graphics.drawImage(titleImage, 0, 0, 20);
      return;
    case 4:
      graphics.setColor(16757760);
      graphics.drawString(getString(6), getScreenWidth() - getStringWidth(6) >> 1, 150, 20);

      graphics.setColor(16704523);
      graphics.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), 20);

      graphics.drawString(getString(5), getScreenWidth() - 10 - getStringWidth(5), getScreenHeight() - 10 - getFont().getHeight(), 20);

      return;
    case 5:
      graphics.setColor(16777215);
      // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is the centre of each string.
      graphics.drawString("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!", getScreenWidth() >> 1, 20, 17);

      graphics.setColor(11974069);

      for (int i = 0; i < warningLines.length; i++) {
        graphics.drawString(warningLines[i], getScreenWidth() >> 1, 60 + i * 40, 17);
      }

      graphics.setColor(16777215);

      // blinking prompt
      if (timer < 500) {
        graphics.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 0", getScreenWidth() >> 1, getScreenHeight() - 30, 17);
      }

      return;
    case 6:
      // The sound icon is drawn at the same point, over the background.
      graphics.drawImage(background, 0, 110, 20);

      graphics.drawImage(soundIcon, 0, 110, 20);

      graphics.setColor(13421772);
      graphics.drawString(getString(4), 10, getScreenHeight() - 10 - getFont().getHeight(), 20);

      graphics.drawString(getString(5), getScreenWidth() - 10 - getStringWidth(5), getScreenHeight() - 10 - getFont().getHeight(), 20);

      return;
    case 7:
      graphics.drawImage(loadingImage, getScreenWidth() - loadingImage.getWidth() >> 1, 120, 20);

      graphics.setColor(16711680);

      // progress bar
      graphics.fillRect(0, getScreenHeight() - 10, (loadIndex + ImageCache.getInstance().loadedCount) * getScreenWidth() / loadTotal, 5);

      return;
    case 8:
      scene.paintScreen(graphics);
      break;
    case 9:
    case 10:
    case 11:
    case 13:
    case 14:
      // Each paint advances loadIndex through 0..7, so the row of icons grows by one per frame and
      // then empties; with loadIndex 3, icons sit at x 13, 44 and 75.
      this.loadIndex = ((byte)((loadIndex + 1) % 8));

      graphics.drawImage(background, 0, 110, 20);

      for (int j = 0; j < loadIndex; j++) {
        graphics.drawImage(ImageCache.getInstance().getImage(332), 13 + 31 * j, 222, 20);
      }

      if (scene != null) {
        scene.paintHint(graphics);
      }

      return;
    case 1:
    case 12:
    }
  }

  /**
   * Out-of-range values are dropped without touching either field. Every accepted call, even one
   * that repeats the current state, first copies state into previousState.
   */
  public final void setState(byte newState) {
    if (newState >= 15) {
      return;
    }

    previousState = state;
    state = newState;
  }

  public final void setVisible(boolean show)
  {
    if (show) {
      // true restarts from the title screen; false closes the game.
      showIntro();
    }
    else
      quitGame();
  }

  public final void showIntro()
  {
    // The title image must exist before state 3 renders it.
    titleImage = GameUtil.loadImage((byte)6, "qq");

    setState((byte)3);
    super.setVisible(true);
  }

  public final void quitGame() {
    // State 1 matches no case in update, and render only clears the screen; images are then
    // disposed and the inherited visibility turned off.
    setState((byte)1);
    ImageCache.getInstance().dispose();
    super.setVisible(false);
  }

  public final void pauseGame() {
    // The guard keeps a second pause from storing 2 in previousState, which would make resumeGame
    // return to the pause screen.
    if (state != 2) {
      setState((byte)2);
      stopMusic();
    }
  }

  public final void resumeGame() {
    // Sets state directly instead of through setState, so previousState is left as it was.
    playMusic(musicName);

    state = previousState;
    reset();
  }

  public final void increaseVolume() {
    // Cycles 0, 1, 2, 3, 0; reaching 0 stops the player, and any other level restarts the current
    // track at the new volume.
    musicVolume = ((byte)(musicVolume + 1));
    if (musicVolume > 3) {
      musicVolume = 0;
    }
    if (musicVolume == 0)
      stopMusic();
    else
      playMusic(musicName);
  }

  public final void decreaseVolume() {
    // Cycles the other way: from 0 it wraps to 3 and restarts the track.
    musicVolume = ((byte)(musicVolume - 1));
    if (musicVolume < 0) {
      musicVolume = 3;
    }
    if (musicVolume == 0)
      stopMusic();
    else
      playMusic(musicName);
  }

  public final void toggleSound()
  {
    // Modulo 2 flips between 0 and 1; the next two toggles work the same way.
    soundOn = ((byte)((soundOn + 1) % 2));
  }

  public final void toggleHints() {
    hintsOn = ((byte)((hintsOn + 1) % 2));
  }

  public final void toggleControls() {
    controlMode = ((byte)((controlMode + 1) % 2));
  }

  public final void nextDifficulty() {
    difficulty = ((byte)(difficulty + 1));
    if (difficulty > 2) {
      difficulty = 0;
    }
  }

  public final void prevDifficulty() {
    difficulty = ((byte)(difficulty - 1));
    if (difficulty < 0) {
      difficulty = 2;
    }
  }

  public final void setVolume(int volume) {
    // Only stores the level; the player is untouched until the next playMusic.
    musicVolume = ((byte)volume);
  }

  public final void playMusic(String name) {
    // The name is stored even when the volume is 0, so a later volume change can start it. Any
    // existing player is stopped first, so only one plays.
    musicName = name;
    if (musicPlayer != null) {
      stopMusic();
    }
    if (musicVolume == 0) {
      return;
    }
    try
    {
      // The track resource path is dataPaths[4] + name + ".mid", for example main.mid under that
      // folder.
      InputStream in = getInstance().getClass().getResourceAsStream(dataPaths[4] + name + ".mid");
      musicPlayer = Manager.createPlayer(in, "audio/midi");
      musicPlayer.realize();

      volumeControl = ((VolumeControl)musicPlayer.getControl("VolumeControl"));

      // VolumeControl levels run 0..100; musicVolume 1, 2 and 3 map to 30, 60 and 90.
      volumeControl.setLevel(musicVolume * 30);

      musicPlayer.prefetch();
      // A loop count of -1 repeats the track until it is stopped.
      musicPlayer.setLoopCount(-1);
      in.close();
      musicPlayer.start();
    } catch (MediaException e) {
      logError(e, "startMusic");
    }
    catch (Exception e) {
      logError(e, dataPaths[4] + name + ".mid");
    }
  }

  public final void stopMusic()
  {
    try
    {
      if (musicPlayer == null) {
        return;
      }
      // An already closed player is only dropped, not stopped again.
      if (musicPlayer.getState() != Player.CLOSED) {
        musicPlayer.stop();
        musicPlayer.close();
      }
      // Clearing the field lets playMusic skip its stop call next time.
      musicPlayer = null;
    } catch (MediaException e) {
      logError(e, "stopMusic");
    }
  }

  /**
   * textureNames is filled by loadResources; a negative index gives null, and an index past the
   * end throws ArrayIndexOutOfBoundsException.
   */
  public final String getTextureName(int index)
  {
    if (index < 0) {
      return null;
    }
    return (String)textureNames[index];
  }

  /**
   * Writes profileId, soundOn, difficulty, hintsOn and controlMode, then each saveData byte, into
   * record 1; with 8 saveData bytes the record is 13 bytes. The order must match loadConfig.
   * Returns false when writing fails; a missing record 1 is added instead.
   */
  public final boolean saveConfig()
  {
    RecordStore store = null;
    byte[] data = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      out.writeByte(profileId);

      out.writeByte(soundOn);

      out.writeByte(difficulty);

      out.writeByte(hintsOn);

      out.writeByte(controlMode);

      for (int i = 0; i < saveData.length; i++) {
        out.writeByte(saveData[i]);
      }
      out.close();
      data = bytes.toByteArray();

      store = RecordStore.openRecordStore("race_config", true);
      // A store just created is empty, so setRecord on id 1 throws InvalidRecordIDException and
      // the handler below adds the record.
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    }
    catch (InvalidRecordIDException e) {
      // first save: the record does not exist yet
      try {
        // In a fresh store the first added record gets id 1, the id loadConfig reads.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      }
      catch (Exception e2) {
        logError(e2, "");
        try { store.closeRecordStore(); } catch (Exception e3) {}
        return false;
      }
    }
    catch (Exception e) {
      logError(e, "");
      try { store.closeRecordStore(); } catch (Exception e2) {}
      return false;
    }
    return true;
  }

  /**
   * Reads record 1 in saveConfig's byte order; the store is opened without creating it, so a first
   * run lands in the not-found branch with defaults.
   */
  public final void loadConfig()
  {
    RecordStore store = null;
    DataInputStream in = null;
    try
    {
      store = RecordStore.openRecordStore("race_config", false);
      in = readRecord(store, 1);

      profileId = in.readByte();

      int i = in.readByte();
      soundOn = ((byte)i);

      i = in.readByte();
      difficulty = ((byte)i);

      i = in.readByte();
      hintsOn = ((byte)i);

      i = in.readByte();
      controlMode = ((byte)i);

      // Always reads 8 bytes here, whatever saveConfig wrote after the first five.
      saveData = new byte[8];
      for (int j = 0; j < saveData.length; j++) {
        i = in.readByte();
        saveData[j] = (byte)i;
      }

      // Weighted sum: bytes 0 and 2..6 count twice, bytes 1 and 7 once; all ones give 6 * 2 + 2 =
      // 14, printed with a trailing "0".
      i = (saveData[0] + saveData[2] + saveData[3] + saveData[4] + saveData[5] + saveData[6]) * 2 + saveData[1] + saveData[7];

      System.out.println("Вы провели" + i + "0");

      in.close();
      store.closeRecordStore();
    }
    catch (RecordStoreNotFoundException e)
    {
      // These defaults differ from the field initialisers (difficulty 0 instead of 2, hints 0
      // instead of 1) and also set GameScene.renderMode.
      profileId = 0;
      soundOn = 1;
      difficulty = 0;
      hintsOn = 0;
      GameScene.renderMode = 0;
      controlMode = 1;
      saveData = new byte[8];
      return;
    } catch (Exception e) {
      logError(e, "");
      try { store.closeRecordStore(); } catch (Exception e2) {}
    }
  }

  /**
   * Wraps one record's bytes in a stream; returns null for a null store or when reading the record
   * throws an RMS exception.
   */
  public static final DataInputStream readRecord(RecordStore store, int recordId)
  {
    if (store == null) {
      return null;
    }
    try
    {
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
    } catch (RecordStoreNotOpenException e) {
      logError(e, "");
    } catch (InvalidRecordIDException e) {
      logError(e, "");
    } catch (RecordStoreException e) {
      logError(e, "");
    }
    return null;
  }

  /**
   * Runs inside update while state 7's timer task keeps repainting. Returns false only when the
   * "ui" table fails to load; other tables that fail stay null.
   */
  private boolean loadAssets()
  {
    loadedSlots = new Model3D[meshTable.length];

    // loadIndex also drives the progress bar
    for (loadIndex = 0; loadIndex < meshTable.length; loadIndex = (byte)(loadIndex + 1)) {
      String name = (String)meshTable[loadIndex][1];
      if (!"null".equals(name))
      {
        short first = ((Integer)meshTable[loadIndex][2]).shortValue();
        short last = ((Integer)meshTable[loadIndex][3]).shortValue();

        // The range is inclusive: first 10 and last 13 give ids 10, 11, 12 and 13.
        short[] ids = new short[last - first + 1];

        for (int k = 0; k < ids.length; k++) {
          ids[k] = ((short)(first + k));
        }

        loadedSlots[loadIndex] = new Model3D(name, ids);

        // Rows 0 to 3 only get a Model3D with ids; from row 4 on, the world is loaded and, on
        // success, its meshes are attached.
        if ((loadIndex >= 4) && (loadedSlots[loadIndex].loadWorld(name))) {
          loadedSlots[loadIndex].attachMeshes();
        }
      }
    }
    DataLoader loader = DataLoader.getInstance();

    if (loader.loadResource(dataPaths[3] + "app", "2d")) {
      appData = loader.table2d;
      loader.reset();
    }
    // One step per table, so the bar advances even when a load fails.
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "cars", "2d")) {
      carData = loader.table2d;
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "tools", "2d")) {
      toolData = loader.table2d;
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "areas", "3d")) {
      areaData = loader.table3d;
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "cups", "3d")) {
      cupData = loader.table3d;
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "tracks", "3d")) {
      trackData = loader.table3d;
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "effect", "3d")) {
      // The effect table configures a CarDisplay built from the "eft" world.
      short[][][] effectTable = loader.table3d;

      effects = new CarDisplay();

      effects.loadWorld("eft");

      effects.setupAppearances(effectTable);
      loader.reset();
    }
    loadIndex = (byte)(loadIndex + 1);

    // 422 is the same count that loadResources adds into loadTotal.
    ImageCache.getInstance().loadImageSet(null, 422);
    loadIndex = (byte)(loadIndex + 1);

    if (loader.loadResource(dataPaths[3] + "ui", "cwa")) {
      Object[][] uiCells = loader.getCells();
      loader.reset();

      ImageCache.getInstance().loadLayout("ui", uiCells[0]);
      loadIndex = (byte)(loadIndex + 1);

      if (loader.loadResource(dataPaths[3] + "shop", "2d")) {
        shopData = loader.table2d;
        loader.reset();
      }
      loadIndex = (byte)(loadIndex + 1);

      settings = new SaveData();

      // Settings are built after all tables, and loadConfig then restores the stored option bytes
      // and saveData.
      settings.resetDefaults();
      loadIndex = (byte)(loadIndex + 1);

      loadConfig();

      return true;
    }
    return false;
  }

  // maps touch regions on screen to key codes
  public final void pointerPressed(int x, int y) {
    // The bottom strip, y 280..320, splits into three zones with inclusive x bounds for the outer
    // two, so x = 80 gives -21 and x = 160 gives -22. Two boxes near the right edge give 55 and
    // 57.
    if ((x >= 0) && (x <= 80) && (y >= 280) && (y <= 320))
    {
      lastKey = -21;
    }
    else if ((x >= 160) && (x <= 240) && (y >= 280) && (y <= 320))
    {
      lastKey = -22;
    }
    else if ((x > 80) && (x < 160) && (y >= 280) && (y <= 320))
    {
      lastKey = 48;
    }
    else if ((x > 205) && (x < 238) && (y > 199) && (y < 233))
    {
      lastKey = 55;
    }
    else if ((x > 205) && (x < 238) && (y > 236) && (y < 271))
    {
      lastKey = 57;
    }
    // A touch outside every zone still sends keyPressed with lastKey unchanged, which is 0 after a
    // release.
    System.out.println(" key = " + lastKey);
    keyPressed(lastKey);
  }

  public final void pointerReleased(int x, int y) {
    // Releases the code chosen on press, then clears it.
    keyReleased(lastKey);
    lastKey = 0;
  }
}
