/*
 * Runs one race as a state machine keyed on gameState: init reads the race parameters, loads the
 * track, places the player and the randomly drawn rivals, and leaves the scene in the countdown
 * state. Each frame, update dispatches to one handler per state, and paintScreen draws the sky,
 * the 3D world, the UI and the state's overlays. After the finish, control moves through states 2,
 * 4, 5, 6, 7, 8 and 12. Along the way the prize is counted into the save data, a cup reward may be
 * paid and an item or cash may be rolled, before RaceGame is set to state 10. Several handlers
 * share the countdown fields stateTime, stage and phase, and each handler resets them when it
 * hands over. collectGarbage undoes init, so nothing else may be called until init runs again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

// Race screen: loads the track, places the player and the rival cars,
// tracks laps and positions, fills the match HUD and runs the screens
// shown after the finish (results, experience, reward, gamble).

public class RaceScene extends GameScene {
    /**
     * The camera whose camera and transform renderScene uses for the effects group. Its mode
     * cycles through 0, 1 and 2 while racing; mode 2 swaps the HUD to the "drive" panel and hides
     * the mini map marker.
     */
    public DriverCamera driverCamera;
    /**
     * Active world camera only during the countdown. init places it 20 units ahead of the car at
     * height 3, updateIntro moves it through three shots, and the switch to driverCamera happens
     * when the intro ends.
     */
    public ChaseCamera chaseCamera;
    /**
     * Player car
     */
    public Car playerCar;
    /**
     * Rival cars
     */
    public Racer[] rivalCars;
    /**
     * Track data
     */
    public Level track;
    /**
     * Race HUD model
     */
    public Model3D raceHud;
    /**
     * Hint model shown above the player car
     */
    public Model3D infoPanel;
    /**
     * Current turn angle of the hint model
     */
    public byte wheelAngle;
    /**
     * Lap times (array size = lap count)
     */
    public int[] lapTimes;
    /**
     * Total race time elapsed
     */
    public int elapsedTime;
    /**
     * Total number of laps
     */
    public byte lapCount;
    /**
     * Lap the player is on, from the track progress
     */
    public byte lapIndex;
    /**
     * Last lap that was counted
     */
    public byte lastLap;
    /**
     * Player position
     */
    public byte playerPosition;
    /**
     * Selected entry in the pause and gamble menus
     */
    public byte menuIndex;
    /**
     * Race mode
     */
    public byte gameMode;
    /**
     * Track index
     */
    public byte trackIndex;
    /**
     * Cup index
     */
    public byte cupIndex;
    /**
     * Track variant
     */
    public byte variant;
    /**
     * Read from userData[4] and passed, with trackIndex and variant, to track.load; it is not read
     * again in this class.
     */
    public byte side;
    /**
     * Read from userData[5] and applied to the player and every rival. It also indexes the
     * three-entry reward table in the prize formula, so it must stay within 0..2.
     */
    public byte engineTier;
    /**
     * Number of rival cars
     */
    public byte rivalCount;
    /**
     * Car slot and progress, one row per car
     */
    public short[][] standings;
    /**
     * Player marker on the mini map
     */
    public short mapX;
    /**
     * Together with mapX, the red marker's offset inside the scrolling 22-pixel map window,
     * recomputed in updateHud and drawn by paintScreen at (186 + mapX, 50 + mapY).
     */
    public short mapY;
    /**
     * Image offset of the mini map, 311 - (trackIndex * 3 + variant); for example, trackIndex 2
     * and variant 1 give 311 - 7 = 304.
     */
    public int mapImage;
    public int timeLeft;
    /**
     * Set at the finish in updateRacing and multiplied by 1.5 in updateExperience outside cup
     * mode. updateExpResult then drains it to zero as it is added to the level progress.
     */
    public int prizeMoney;
    /**
     * Sky image behind the 3D scene
     */
    public Image backdrop = null;
    /**
     * Shot counter for updateIntro: 0 before the side shot is set up, 1 before the rear shot, and
     * 2 afterwards. Each shot's one-time setup is keyed to this value, so resetRace must set it
     * back to 0 for the intro to replay.
     */
    private byte phase = 0;
    private boolean volumeChanged;
    /**
     * Sub-step shared by the exp, reward and cash panels: 0 slides the panel in, 1 waits or
     * counts, and 2 slides it out. Each handler sets it back to 0 before changing state.
     */
    private byte stage;
    /**
     * Becomes true once the prize starts flowing into the save data, so the first key press or the
     * 3-second timeout only starts the count and does not skip it.
     */
    private boolean payoutPending;
    /**
     * Amount moved from prizeMoney per frame; it starts at 100 for prizes above 500, otherwise at
     * 20, and grows by one on each step.
     */
    private int payoutStep;
    /**
     * Gamble result: either an id taken from column 0 of a toolData row, or a cash value from
     * cashPrizes that is paid times ten. updateGambleInput treats values above 1000 as cash.
     */
    public short selectedPrize;
    /**
     * Loaded lazily by updateParticles; while it is null, paintScreen draws no celebration overlay
     * in state 12.
     */
    private Image confettiImage;
    private Image[] confettiFrames;
    /**
     * Fifty particle rows created on the first celebration frame and moved each frame by
     * updateParticles.
     */
    private int[][] particles;

    /**
     * Tears down what init built. The cameras are detached and disposed, the rivals are stopped
     * and their bodies released, and the track, HUD, images and caches are dropped. The player car
     * is the car held in settings as the selected car, so it is parked and hidden rather than
     * released. After this call the scene's main fields are null, so update and paint must not run
     * until init runs again.
     */
    public void collectGarbage() {
        // Release and clear cameras
        if (driverCamera != null) {
            removeNode(driverCamera);
            driverCamera.dispose();
            driverCamera = null;
        }
        if (chaseCamera != null) {
            removeNode(chaseCamera);
            chaseCamera.dispose();
            chaseCamera = null;
        }
        // Release player car
        if (playerCar != null) {
            // Parks the car at the origin facing +Z with no speed, crash or drift, so the next
            // race starting with this same object begins from a neutral state.
            playerCar.body.forward.set(0F, 0F, 1F);
            playerCar.body.position.set(0F, 0F, 0F);
            playerCar.body.update();
            playerCar.speed = 0F;
            playerCar.crashed = false;
            playerCar.reset();
            playerCar.setDrift(false);
            playerCar.setVisible(false);
            playerCar.stop();
            playerCar = null;
        }
        // Release rival cars
        if (rivalCars != null) {
            // rivalCount is the length init gave rivalCars, so the loop covers every rival it
            // created.
            for (int idx = 0; idx < rivalCount; idx++) {
                rivalCars[idx].body.forward.set(0F, 0F, 1F);
                rivalCars[idx].body.position.set(0F, 0F, 0F);
                rivalCars[idx].body.update();
                rivalCars[idx].speed = 0F;
                rivalCars[idx].reset();
                rivalCars[idx].setDrift(false);
                rivalCars[idx].stop();
                rivalCars[idx].releaseBody();
                rivalCars[idx] = null;
            }
        }
        // Release level data
        if (track != null) {
            track.release();
            track = null;
        }
        // Release race HUD
        raceHud.releaseMeshes();
        RaceScene.this.removeNode(raceHud);
        raceHud = null;
        backdrop = null;

        confettiFrames = null;
        confettiImage = null;

        // Release image cache
        ImageCache.getInstance().clear();
        ImageCache.getInstance().releaseImages();
        Stats.clearUnlockState();
    }

    /**
     * Expects userData laid out as mode, track, cup, variant, side, engine tier, laps and rival
     * count, with entries 8 and 9 passed to track.load as shorts. The track must load before any
     * car is placed, because the start node, direction and coordinates come from it. The method
     * ends in state 0, so the next update starts the countdown.
     */
    public boolean init(byte[] userData) {
        // Paired with stopHintTimer at the end of init, so the timer covers the whole load.
        this.startHintTimer();
        // Read race parameters from userData
        gameMode = userData[0];
        trackIndex = userData[1];
        cupIndex = userData[2];
        variant = userData[3];
        side = userData[4];
        engineTier = userData[5];
        lapCount = userData[6];
        rivalCount = userData[7];
        this.track = new Level();
        // Everything below reads track.currentNode, startDir, startX and startZ, which exist only
        // after this load.
        track.load(this.trackIndex, this.variant, this.side,
            (short) userData[8], (short) userData[9]);
        // Set up player car
        playerCar = RaceGame.getInstance().settings.getSelectedCar();
        playerCar.setEngineTier(engineTier);
        playerCar.track = this.track;
        track.player = playerCar;
        playerCar.setNode(track.currentNode);
        // The car's forward is set to the track's startDir object itself, not to a copy, before
        // applyRotation turns the body to match.
        playerCar.body.forward = track.startDir;
        playerCar.body.applyRotation();
        playerCar.setStart(track.startX, track.startZ);
        playerCar.setSteering((byte) 0);
        playerCar.gear = 0;
        // Drift starts switched on and stays on through the intro; updateIntro switches it off
        // when control passes to the player.
        playerCar.setDrift(true);
        // Build AI car pool (all cars except player's)
        int[] carIds = new int[5];
        int setId = 0;
        for (int cursor = 0; cursor < 6 && setId < carIds.length; cursor++) {
            if (RaceGame.getInstance().settings.getSelectedCar().bodySlot != 5 + cursor) {
                carIds[setId] = 5 + cursor;
                setId++;
            }
        }
        // Shuffle AI car pool to pick random opponents
        int[] selectedCars = new int[rivalCount];
        int remaining = carIds.length;
        for (int idx = 0; idx < rivalCount; idx++) {
            int cursor = randomInt(remaining);
            selectedCars[idx] = carIds[cursor];
            for (int counterIdx = cursor; counterIdx < carIds.length - 1; counterIdx++)
                carIds[counterIdx] = carIds[counterIdx + 1];
            remaining--;
        }
        // Place AI opponents on the nodes next to the start
        rivalCars = new Racer[rivalCount];
        TrackNode node = track.currentNode;
        for (int idx = 0; idx < rivalCars.length; idx++) {
            // pickCarId turns the drawn type id into a concrete carData row, choosing randomly
            // among the rows that share that type.
            byte carType = pickCarId(selectedCars[idx]);
            rivalCars[idx] = new Racer();
            rivalCars[idx].setCarType(carType);
            rivalCars[idx].track = track;
            rivalCars[idx].setEngineTier(this.engineTier);
            if (this.track.isRightSide()) {
                rivalCars[idx].placeOn(node.prev);
                node = node.prev;
            } else {
                rivalCars[idx].placeOn(node.next);
                node = node.next;
            }
        }

        // Makes effect part 0 visible before the race.
        RaceGame.getInstance().effects.setPartVisible((byte) 0, -1, true);
        // Initialize progress tracking
        standings = new short[rivalCount + 1][2];
        for (int idx = 0; idx < rivalCount; idx++) {
            standings[idx][0] = (short) (rivalCars[(rivalCount - 1) - idx].sid);
            standings[idx][1] = rivalCars[(rivalCount - 1) - idx].progress;
        }
        standings[rivalCount][0] = (short) this.playerCar.sid;
        standings[rivalCount][1] = playerCar.progress;

        // Load race HUD
        raceHud = RaceGame.getInstance().loadedSlots[(int) this.trackIndex];

        // Slot 12 of loadedSlots holds the hint model; the HUD model just above is chosen by
        // trackIndex.
        infoPanel = RaceGame.getInstance().loadedSlots[12];

        // A one-by-one texture name table, the shape applyTextureSet takes for the hint model.
        String[][] infoLabels = new String[1][1];
        // The sky is read per track as sky_<trackIndex>.png under the first data path; if the read
        // fails, the stack trace is printed and backdrop stays null.
        try {
            backdrop = Image.createImage(GameUtil.dataPaths[0] + "sky_" + this.trackIndex + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With hints on, the hint arrow gets its texture; it stays hidden until the start.
        if (RaceGame.getInstance().hintsOn == 1) {
            infoLabels[0][0] = RaceGame.getInstance().getTextureName(166);
            infoPanel.applyTextureSet(infoLabels, 68);
            infoPanel.setVisible(false);
        }
        DataLoader dataLoader = DataLoader.getInstance();
        // Load race HUD data
        Object[][] hudData = null;
        // Each cell of the "a<track>0" table is an Integer texture id, which the loop below
        // converts to a texture name, keeping the table's row and column shape.
        if (dataLoader.loadResource(dataPaths[3] + "a" + this.trackIndex + "0", "cwa"))
        {
            hudData = dataLoader.getCells();
            dataLoader.reset();
        }
        String[][] hudLabels = new String[hudData.length][];
        for (int idx = 0; idx < hudLabels.length; idx++) {
            hudLabels[idx] = new String[hudData[idx].length];
            for (int counterIdx = 0; counterIdx < hudLabels[idx].length; counterIdx++) {
                hudLabels[idx][counterIdx] = RaceGame.getInstance().getTextureName(
                    ((Integer) hudData[idx][counterIdx]).intValue());
            }
        }
        // The "vis" table is indexed [track][variant][mesh]. A zero entry nulls the first label of
        // the HUD row with the same index, so row order in both tables must match.
        short[][][] visibilityRules = null;
        // Load level visibility rules
        if (dataLoader.loadResource(dataPaths[3] + "vis", "3d")) {
            visibilityRules = dataLoader.table3d;
            dataLoader.reset();
        }
        for (int idx = 0; idx < visibilityRules[this.trackIndex][this.variant].length; idx++) {
            if (visibilityRules[this.trackIndex][this.variant][idx] == (short) 0) {
                hudLabels[idx][0] = null;
            }
        }
        // Apply labels to race HUD
        raceHud.reload();
        raceHud.attachMeshes();
        raceHud.applyTextureSet(hudLabels, 68);
        // The far clip plane is 1000 * farScale: difficulty 0 gives 300, difficulty 1 gives 500,
        // and any other value gives 1000.
        float farScale;
        if (RaceGame.getInstance().difficulty == 0)
            farScale = 0.3F;
        else if (RaceGame.getInstance().difficulty == 1)
            farScale = 0.5F;
        else
            farScale = 1.0F;

        // The hint model sits 7 units above the car and faces the way the car faces.
        if (RaceGame.getInstance().hintsOn == 1) {
            infoPanel.position = this.playerCar.getPosition().copy();
            infoPanel.position.y = infoPanel.position.y + 7F;
            infoPanel.forward = this.playerCar.getForward().copy();
            infoPanel.update();
        }
        // Both cameras use a 60 degree field of view with the screen's aspect ratio, for example
        // 240 / 320 = 0.75, a near plane of 1 and the scaled far plane.
        driverCamera = new DriverCamera(this.playerCar);
        driverCamera.setPerspective(60F, (float) getScreenWidth()
            / getScreenHeight(), 1.0F, 1000F * farScale);
        chaseCamera = new ChaseCamera((byte) 0);
        chaseCamera.setPerspective(60F, (float) getScreenWidth()
            / getScreenHeight(), 1.0F, 1000F * farScale);
        // The player starts in last place, rivalCount + 1, until updateRacing recounts the
        // positions.
        playerPosition = (byte) (rivalCount + 1);
        // One time slot per lap, written through lastLap, so lapCount must be at least 1.
        lapTimes = new int[lapCount];
        // The chase camera starts 20 units ahead of the car at height 3, facing the same way as
        // the car; the first intro shot backs it up from there.
        this.chaseCamera.position = this.playerCar.getPosition().add(this.playerCar.getForward().scale(20F));
        this.chaseCamera.position.y = 3F;
        this.chaseCamera.forward = this.playerCar.getForward().copy();
        this.chaseCamera.update();
        RaceGame.getInstance().effects.bindStage(this.playerCar);
        RaceScene.this.addNode(driverCamera);
        RaceScene.this.addNode(chaseCamera);
        RaceScene.this.addNode(raceHud);
        if (RaceGame.getInstance().hintsOn == 1)
            RaceScene.this.addNode(infoPanel);
        this.playerCar.start();
        for (int idx = 0; idx < rivalCount; idx++)
            rivalCars[idx].start();
        RaceScene.this.setTarget(this.playerCar);

        // The chase camera renders the countdown; updateIntro hands over to driverCamera through
        // useCamera once the countdown ends.
        world.setActiveCamera(this.chaseCamera.getCamera());
        // Sprite st27 is hidden unless the scene is in the tutorial state -1.
        if (gameState != -1) {
            getPanel("match").getChild("st27").visible = false;
        }
        setState((byte) 0);
        Model3D.clearImageCache();
        updateHud(0);
        refreshHud();
        stopHintTimer();
        return true;
    }

    /**
     * Prepares the match panel for a new race. st9 is shifted 16 pixels per rival, gauges gu0 to
     * gu2 are scaled 0..100 for the three heat tiers and gu3 to the car's top speed, and the
     * drift, countdown and message sprites are hidden. resetRace repeats these steps inline, so a
     * change here must be made there too.
     */
    public void refreshHud() {
        Sprite panelView = getPanel("match");
        panelView.getChild("st9").setPosition(16 * rivalCount, 0);
        // initialize the progress bars
        ((ProgressBar) panelView.getChild("gu0")).max = 100;
        ((ProgressBar) panelView.getChild("gu1")).max = 100;
        ((ProgressBar) panelView.getChild("gu2")).max = 100;
        ((ProgressBar) panelView.getChild("gu3")).max = playerCar.getMaxSpeed();
        panelView.getChild("st13").visible = false;
        panelView.getChild("st14").visible = false;
        panelView.getChild("st15").visible = false;
        // Same formula as in resetRace; for example, track 1 variant 2 gives map offset 306.
        mapImage = 311 - (this.trackIndex * 3 + variant);
        panelView.getChild("st21").setOffset(0, mapImage);
        panelView.getChild("st22").visible = false;
        panelView.getChild("st23").visible = false;
        panelView.getChild("st24").setOffset(0, 326);
        // Sprites st25 and st26 are shown only when profileId is 1.
        if (RaceGame.getInstance().profileId == 1) {
            panelView.getChild("st25").visible = true;
            panelView.getChild("st26").visible = true;
        } else {
            panelView.getChild("st25").visible = false;
            panelView.getChild("st26").visible = false;
        }
        setPanelVisible("match", true);
    }

    /**
     * Draws the 3D scene and the effects
     *
     * @param userData Graphics context
     */
    public final void renderScene(Graphics userData) {
        // Graphics3D.render(World) draws with the world's active camera, so the world is seen
        // through chaseCamera during the intro. setCamera applies only to the immediate-mode
        // render of the effects group, which uses driverCamera. Any exception ends the frame's 3D
        // pass silently, and the finally block still releases the render target.
        try {
            graphics3D.setCamera(this.driverCamera.getCamera(),
                this.driverCamera.transform);
            graphics3D.render(world);
            // Draw effect nodes
            Transform effectsTransform = new Transform();
            // The effects group's composite transform is read on each call, so moving the effects
            // node in update is reflected in the next frame.
            RaceGame.getInstance().effects.group
                .getCompositeTransform(effectsTransform);
            graphics3D.render(RaceGame.getInstance().effects.group,
                effectsTransform);
        } catch (Exception errorException) {
            return;
        } finally {
            this.graphics3D.releaseTarget();
        }
    }

    /**
     * Scrolls a 240-pixel-wide panorama by the camera's heading and wraps it with two drawRegion
     * calls whose widths sum to 240.
     */
    private void drawSkyBackdrop(Graphics graphics) {
        // The angle between the camera's forward and +Z (0 to pi from acos) is scaled so that pi/2
        // maps to 240 units, the panorama width.
        float forwardDot = Vector3.unitZ.dot(driverCamera.forward);
        double pitchRad = MathUtil.acosApprox(forwardDot);
        if (pitchRad < 0.0D) {
            pitchRad += Math.PI / 2D;
        }
        int pitchUnits = (int) ((pitchRad * 240D) * 2D / Math.PI);

        // Only the top 175 rows of the backdrop are drawn, or 220 rows on track 3.
        int yMin = 0;
        int yHeight = 175;
        if (trackIndex == 3) {
            yHeight = 220;
        }

        // The four branches choose which split point and order to use from the sign of the X and Z
        // components of forward. For example, with 60 units and positive X and Z, a = 180 and b =
        // 60: source columns 60..240 go to x 0, and columns 0..60 go to x 180.
        if (this.driverCamera.forward.dot(Vector3.unitX) > 0F) {
            if (forwardDot > 0F) {
                int a = 120 + pitchUnits;
                int b = 240 - a;
                graphics.drawRegion(backdrop, b, yMin, a, yHeight, 0, 0, 0, 0x10 | 0x4);
                graphics.drawRegion(backdrop, 0, yMin, b, yHeight, 0, a, 0, 0x10 | 0x4);
            } else {
                // Facing away from +Z, the split point is mirrored and wrapped back into 0..240;
                // for example, 240 units gives 240 - 240 + 120 = 120.
                int a = 240 - pitchUnits + 120;
                if (a > 240) a -= 240;
                int b = 240 - a;
                graphics.drawRegion(backdrop, a, yMin, b, yHeight, 0, 0, 0, 0x10 | 0x4);
                graphics.drawRegion(backdrop, 0, yMin, a, yHeight, 0, b, 0, 0x10 | 0x4);
            }
        } else {
            if (forwardDot > 0F) {
                int a = 120 + pitchUnits;
                int b = 240 - a;
                graphics.drawRegion(backdrop, a, yMin, b, yHeight, 0, 0, 0, 0x10 | 0x4);
                graphics.drawRegion(backdrop, 0, yMin, a, yHeight, 0, b, 0, 0x10 | 0x4);
            } else {
                int a = 240 - pitchUnits + 120;
                if (a > 240) a -= 240;
                int b = 240 - a;
                graphics.drawRegion(backdrop, b, yMin, a, yHeight, 0, 0, 0, 0x10 | 0x4);
                graphics.drawRegion(backdrop, 0, yMin, b, yHeight, 0, a, 0, 0x10 | 0x4);
            }
        }
    }

    /**
     * The drawing order sets the layering: sky, 2D image, viewport, 3D scene, then UI, with the
     * state overlays last so they stay on top.
     */
    public void paintScreen(Graphics g) {
        drawSkyBackdrop(g);
        paintImage(g);
        setupViewport(g);
        renderScene(g);
        paintUi(g);
        // The mini map marker is a 5x5 red square drawn only while racing, and only when the
        // camera is not in mode 2, which uses the "drive" panel instead.
        if (gameState == 1 && driverCamera.mode != 2) {
            g.setColor(0xFF0000);
            g.fillRect(186 + mapX, mapY + 50, 5, 5);
        } else if (gameState == 12) {
            if (confettiImage != null) {
                // Each particle draws the confettiFrames entry named by its frame column, at its x
                // and y columns.
                for (int i = 0; i < particles.length; i++) {
                    g.drawImage(confettiFrames[particles[i][0]], particles[i][2], particles[i][3], 20);
                }
                // The centred celebration image appears after one second, and string 245 appears
                // below it at y 270 after ten seconds.
                if (stateTime > 1000) {
                    g.drawImage(confettiImage, (getScreenWidth() - confettiImage.getWidth()) >> 1,
                            (getScreenHeight() - confettiImage.getHeight()) >> 1, 20);
                }
                if (stateTime > 10000) {
                    g.setColor(0xFFFFFF);
                    g.drawString(getString(245),
                            (getScreenWidth() - getFont().stringWidth(getString(245))) >> 1,
                            270, 20);
                }
            }
        }
    }

    /**
     * Calls commit first, then one handler per gameState. Effect animations are skipped in pause
     * and tutorial, so they freeze there. Achievement progress runs in every state, and a true
     * result flags the game for saving.
     */
    public void update(int deltaTime) {
        commit();
        switch (gameState) {
            case -1: // tutorial
                updateTeach(deltaTime);
                break;
            case 0: // countdown setup
                beginCountdown(deltaTime);
                updateHud(deltaTime);
                break;
            case 1: // racing
                updateRacing(deltaTime);
                updateHud(deltaTime);
                break;
            case 2: // after the finish
                updateRaceResults(deltaTime);
                updateHud(deltaTime);
                break;
            case 3: // intro camera
                updateIntro(deltaTime);
                updateHud(deltaTime);
                break;
            case 4: // results table
                updateExperience(deltaTime);
                break;
            case 5: // experience award
                updateExpResult(deltaTime);
                break;
            case 6: // stage reward
                updateRewardStage(deltaTime);
                break;
            case 7: // cash award
                updateGamble(deltaTime);
                break;
            case 8: // gamble
                updateGambleInput(deltaTime);
                break;
            case 9: // pause
                updatePauseMenu(deltaTime);
                break;
            case 10: // leaving the race
                updateFinishLine(deltaTime);
                break;
            case 11: // SMS purchase
                updateSms(deltaTime);
                break;
            case 12: // celebration
                updateParticles(deltaTime);
                break;
            case 13: // help
                updateHelp();
                break;
            case 14: // control config
                handleConfigInput();
                break;
            case 18: // buy prompt
                handleMenuInput();
                break;
            default:
                break;
        }
        // update visual effects
        if (gameState != 9 && gameState != -1) {
            RaceGame.getInstance().effects
                .updateAnimations(deltaTime);
        }
        // While drifting in camera modes 1 or 2, the effect group is placed 18 - mode units ahead
        // of the car (17 for mode 1, 16 for mode 2) at height -2.2.
        if (playerCar.drifting && driverCamera.mode != 0) {
            RaceGame.getInstance().effects.position = playerCar
                .getPosition().add(
                    playerCar.getForward().scale(
                        (float) (18 - driverCamera.mode)));
            RaceGame.getInstance().effects.position.y = -2.2F;
            RaceGame.getInstance().effects.applyTranslation();
        }
        // update achievement/trophy progress
        if (Stats.getInstance().updateAchievements(
            deltaTime))
            RaceGame.getInstance().pendingSave = true;
        ImageCache.getInstance().updateAll(deltaTime);

    }

    /**
     * Resets all game state for next race
     */
    public final void resetRace() {
        // Restarts the race without reloading the track or drawing new rivals, so each rival keeps
        // its car type. It rebuilds the player's pose, the rivals' start nodes, the standings, the
        // cameras, the lap timers and the HUD the way init and refreshHud do. It also hides the
        // "drive" panel in case the in-car view was active, and returns to state 0.
        this.playerCar.setEngineTier(this.engineTier);
        this.playerCar.track = this.track;
        this.track.player = this.playerCar;
        this.playerCar.setNode(this.track.currentNode);
        this.playerCar.body.forward = this.track.startDir;
        this.playerCar.body.applyRotation();
        this.playerCar.setStart(this.track.startX, this.track.startZ);
        this.playerCar.setSteering((byte) 0);
        this.playerCar.gear = 0;
        this.playerCar.speed = 0F;
        this.playerCar.reset();
        this.playerCar.setDrift(true);
        this.playerCar.crashed = false;
        // The hint model is placed again but hidden; updateIntro shows it when the new countdown
        // ends.
        if (RaceGame.getInstance().hintsOn == 1) {
            infoPanel.position = this.playerCar.getPosition().copy();
            infoPanel.position.y = infoPanel.position.y + 7F;
            infoPanel.forward = this.playerCar.getForward().copy();
            infoPanel.update();
            infoPanel.setVisible(false);
        }
        // Place AI at start position
        TrackNode node = this.track.currentNode;
        for (int idx = 0; idx < rivalCars.length; idx++) {
            rivalCars[idx].track = this.track;
            rivalCars[idx].setEngineTier(this.engineTier);
            if (this.track.isRightSide()) {
                rivalCars[idx].placeOn(node.prev);
                node = node.prev;
            } else {
                rivalCars[idx].placeOn(node.next);
                node = node.next;
            }
        }
        // All effect parts are hidden, including the drift effects that may still be showing from
        // the aborted race.
        RaceGame.getInstance().effects.hideAllParts();
        standings = null;
        standings = new short[rivalCount + 1][2];
        for (int idx = 0; idx < rivalCount; idx++) {
            standings[idx][0] = (short) (rivalCars[(rivalCount - 1) - idx].sid);
            standings[idx][1] = rivalCars[(rivalCount - 1) - idx].progress;
        }
        standings[rivalCount][0] = (short) this.playerCar.sid;
        standings[rivalCount][1] = playerCar.progress;
        playerPosition = (byte) (rivalCount + 1);
        // Mode 0 takes the camera out of the in-car view, so the match panel, and not the drive
        // panel, is updated during the countdown.
        driverCamera.setMode((byte) 0);
        this.chaseCamera.position = this.playerCar.getPosition().add(this.playerCar.getForward().scale(20F));
        this.chaseCamera.position.y = 3F;
        this.chaseCamera.forward = this.playerCar.getForward().copy();
        this.chaseCamera.update();
        world.setActiveCamera(this.chaseCamera.getCamera());
        if (gameState != -1) {
            getPanel("match").getChild("st27").visible = false;
        }
        // State 0 replays beginCountdown. phase, stateTime and the lap fields below must also be
        // zeroed so the intro shots and the lap slots start over.
        setState((byte) 0);
        Model3D.clearImageCache();
        phase = 0;
        stateTime = 0;
        lapIndex = 0;
        lastLap = 0;
        for (int idx = 0; idx < lapTimes.length; idx++) {
            lapTimes[idx] = 0;
        }
        elapsedTime = 0;
        updateHud(0);
        Sprite matchPanel = getPanel("match");
        matchPanel.getChild("st9").setPosition(16 * rivalCount, 0);
        ((ProgressBar) matchPanel.getChild("gu0")).max = 100;
        ((ProgressBar) matchPanel.getChild("gu1")).max = 100;
        ((ProgressBar) matchPanel.getChild("gu2")).max = 100;
        ((ProgressBar) matchPanel.getChild("gu3")).max = playerCar.
            getMaxSpeed();
        matchPanel.getChild("st13").visible = false;
        matchPanel.getChild("st14").visible = false;
        matchPanel.getChild("st15").visible = false;
        mapImage = 311 - (this.trackIndex * 3 + variant);
        matchPanel.getChild("st21").setOffset(0, mapImage);
        matchPanel.getChild("st22").visible = false;
        matchPanel.getChild("st23").visible = false;
        matchPanel.getChild("st24").setOffset(0, 326);
        setPanelVisible("drive", false);
        setPanelVisible("match", true);
    }

    /**
     * The in-car camera mode 2 only moves the "drive" panel image by the car's driveOffset. Other
     * modes refresh the match panel: total and lap times, position marker, heat gauges, gear
     * button, speed and mini map.
     */
    public void updateHud(int dt) {
        if (driverCamera.mode != 2) {
            Sprite matchPanel = getPanel("match");
            // A zero total shows a fixed zero time instead of going through formatTime.
            if (elapsedTime == 0) {
                matchPanel.getChild("st1").setLabel(289,
                    "0'00\"000", 10, 13);
            } else {
                matchPanel.getChild("st1").setLabel(289,
                    formatTime(elapsedTime), 10, 13);
            }
            // Six lap slots, st2 to st7; with lapCount 3 only st2, st3 and st4 are visible,
            // showing lapTimes[0..2].
            for (int i = 2; i < 8; i++) {
                if (i - 2 < lapCount) {
                    matchPanel.getChild("st" + i).visible = true;
                    matchPanel.getChild("st" + i).setLabel(288,
                        formatTime(lapTimes[i - 2]), 8, 11);
                } else {
                    matchPanel.getChild("st" + i).visible = false;
                }
            }
            // Moves the position marker 25 pixels per place, so third place sits at x 50.
            matchPanel.getChild("st11").setPosition(25 * (playerPosition - 1), 0);
            // Heat fills three 100-point gauges in turn. For example, heat 150 shows gu0 at 100,
            // gu1 at 50 and gu2 at 0, with st13 lit and st14 lit only while drifting. Each tier's
            // last marker lights only while drifting.
            if (playerCar.getHeat() < 100) {
                ((ProgressBar) matchPanel.getChild("gu0")).setProgress(playerCar.getHeat());
                ((ProgressBar) matchPanel.getChild("gu1")).setProgress(0);
                ((ProgressBar) matchPanel.getChild("gu2")).setProgress(0);
                if (playerCar.drifting) {
                    matchPanel.getChild("st13").visible = true;
                } else {
                    matchPanel.getChild("st13").visible = false;
                }
                matchPanel.getChild("st14").visible = false;
                matchPanel.getChild("st15").visible = false;
            } else if (playerCar.getHeat() < 200) {
                ((ProgressBar) matchPanel.getChild("gu0")).setProgress(100);
                ((ProgressBar) matchPanel.getChild("gu1")).setProgress(playerCar.getHeat() - 100);
                ((ProgressBar) matchPanel.getChild("gu2")).setProgress(0);
                matchPanel.getChild("st13").visible = true;
                if (playerCar.drifting) {
                    matchPanel.getChild("st14").visible = true;
                } else {
                    matchPanel.getChild("st14").visible = false;
                }
                matchPanel.getChild("st15").visible = false;
            } else if (playerCar.getHeat() < 300) {
                ((ProgressBar) matchPanel.getChild("gu0")).setProgress(100);
                ((ProgressBar) matchPanel.getChild("gu1")).setProgress(100);
                ((ProgressBar) matchPanel.getChild("gu2")).setProgress(playerCar.getHeat() - 200);
                matchPanel.getChild("st13").visible = true;
                matchPanel.getChild("st14").visible = true;
                if (playerCar.drifting) {
                    matchPanel.getChild("st15").visible = true;
                } else {
                    matchPanel.getChild("st15").visible = false;
                }
            } else {
                ((ProgressBar) matchPanel.getChild("gu0")).setProgress(100);
                ((ProgressBar) matchPanel.getChild("gu1")).setProgress(100);
                ((ProgressBar) matchPanel.getChild("gu2")).setProgress(100);
                matchPanel.getChild("st13").visible = true;
                matchPanel.getChild("st14").visible = true;
                matchPanel.getChild("st15").visible = true;
            }
            // Button 1 is selected when the car is in gear 5, otherwise button 0.
            selectButton("match", playerCar.gear == 5 ? 1 : 0);
            ((ProgressBar) matchPanel.getChild("gu3")).setProgress(playerCar.getSpeed());
            matchPanel.getChild("st19").setLabel(273,
                new StringBuffer().append("").append(playerCar.getSpeed()).toString(), 15,
                16);
            // mini map: keep the marker inside a 22x22 window that scrolls with the car
            this.mapX = (short) (playerCar.getPosition().x / 16.7F);
            // World coordinates are divided by 16.7 to get map pixels, and the window's corner
            // sits 22 pixels before the marker, clamped at 0. For example, x = 500 gives 29,
            // corner 7 and marker 22; x = 200 gives 11, corner 0 and marker 11.
            this.mapY = (short) (playerCar.getPosition().z / 16.7F);
            int cameraX = this.mapX - 22;
            int cameraY = this.mapY - 22;
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (this.mapX - cameraX > 22) {
                this.mapX = 22;
            } else {
                this.mapX -= cameraX;
            }
            if (this.mapY - cameraY > 22) {
                this.mapY = 22;
            } else {
                this.mapY -= cameraY;
            }
            matchPanel.getChild("st21").setPosition(cameraX, cameraY);
        } else {
            // In mode 2 the drive panel's image offset is 346 plus the car's driveOffset.
            getPanel("drive").getChild("st1").
                setOffset(0, (346 + playerCar.driveOffset));
        }

    }

    /**
     * Updates the tutorial panel
     *
     * @param time Delta time in milliseconds
     */
    private void updateTeach(int time) {
        // Slides the two tutorial bars over one second, using stateTime from before this frame's
        // increment. At 500 ms, st0 is 240 - 60 = 180 wide and st1 is 79 - 159 = -80. At 1000 ms
        // the time is capped and the text ta0 appears. Key 196640 closes the panel and sets
        // RaceGame to state 10.
        Sprite teachPanel = getPanel("teach");
        teachPanel.getChild("st0").setWidth((short) (240 - 121 * stateTime / 1000));
        teachPanel.getChild("st1").setWidth((short) (159 * stateTime / 1000 - 159));

        stateTime += time;
        if (stateTime > 1000) {
            stateTime = 1000;
            teachPanel.getChild("ta0").visible = true;
        }
        if (isKeyPressed(196640)) {
            teachPanel.visible = false;
            RaceGame.getInstance().setState((byte) 10);
        }
    }

    /**
     * Initializes countdown
     *
     * @param time Delta time in milliseconds
     */
    public final void beginCountdown(int time) {
        // Runs for a single frame in state 0. It shows the countdown group with its first image at
        // offset 296, shows only that sprite's first child, zeroes stateTime and moves to the
        // intro state 3.
        Sprite matchPanel = getPanel("match");
        matchPanel.getChild("st22").visible = true;
        Sprite countdownTimer = matchPanel.getChild("st22").getChild(0);
        countdownTimer.getChild("st0").setOffset(0, 296);
        countdownTimer.getChild("st1").setPosition(50, 0);
        countdownTimer.getChild("st2").setPosition(32, 0);
        countdownTimer.getChild("st0").visible = true;
        countdownTimer.getChild("st1").visible = false;
        countdownTimer.getChild("st2").visible = false;
        stateTime = 0;
        setState((byte) 3);
    }

    /**
     * Updates intro camera animation
     *
     * @param time Delta time in milliseconds
     */
    public final void updateIntro(int time) {
        // The three-second intro has three one-second shots. In the first, the chase camera backs
        // away from its start. In the second, it is set 8 units to the car's side (forward crossed
        // with up) at height 2.5 and drifts sideways. In the third, it starts on the car at height
        // 3 facing backwards, then moves forward and rises. phase makes each shot's setup run
        // once.
        if (stateTime < 1000) {
            this.chaseCamera
                .moveForward((float) (-1 * time) / 100F);
        } else if (stateTime < 2000) {
            if (phase == 0) {
                Vector3 crossVector = this.playerCar.getForward().cross(
                    Vector3.unitY);
                Vector3 cameraPosition = this.playerCar.getPosition().add(
                    crossVector.scale(8F));
                // The camera's forward is the normalized vector from the car to the camera
                // position.
                Vector3 cameraForward = cameraPosition.subtract(
                    this.playerCar.getPosition());
                cameraForward.normalize();
                this.chaseCamera.position = cameraPosition;
                this.chaseCamera.position.y = 2.5F;
                this.chaseCamera.forward = cameraForward;
                this.chaseCamera.update();
                this.chaseCamera.moveLeft(1.0F);
                phase++;
            } else {
                this.chaseCamera.moveLeft(-0.4F);
            }
        } else if (stateTime < 3000) {
            if (phase == 1) {
                this.chaseCamera.position = this.playerCar.getPosition().copy();
                this.chaseCamera.position.y = 3F;
                this.chaseCamera.forward = this.playerCar.getForward().scale(
                    -1F);
                this.chaseCamera.update();
                phase++;
            } else {
                this.chaseCamera
                    .moveForward((float) (1.3F * time) / 100F);
            }
            // During the third shot the camera also rises 0.2 units per 100 ms of frame time.
            this.chaseCamera.moveUp(0.2F * time / 100F);
        }
        // Each second of countdown shows st0 for 0-300 ms, st1 until 400 ms and st2 until 500 ms,
        // then hides all three. In that hidden gap, offsets 297 and 298 load the next second's
        // images.
        Sprite gameStartIcon = getPanel("match").getChild("st22").getChild(0);
        if (stateTime < 300) {
            gameStartIcon.getChild("st0").visible = true;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 400) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = true;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 500) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = true;
        } else if (stateTime < 1000) {
            gameStartIcon.getChild("st0").setOffset(0, 297);
            gameStartIcon.getChild("st1").setPosition(25, 0);
            gameStartIcon.getChild("st2").setPosition(16, 0);
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 1300) {
            gameStartIcon.getChild("st0").visible = true;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 1400) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = true;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 1500) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = true;
        } else if (stateTime < 2000) {
            gameStartIcon.getChild("st0").setOffset(0, 298);
            gameStartIcon.getChild("st1").setPosition(0, 0);
            gameStartIcon.getChild("st2").setPosition(0, 0);
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 2300) {
            gameStartIcon.getChild("st0").visible = true;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 2400) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = true;
            gameStartIcon.getChild("st2").visible = false;
        } else if (stateTime < 2500) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = true;
        } else if (stateTime < 3000) {
            gameStartIcon.getChild("st0").visible = false;
            gameStartIcon.getChild("st1").visible = false;
            gameStartIcon.getChild("st2").visible = false;
        } else {
            // At 3000 ms control passes to the player: the driver camera becomes active, the state
            // becomes racing, the hint shows, drift ends and the start message st23 appears at
            // offset 295.
            Sprite matchPanel = getPanel("match");
            this.setTarget(this.playerCar);
            useCamera(driverCamera);
            setState((byte) 1);
            if (RaceGame.getInstance().hintsOn == 1)
                this.infoPanel.setVisible(true);
            this.playerCar.setDrift(false);
            matchPanel.getChild("st22").visible = false;
            matchPanel.getChild("st23").visible = true;
            matchPanel.getChild("st23").setOffset(0, 295);
        }
        // The driver camera is updated during the whole intro, so it is already in place when it
        // becomes active.
        this.driverCamera.update(time);
        // The time is advanced after all the checks, so the first intro frame sees stateTime 0.
        stateTime += time;
    }

    // racing loop: updates timers, AI, camera, position, finish check
    private void updateRacing(int dtMs) {
        // Racing begins with stateTime at about 3000, left over from the intro. It runs on to
        // 4000, which hides the start message and sets the time to 0. After that neither branch
        // fires, so the message lasts about one second.
        if (stateTime >= 4000) {
            getPanel("match").getChild("st23").visible = false;
            stateTime = 0;
        }
        else if (stateTime >= 3000)
            stateTime += dtMs;
        // Time is added to the slot of the lap still being counted, lastLap, and not to lapIndex,
        // which may already be one ahead.
        this.lapTimes[lastLap] += dtMs;
        this.elapsedTime += dtMs;
        this.track.updateDirection();
        // Key 128 cycles the camera mode 0, 1, 2, 0 and first requests images 345 to 350 from the
        // cache.
        if (this.isKeyPressed(128)) {
            for (int idx = 0; idx < 6; idx++) {
                ImageCache.getInstance().getImage(345 + idx);
            }
            this.driverCamera.setMode((byte) ((this.driverCamera.mode + 1) % 3));
        }
        // nodeIndex serves as the number of nodes in one lap; for example, progress 250 with 120
        // nodes gives lap 2.
        this.lapIndex = (byte) (this.playerCar.progress / this.track.nodeIndex);
        if (this.lapIndex > lastLap) {
            // store the best time of the finished lap
            int bestLapSlot = this.track.isRightSide()
                ? (int) (RaceGame.getInstance().trackData[this.trackIndex].length + this.variant)
                : (int) this.variant;
            // A record of -1 means no time has been stored yet. The time slot is the variant
            // number, offset by the track's variant count on right-side runs; for example, with
            // three variants, right side and variant 1 give slot 4.
            if (RaceGame.getInstance().settings.lapRecords[this.trackIndex][bestLapSlot] == -1
                || this.lapTimes[lastLap] < RaceGame.getInstance().settings.lapRecords[this.trackIndex][bestLapSlot]) {
                RaceGame.getInstance().settings.lapRecords[this.trackIndex][bestLapSlot] = this.lapTimes[lastLap];
                // The car that set the record is kept two variant blocks further on, past the time
                // slots for both directions.
                RaceGame.getInstance().settings.lapRecords[this.trackIndex][bestLapSlot + RaceGame.getInstance().trackData[this.trackIndex].length * 2] = this.playerCar.sid;
            }
            // Moving lastLap on makes the next frame's time go into the next lap's slot.
            lastLap = this.lapIndex;
        }
        for (int idx = 0; idx < rivalCount; idx++) {
            rivalCars[idx].update(dtMs);
        }
        this.playerCar.update(dtMs);
        // On track 1, effect part 4 is switched by node rank windows that depend on the variant.
        // With variant 0 it is hidden at ranks 25 to 27 and shown elsewhere; with variants 1 and 2
        // it is shown only inside 31..104 and 42..115. While drifting it is hidden on every track.
        if (!this.playerCar.drifting) {
            if (this.trackIndex == 1) {
                if (this.variant == 0) {
                    if (this.playerCar.node.rank > 24
                        && this.playerCar.node.rank < 28) {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1, false);
                    } else {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1, true);
                    }
                } else if (this.variant == 1) {
                    if (this.playerCar.node.rank >= 31
                        && this.playerCar.node.rank <= 104) {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1,
                            true);
                    } else {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1,
                            false);
                    }
                } else if (this.variant == 2) {
                    if (this.playerCar.node.rank >= 42
                        && this.playerCar.node.rank <= 115) {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1,
                            true);
                    } else {
                        RaceGame.getInstance().effects.setPartVisible((byte) 4, -1,
                            false);
                    }
                }
            }
        } else {
            RaceGame.getInstance().effects.setPartVisible((byte) 4, -1, false);
        }
        // The hint model follows the car 7 units up and faces along the current node's facing,
        // reversed on right-side runs.
        if (RaceGame.getInstance().hintsOn == 1 && infoPanel != null) {
            this.infoPanel.position = this.playerCar.getPosition().copy();
            this.infoPanel.position.y = this.infoPanel.position.y + 7F;
            this.infoPanel.applyTranslation();
            if (this.track.isRightSide()) {
                this.infoPanel.forward = this.playerCar.node.facing
                    .scale(-1F);
            } else {
                this.infoPanel.forward = this.playerCar.node.facing.copy();
            }
            // ease the hint model towards the track's turn angle
            if (this.track.turnAngle >= 0 && this.wheelAngle < this.track.turnAngle) {
                // Steps of 10 are taken when moving away from zero toward the target, and steps of
                // 1 otherwise, so it can overshoot and settle back. For example, from 0 toward 35
                // it goes 10, 20, 30, 40, then down by one to 35.
                this.wheelAngle += 10;
            } else if (this.track.turnAngle <= 0
                && this.wheelAngle > this.track.turnAngle) {
                this.wheelAngle -= 10;
            } else if (this.wheelAngle > this.track.turnAngle) {
                this.wheelAngle -= 1;
            } else if (this.wheelAngle < this.track.turnAngle) {
                this.wheelAngle += 1;
            }
            this.infoPanel.turn((float) this.wheelAngle);
        }

        this.driverCamera.update(dtMs);
        // A first count starts at first place and adds one for each rival at or ahead of the
        // player; the sort below then decides the final value. Rivals at or ahead stop catching
        // up, rivals more than 3 nodes behind start catching up, and rivals within 3 nodes behind
        // keep their current setting.
        playerPosition = 1;
        for (short setI = 0; setI < rivalCount; setI++) {
            standings[setI][0] = (short) setI;
            standings[setI][1] = rivalCars[setI].progress;
            // A rival with progress exactly equal to the total race nodes takes the current
            // elapsed time as its finish time; this is rewritten on each frame that the equality
            // holds.
            if (rivalCars[setI].progress == this.track.nodeIndex * lapCount) {
                rivalCars[setI].finishTime = this.elapsedTime;
            }
            if (standings[setI][1] >= this.playerCar.progress) {
                playerPosition = (byte) (playerPosition + 1);
                rivalCars[setI].setCatchUp(false);
            } else if (standings[setI][1] + 3 < this.playerCar.progress) {
                rivalCars[setI].setCatchUp(true);
            }
        }
        // The player row uses rivalCount as its id, which is how the sort, the position scan and
        // the results screen tell it apart from rival indices.
        standings[rivalCount][0] = (short) rivalCount;
        standings[rivalCount][1] = this.playerCar.progress;
        // sort by progress; equal progress is decided by the distance to the next node
        for (int idx = 0; idx < rivalCount; idx++) {
            // Each pass moves the most advanced remaining row to index idx, giving descending
            // progress. On equal progress, the car farther from its next node's target (prev on
            // right-side runs) moves behind. For example, rows 5 m and 9 m from their targets keep
            // the 5 m car ahead.
            for (int setI = idx + 1; setI <= rivalCount; setI++) {
                short swapId = 0;
                short swapProgress = 0;
                if (standings[idx][1] < standings[setI][1]) {
                    swapId = standings[idx][0];
                    swapProgress = standings[idx][1];
                    standings[idx][0] = standings[setI][0];
                    standings[idx][1] = standings[setI][1];
                    standings[setI][0] = swapId;
                    standings[setI][1] = swapProgress;
                } else if (standings[idx][1] == standings[setI][1]) {
                    Racer carA = null;
                    Racer carB = null;
                    if (standings[idx][0] == rivalCount) {
                        carA = this.playerCar;
                    } else {
                        carA = rivalCars[standings[idx][0]];
                    }
                    if (standings[setI][0] == rivalCount) {
                        carB = this.playerCar;
                    } else {
                        carB = rivalCars[standings[setI][0]];
                    }
                    float distanceA = 0.0F;
                    float distanceB = 0.0F;
                    if (this.track.isRightSide()) {
                        distanceA = carA.body.position.subtract(
                            carA.node.prev.target).length();
                        distanceB = carB.body.position.subtract(
                            carB.node.prev.target).length();
                    } else {
                        distanceA = carA.body.position.subtract(
                            carA.node.next.target).length();
                        distanceB = carB.body.position.subtract(
                            carB.node.next.target).length();
                    }
                    if (distanceA > distanceB) {
                        swapId = standings[idx][0];
                        swapProgress = standings[idx][1];
                        standings[idx][0] = standings[setI][0];
                        standings[idx][1] = standings[setI][1];
                        standings[setI][0] = swapId;
                        standings[setI][1] = swapProgress;
                    }
                }
            }
        }
        // The player's place is one more than the index of the row whose id is rivalCount.
        for (int idx = 0; idx <= rivalCount; idx++) {
            if (standings[idx][0] == rivalCount)
                playerPosition = (byte) (idx + 1);
        }
        // The race ends when lapIndex reaches lapCount. The prize multiplies trackData columns 4
        // and 5, the lap count, the tier factor, the place factor and the rival-count factor,
        // divided by 100. For example, with 10 and 50, 3 laps, tier 1, second place and 5 rivals:
        // 10 * 50 * 3 * 1.0 * 0.8 * 1.0 / 100 = 12. With no rivals the factor is 0, so no prize is
        // paid.
        if (this.lapIndex == lapCount) {
            stateTime = 0;
            // Images 318 to 323 are requested from the cache at the finish.
            for (int idx = 0; idx < 6; idx++)
                ImageCache.getInstance().getImage(318 + idx);
            setState((byte) 2);
            if (RaceGame.getInstance().hintsOn == 1)
                this.infoPanel.setVisible(false);
            // stateCode 1 is set on the player car at the finish, and the same is done when
            // leaving from the pause menu.
            this.playerCar.stateCode = 1;
            this.playerCar.addDistance(RaceGame.getInstance().trackData[this.trackIndex][this.variant][4] * lapCount);
            float[] reward = { 0.5F, 1.0F, 2.0F };
            float[] rank = { 1.0F, 0.8F, 0.6F, 0.4F, 0.2F, 0.1F };
            float[] ai = { 0.0F, 0.2F, 0.4F, 0.6F, 0.8F, 1.0F };
            this.prizeMoney = (int) (RaceGame.getInstance().trackData[this.trackIndex][this.variant][4]
                * RaceGame.getInstance().trackData[this.trackIndex][this.variant][5]
                * lapCount
                * reward[this.engineTier]
                * (rank[playerPosition - 1])
                * (ai[rivalCount]) / 100.0F);
            RaceGame.getInstance().effects.hideAllParts();
            // Back from the in-car view to the follow view
            if (this.driverCamera.mode == 2)
                this.driverCamera.setMode((byte) 0);
            getPanel("match").getChild("st23").visible = true;
            // The finish message uses offset 328 for places below third outside mode 2, and 294
            // otherwise.
            if (playerPosition > 3 && this.gameMode != 2) {
                getPanel("match").getChild("st23").setOffset(0, 328);
            } else {
                getPanel("match").getChild("st23").setOffset(0,
                    294);
            }
            getPanel("match").getChild("st24").setOffset(0, 327);
        } else if (isKeyPressed(786432)) {
            // The pause text is built from a colour prefix, string 7 and a random hint, and the
            // menu opens on entry 0 in state 9.
            Sprite pausePanel = getPanel("pause");
            pausePanel.getChild("ta0").color = 16711422;
            pausePanel.getChild("ta0").setText(
                new StringBuffer()
                    .append("%cbd9168")
                    .append(getString(7))
                    .append("\uff1a%c\\")
                    .append(getRandomHint()).toString());
            menuIndex = 0;
            selectButton("pause", menuIndex);
            setPanelVisible("pause", true);
            setState((byte) 9);
        } else if (isKeyPressed(131072)
            && RaceGame.getInstance().profileId == 1) {
            // On profile 1, key 131072 opens a confirmation box in state 18 unless the selected
            // car's pendingReset is set; handleMenuInput takes the answer.
            if (!RaceGame.getInstance().settings.getSelectedCar().pendingReset) {
                setState((byte) 18);
                showMatchState("\u041a\u0443\u043f\u0438\u0442\u044c \u0430\u0437\u043e\u0442?", (byte) 1);
            }
        }
    }

    /**
     * Opens help from the pause menu: text string 225, page image 270, 28-pixel slots, with the g2
     * buttons and stats hidden. State 13 lets updateHelp return to the pause menu.
     */
    public final void showHelp() {
        Sprite helpPanel = getPanel("help");
        helpPanel.getChild("ta0").color = 0xBD9168;
        helpPanel.getChild("ta0").setText(this.getString(225));
        setHelpPage(270);
        Sprite g2Node = getPanel("g2");
        g2Node.getChild("st1").visible = true;
        g2Node.getChild("st2").visible = true;
        this.setG2Slots(28);
        this.setG2Buttons(false);
        this.setG2Visible(false);
        setPanelVisible("help", true);
        setState((byte) 0xD);
    }

    /**
     * The same g2 image is shared by help (270) and config (269); only its offset changes.
     */
    private void setHelpPage(int page) {
        getPanel("g2").getChild("st2").setOffset(0, page);
    }

    private void setG2Slots(int height) {
        getPanel("g2").getChild("st3").setHeight((short) height);
        getPanel("g2").getChild("st4").setHeight((short) height);
    }

    private void setG2Visible(boolean visible) {
        Sprite g2Node = getPanel("g2");
        g2Node.getChild("st9").visible = visible;
        g2Node.getChild("st10").visible = visible;
        g2Node.getChild("st11").visible = visible;
        g2Node.getChild("st12").visible = visible;
        g2Node.getChild("st13").visible = visible;
        g2Node.getChild("gu0").visible = visible;
    }

    /**
     * Hides config sprites st2 to st11, then shows only the title st2 and the volume label st7,
     * whose text comes from volumeTextIds indexed by the current musicVolume. State 14 sends input
     * to handleConfigInput.
     */
    public final void showConfig() {
        Sprite configPanel = getPanel("config");
        for (int i = 2; i < 12; i++) {
            configPanel.getChild("st" + i).visible = false;
        }
        configPanel.getChild("st2").visible = true;
        configPanel.getChild("st7").visible = true;
        configPanel.getChild("st2").color = 0xBD9168;
        configPanel.getChild("st7").color = 0xBD9168;
        configPanel.getChild("st7").setText(getString(Controls.volumeTextIds[RaceGame.getInstance().musicVolume]));
        setHelpPage(269);
        Sprite g2Node = getPanel("g2");
        g2Node.getChild("st1").visible = true;
        g2Node.getChild("st2").visible = true;
        setG2Slots(28);
        setG2Buttons(false);
        setG2Visible(false);
        selectButton("config", 0);
        setPanelVisible("config", true);
        setState((byte) 14);
    }

    private void setG2Buttons(boolean visible) {
        getPanel("g2").getChild("st5").visible = visible;
        getPanel("g2").getChild("st7").visible = visible;
    }

    public void handleConfigInput() {
        // Changing the volume sets volumeChanged, so the settings are saved on exit.
        if (isKeyPressed(16400)) {
            volumeChanged = true;
            RaceGame.getInstance().decreaseVolume();
            getPanel("config").getChild("st7").setText(getString(Controls.volumeTextIds[RaceGame.getInstance().musicVolume]));
            return;
        }
        if (isKeyPressed(32832)) {
            volumeChanged = true;
            RaceGame.getInstance().increaseVolume();
            getPanel("config").getChild("st7").setText(getString(Controls.volumeTextIds[RaceGame.getInstance().musicVolume]));
            return;
        }
        // Closing goes back to the pause panel and state 9, not straight to racing.
        if (isKeyPressed(786432)) {
            // save only when the volume was changed
            if (volumeChanged) {
                volumeChanged = false;
                RaceGame.getInstance().saveConfig();
            }
            setPanelVisible("config", false);
            setPanelVisible("pause", true);
            setState((byte) 9);
        }
    }

    public void updateHelp() {
        if (isKeyPressed(786432)) {
            setPanelVisible("help", false);
            setPanelVisible("pause", true);
            setState((byte) 9);
        }
    }

    /**
     * State 2 keeps every car and the camera moving for three seconds after the finish, then stops
     * the rivals and fills the results panel. Rows st1 to st6 with buttons bt0 to bt5 follow the
     * sorted standings, and rows past rivalCount + 1 are hidden. The player's row is highlighted
     * through selectButton.
     */
    private void updateRaceResults(int dt) {
        track.updateDirection();
        playerCar.update(dt);
        for (int idx = 0; idx < rivalCount; idx++) {
            rivalCars[idx].update(dt);
        }
        driverCamera.update(dt);
        if (stateTime > 3000) {
            stateTime = 0;
            setState((byte) 4);
            for (int idx = 0; idx < rivalCount; idx++) {
                rivalCars[idx].stop();
            }
            Sprite resultsPanel = getPanel("rs");
            selectButton("rs", playerPosition - 1);
            for (int row = 1; row < 7; row++) {
                if (row > rivalCount + 1) {
                    resultsPanel.getChild("st" + row).visible = false;
                    resultsPanel.getChild("bt" + (row - 1)).visible = false;
                } else {
                    resultsPanel.getChild("st" + row).visible = true;
                    resultsPanel.getChild("bt" + (row - 1)).visible = true;
                    resultsPanel.getChild("st" + row).getChild(0).getChild("st0").setPosition((row - 1) * 16, 0);
                    short carSlot;
                    // A row id other than rivalCount names a rival; its icon offset is 94 minus
                    // the car's sid, and the player's row uses the same formula.
                    if ((carSlot = standings[row - 1][0]) != rivalCount) {
                        resultsPanel.getChild("st" + row).getChild(0).getChild("st1")
                                .setOffset(0, 94 - rivalCars[carSlot].sid);
                        if (rivalCars[carSlot].finishTime != -1) {
                            resultsPanel.getChild("st" + row).getChild(0).getChild("st2")
                                    .setLabel(289, formatTime(rivalCars[carSlot].finishTime), 10, 13);
                        } else {
                            // estimate the time of a rival that has not finished yet
                            rivalCars[carSlot].finishTime = (int) (elapsedTime
                                    + (playerCar.progress - standings[row - 1][1]) * 86000
                                    / rivalCars[standings[playerPosition][0]].maxSpeed);
                            // The estimate adds 86000 ms per node of lag, divided by the maxSpeed
                            // of the rival in row playerPosition. For example, a 10-node gap at
                            // maxSpeed 200 adds 4300 ms. The value is stored, so the rival is no
                            // longer treated as unfinished.
                            resultsPanel.getChild("st" + row).getChild(0).getChild("st2")
                                    .setLabel(289, formatTime(rivalCars[carSlot].finishTime), 10, 13);
                        }
                    } else {
                        resultsPanel.getChild("st" + row).getChild(0).getChild("st1")
                                .setOffset(0, 94 - playerCar.sid);
                        resultsPanel.getChild("st" + row).getChild(0).getChild("st2")
                                .setLabel(289, formatTime(elapsedTime), 10, 13);
                    }
                }
            }
            setPanelVisible("match", false);
            setPanelVisible("rs", true);
        }
        stateTime += dt;
    }

    /**
     * State 4 shows the results until key 196640 or five seconds, then opens the exp panel in
     * state 5 with stage 0. Cup races show the cup icon (109 - cupIndex for the first 15 cups, 374
     * beyond) and the stage marker at cupStage * 15. Other modes show track and variant icons and
     * raise the prize by half, for example 12 to 18.
     */
    private void updateExperience(int dt) {
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        if (isKeyPressed(196640) || stateTime >= 5000) {
            stateTime = 0;
            setPanelVisible("rs", false);
            setPanelVisible("exp", true);
            SaveData saveData = RaceGame.getInstance().settings;
            Sprite expPanel = getPanel("exp");
            if (gameMode == 1) {
                if (cupIndex < 15) {
                    expPanel.getChild("st1").setOffset(0, 109 - cupIndex);
                } else {
                    expPanel.getChild("st1").setOffset(0, 374);
                }
                expPanel.getChild("st2").setOffset(0, 228);
                expPanel.getChild("st3").visible = true;
                expPanel.getChild("st3").setOffset(0, 227);
                expPanel.getChild("st3").setPosition(saveData.cupStage * 15, 0);
                Sprite g18Panel = getPanel("g18");
                g18Panel.getChild("st1").color = 16777215;
                g18Panel.getChild("st1").setText(formatString(141, getString(143)));
                g18Panel.getChild("st2").color = 6750207;
                g18Panel.getChild("st2").setText("" + prizeMoney);
                g18Panel.getChild("st4").color = 16777215;
                g18Panel.getChild("st4").setText(formatInt(144, saveData.level));
                ((ProgressBar) g18Panel.getChild("gu0")).max = saveData.getLevelGoal();
                ((ProgressBar) g18Panel.getChild("gu0")).setProgress(saveData.levelProgress);
            } else {
                prizeMoney = (int) (prizeMoney * 1.5F);
                expPanel.getChild("st1").setOffset(0, 87 - trackIndex);
                expPanel.getChild("st2").setOffset(0, 73 - variant);
                expPanel.getChild("st3").visible = false;
                Sprite g18Panel = getPanel("g18");
                g18Panel.getChild("st1").color = 16777215;
                g18Panel.getChild("st1").setText(formatString(141, getString(143)));
                g18Panel.getChild("st2").color = 6750207;
                g18Panel.getChild("st2").setText("" + prizeMoney);
                g18Panel.getChild("st4").color = 16777215;
                g18Panel.getChild("st4").setText(formatInt(144, saveData.level));
                ((ProgressBar) g18Panel.getChild("gu0")).max = saveData.getLevelGoal();
                ((ProgressBar) g18Panel.getChild("gu0")).setProgress(saveData.levelProgress);
            }
            setG18Stats(true);
            setState((byte) 5);
            stage = 0;
        }
        stateTime += dt;
    }

    /**
     * State 5 slides the exp panel in, counts prizeMoney into the level progress, then slides it
     * out. After that it opens the cup reward when a top-3 finish comes on the last stage of a
     * cup. Otherwise it shows the shop hint for cup places below third, and in all other cases it
     * leaves the race.
     */
    private void updateExpResult(int dt) {
        stateTime += dt;
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        Sprite expPanel = getPanel("exp");
        if (stage == 0) {
            // slide the panel in
            if (stateTime > 500) {
                // Clamping stateTime to 500 leaves the bar at its end width of 220 - 160 = 60.
                stage++;
                stateTime = 500;
            }
            // The width shrinks from 220 to 60 over 500 ms; at 250 ms it is 140.
            expPanel.getChild("st4").setWidth((short) (220 - 160 * stateTime / 500));
            return;
        }
        if (stage == 2) {
            // slide the panel out
            expPanel.getChild("st4").setWidth((short) (80 - 240 * stateTime / 500));
            // Sliding out takes the width from 80 down to -160 over 500 ms.
            if (stateTime > 500) {
                stage = 0;
                stateTime = 0;
                if (playerPosition <= 3 && gameMode == 1
                        && RaceGame.getInstance().settings.cupStage == RaceGame.getInstance().cupData[cupIndex].length - 1) {
                    Sprite g18Panel = getPanel("g18");
                    if (cupIndex < 15) {
                        g18Panel.getChild("st5").setOffset(0, 139 - cupIndex);
                        g18Panel.getChild("st6").color = 16777215;
                        g18Panel.getChild("st6").setText(formatString(145, getString(66 + cupIndex)));
                        g18Panel.getChild("st7").setOffset(0, 318 - RaceGame.getInstance().settings.finishPlace);
                    } else {
                        g18Panel.getChild("st5").setOffset(0, 373);
                        g18Panel.getChild("st6").color = 16777215;
                        g18Panel.getChild("st6").setText(formatString(145, getString(244)));
                        g18Panel.getChild("st7").setOffset(0, 318 - RaceGame.getInstance().settings.finishPlace);
                    }
                    setG18Stats(false);
                    setG18Reward(true);
                    setState((byte) 6);
                    return;
                }
                setPanelVisible("exp", false);
                RaceGame.getInstance().pendingSave = true;
                if (playerPosition > 3 && gameMode == 1) {
                    Sprite teachPanel = getPanel("teach");
                    teachPanel.getChild("ta0").color = 12423528;
                    teachPanel.getChild("ta0")
                            .setText("\u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0437\u0430\u0439\u0442\u0438 \u0432 \u043c\u0430\u0433\u0430\u0437\u0438\u043d, \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u043d\u0435\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u043a\u043e\u043c\u043f\u043e\u043d\u0435\u043d\u0442\u044b \u0434\u043b\u044f \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044f, \u0438\u043b\u0438 \u043a\u0443\u043f\u0438\u0442\u044c \u0431\u043e\u043b\u0435\u0435 \u043c\u043e\u0449\u043d\u044b\u0439 \u0430\u0432\u0442\u043e\u043c\u043e\u0431\u0438\u043b\u044c.");
                    // The hint text is hidden until updateTeach shows it after one second. The
                    // widths below are the slide's starting values at stateTime 0: 240 and -159.
                    teachPanel.getChild("ta0").visible = false;
                    stateTime = 0;
                    teachPanel.getChild("st0").setWidth((short) (240 - 121 * stateTime / 1000));
                    teachPanel.getChild("st1").setWidth((short) (159 * stateTime / 1000 - 159));
                    setPanelVisible("teach", true);
                    setState((byte) -1);
                    return;
                }
                RaceGame.getInstance().setState((byte) 10);
                return;
            }
        } else if (!isKeyPressed(196640) && stateTime < 3000 || prizeMoney != 0) {
            // count the points into the save data
            if ((isKeyPressed(196640) || stateTime >= 3000) && !payoutPending) {
                // The first key press or the 3-second timeout only starts the count, with steps of
                // 100 for prizes above 500 and 20 otherwise.
                payoutPending = true;
                payoutStep = prizeMoney > 500 ? 100 : 20;
                return;
            }
            // A key press during the count pays the whole remainder at once and zeroes stateTime.
            if (isKeyPressed(196640) && prizeMoney > 0 && payoutPending) {
                SaveData saveData;
                boolean levelUp = (saveData = RaceGame.getInstance().settings).addProgress(prizeMoney);
                prizeMoney = 0;
                stateTime = 0;
                Sprite g18Panel = getPanel("g18");
                if (levelUp) {
                    g18Panel.getChild("st4").setText(formatInt(144, saveData.level));
                    ((ProgressBar) g18Panel.getChild("gu0")).max = saveData.getLevelGoal();
                }
                g18Panel.getChild("st2").setText("" + prizeMoney);
                ((ProgressBar) g18Panel.getChild("gu0")).setProgress(saveData.levelProgress);
                return;
            }
            if (payoutPending) {
                SaveData saveData = RaceGame.getInstance().settings;
                boolean levelUp = false;
                // Each frame pays the current step and grows it by one, and the last partial
                // amount is paid whole. For example, 45 left with step 20 pays 20, then 21, then
                // the final 4.
                if (prizeMoney > payoutStep) {
                    levelUp = saveData.addProgress(payoutStep);
                    prizeMoney -= payoutStep;
                    payoutStep++;
                } else if (prizeMoney > 0) {
                    levelUp = saveData.addProgress(prizeMoney);
                    prizeMoney = 0;
                    stateTime = 0;
                }
                Sprite g18Panel = getPanel("g18");
                if (levelUp) {
                    g18Panel.getChild("st4").setText(formatInt(144, saveData.level));
                    ((ProgressBar) g18Panel.getChild("gu0")).max = saveData.getLevelGoal();
                }
                g18Panel.getChild("st2").setText("" + prizeMoney);
                ((ProgressBar) g18Panel.getChild("gu0")).setProgress(saveData.levelProgress);
            }
        } else {
            // Stage 1 ends only after prizeMoney reaches 0 and either a key is pressed or three
            // seconds pass. On the last stage of a cup, a top-3 place raises finishPlace to at
            // least playerPosition and unlocks the cup.
            stateTime = 0;
            stage++;
            if (playerPosition <= 3 && gameMode == 1
                    && RaceGame.getInstance().settings.cupStage == RaceGame.getInstance().cupData[cupIndex].length - 1) {
                if (playerPosition > RaceGame.getInstance().settings.finishPlace) {
                    RaceGame.getInstance().settings.finishPlace = playerPosition;
                }
                RaceGame.getInstance().settings.unlock(cupIndex);
                return;
            }
            if (playerPosition <= 3 && playerPosition > RaceGame.getInstance().settings.finishPlace) {
                RaceGame.getInstance().settings.finishPlace = playerPosition;
                return;
            }
        }
    }

    /**
     * State 6 shows the cup reward with the same slide-in, wait and slide-out steps. On slide-out
     * it scales cupPrize by finishPlace, grants the cup bonus and moves to the cash panel in state
     * 7.
     */
    private void updateRewardStage(int dt) {
        stateTime += dt;
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        Sprite expPanel = getPanel("exp");
        if (stage == 0) {
            if (stateTime > 500) {
                stage++;
                stateTime = 500;
            }
            expPanel.getChild("st4").setWidth((short) (220 - 160 * stateTime / 500));
            return;
        }
        if (stage == 2) {
            expPanel.getChild("st4").setWidth((short) (80 - 240 * stateTime / 500));
            if (stateTime > 500) {
                stage = 0;
                stateTime = 0;
                Sprite g18Panel = getPanel("g18");
                g18Panel.getChild("st1").setText(formatString(141, getString(142)));
                SaveData saveData = RaceGame.getInstance().settings;
                // the cash shrinks by a fifth for each place below first
                saveData.cupPrize = (int) (saveData.cupPrize * (1.0F - 0.2F * (RaceGame.getInstance().settings.finishPlace - 1)));
                // Each place below first removes a fifth: cupPrize 5000 with finishPlace 2 becomes
                // 4000, and with finishPlace 3 it becomes 3000.
                g18Panel.getChild("st2").setText(RaceGame.getInstance().settings.cupPrize + " ");
                RaceGame.getInstance().settings.addBonus(cupIndex);
                setG18Reward(false);
                setG18Panel(true);
                setState((byte) 7);
                return;
            }
        } else if (isKeyPressed(196640) || stateTime >= 3000) {
            stage++;
            stateTime = 0;
        }
    }

    /**
     * State 7 pays cupPrize as coins when stage 1 ends. For a first-place finish it also rolls the
     * gamble prize at that moment, before the gamble menu is shown. On slide-out it opens the
     * gamble panel in state 8 for first place, the celebration in state 12 when every basic item
     * is unlocked on difficulty 0, or leaves the race.
     */
    private void updateGamble(int dt) {
        stateTime += dt;
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        Sprite expPanel = getPanel("exp");
        if (stage == 0) {
            if (stateTime > 500) {
                stage++;
                stateTime = 500;
            }
            expPanel.getChild("st4").setWidth((short) (220 - 160 * stateTime / 500));
            return;
        }
        if (stage == 2) {
            expPanel.getChild("st4").setWidth((short) (80 - 240 * stateTime / 500));
            if (stateTime > 500) {
                stage = 0;
                stateTime = 0;
                setG18Panel(false);
                setPanelVisible("exp", false);
                if (RaceGame.getInstance().settings.finishPlace == 1) {
                    setPanelVisible("gamble", true);
                    setState((byte) 8);
                    return;
                }
                if (RaceGame.getInstance().settings.allBasicUnlocked() && RaceGame.getInstance().settings.difficulty == 0) {
                    setState((byte) 12);
                    return;
                }
                RaceGame.getInstance().settings.finishPlace = 0;
                RaceGame.getInstance().pendingSave = true;
                RaceGame.getInstance().setState((byte) 10);
                return;
            }
        } else if (isKeyPressed(196640) || stateTime >= 3000) {
            stateTime = 0;
            RaceGame.getInstance().settings.addCoins(RaceGame.getInstance().settings.cupPrize);
            RaceGame.getInstance().settings.cupPrize = 0;
            stage++;
            if (RaceGame.getInstance().settings.finishPlace == 1) {
                // chance per prize tier, by luck level
                byte[][] chances = {{80, 100, 100, 100, 100}, {30, 80, 100, 100, 100}, {10, 30, 80, 100, 100},
                        {0, 10, 30, 80, 100}, {0, 0, 20, 70, 100}};
                // Thresholds in each row of chances are cumulative, and the row is chosen by luck.
                // For example, luck 2 with roll 25 fails 25 < 10 but passes 25 < 30, giving tier
                // 2. Each tier's cash values here are paid times ten.
                short[][] cashPrizes = {{2000, 4000}, {8000, 10000}, {12000}, {16000}, {20000}};
                int prizeTier = 0;
                int roll;
                if ((roll = randomInt(100)) < chances[RaceGame.getInstance().settings.luck][0]) {
                    prizeTier = 1;
                } else if (roll < chances[RaceGame.getInstance().settings.luck][1]) {
                    prizeTier = 2;
                } else if (roll < chances[RaceGame.getInstance().settings.luck][2]) {
                    prizeTier = 3;
                } else if (roll < chances[RaceGame.getInstance().settings.luck][3]) {
                    prizeTier = 4;
                } else if (roll < chances[RaceGame.getInstance().settings.luck][4]) {
                    prizeTier = 5;
                }
                // Tier 1 draws among toolData rows whose column 4 is 6; other tiers draw among
                // rows whose column 4 is the tier or the tier plus 5. pick ranges up to the match
                // count itself, so when pick equals the count no row is reached and selectedPrize
                // stays -1.
                selectedPrize = -1;
                int matchCount = 0;
                switch (prizeTier) {
                    case 1:
                        {
                            for (int idx = 0; idx < RaceGame.getInstance().toolData.length; idx++) {
                                if (RaceGame.getInstance().toolData[idx][4] == 6) {
                                    matchCount++;
                                }
                            }
                            int pick = randomInt(matchCount + 1);
                            int seen = 0;
                            for (short prizeId = 0; prizeId < RaceGame.getInstance().toolData.length; prizeId++) {
                                if (RaceGame.getInstance().toolData[prizeId][4] == 6) {
                                    if (seen == pick) {
                                        selectedPrize = RaceGame.getInstance().toolData[prizeId][0];
                                        break;
                                    }
                                    seen++;
                                }
                            }
                            break;
                        }
                    default:
                        {
                            for (int idx = 0; idx < RaceGame.getInstance().toolData.length; idx++) {
                                if (RaceGame.getInstance().toolData[idx][4] == prizeTier
                                        || RaceGame.getInstance().toolData[idx][4] == prizeTier + 5) {
                                    matchCount++;
                                }
                            }
                            int pick = randomInt(matchCount + 1);
                            int seen = 0;
                            for (short prizeId = 0; prizeId < RaceGame.getInstance().toolData.length; prizeId++) {
                                if (RaceGame.getInstance().toolData[prizeId][4] == prizeTier
                                        || RaceGame.getInstance().toolData[prizeId][4] == prizeTier + 5) {
                                    if (seen == pick) {
                                        selectedPrize = RaceGame.getInstance().toolData[prizeId][0];
                                        break;
                                    }
                                    seen++;
                                }
                            }
                            break;
                        }
                }
                Sprite gamblePanel = getPanel("gamble");
                if (selectedPrize == -1) {
                    // no item picked: pay cash instead
                    int pick = randomInt(cashPrizes[prizeTier - 1].length);
                    // Cash is chosen at random from the tier's list and paid times ten; for
                    // example, 8000 adds 80000 coins. The icon is set to offset -1 and the amount
                    // is written to st9.
                    selectedPrize = cashPrizes[prizeTier - 1][pick];
                    RaceGame.getInstance().settings.addCoins(selectedPrize * 10);
                    gamblePanel.getChild("st8").setOffset(0, -1);
                    gamblePanel.getChild("st9").color = 16711935;
                    gamblePanel.getChild("st9").setText(selectedPrize * 10 + " ");
                } else {
                    // An item is added to the save data, and its icon offset is taken from column
                    // 8 of its toolData row.
                    RaceGame.getInstance().settings.addPart(selectedPrize);
                    gamblePanel.getChild("st8").setOffset(0, RaceGame.getInstance().toolData[selectedPrize][8]);
                    gamblePanel.getChild("st9").setText("");
                }
                // The panel starts in the menu view: the choice sprites and three buttons are
                // shown, and the reveal sprites st7 to st9 are hidden.
                menuIndex = 0;
                gamblePanel.getChild("st3").visible = true;
                gamblePanel.getChild("st4").visible = true;
                gamblePanel.getChild("st5").visible = true;
                gamblePanel.getChild("st6").visible = true;
                gamblePanel.getChild("bt0").visible = true;
                gamblePanel.getChild("bt1").visible = true;
                gamblePanel.getChild("bt2").visible = true;
                gamblePanel.getChild("st7").visible = false;
                gamblePanel.getChild("st8").visible = false;
                gamblePanel.getChild("st9").visible = false;
                selectButton("gamble", menuIndex);
            }
        }
    }

    /**
     * State 8 cycles the highlight over three buttons, but the prize was already settled in
     * updateGamble. The first confirm switches to the reveal view, the second opens a message
     * describing the prize, and the third closes the message and moves on to the celebration or
     * leaves the race.
     */
    public void updateGambleInput(int dt) {
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        Sprite gamblePanel;
        if ((gamblePanel = getPanel("gamble")).getChild("st7").visible) {
            // The reveal image advances from offset 318 by one per 100 ms, up to 323 when the time
            // is capped at 500. At that point the prize icon and amount become visible.
            gamblePanel.getChild("st7").setOffset(0, 318 + stateTime / 100);
            stateTime += dt;
            if (stateTime > 500) {
                stateTime = 500;
                gamblePanel.getChild("st8").visible = true;
                gamblePanel.getChild("st9").visible = true;
            }
        }
        if (isKeyPressed(16400)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            selectButton("gamble", menuIndex);
            return;
        }
        if (isKeyPressed(32832)) {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            selectButton("gamble", menuIndex);
            return;
        }
        // While the message box mb is open, this branch is skipped, and the next confirm falls
        // through to the exit handling below.
        if (isKeyPressed(196640) && !getPanel("mb").visible) {
            if (gamblePanel.getChild("st7").visible) {
                setPanelVisible("gamble", false);
                // Values above 1000 are shown as cash times ten; any other value names a toolData
                // row whose columns 2 and 1 give its type and name strings.
                if (selectedPrize > 1000) {
                    showMatchState("\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c " + selectedPrize * 10 + " ", (byte) 0);
                    return;
                }
                short itemType = RaceGame.getInstance().toolData[selectedPrize][2];
                showMatchState("\u041f\u043e\u043b\u0443\u0447\u0438\u0442\u044c " + getString(17 + itemType)
                        + " \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c "
                        + getString(RaceGame.getInstance().toolData[selectedPrize][1]), (byte) 0);
                return;
            }
            gamblePanel.getChild("st3").visible = false;
            gamblePanel.getChild("st4").visible = false;
            gamblePanel.getChild("st5").visible = false;
            gamblePanel.getChild("st6").visible = false;
            gamblePanel.getChild("bt0").visible = false;
            gamblePanel.getChild("bt1").visible = false;
            gamblePanel.getChild("bt2").visible = false;
            gamblePanel.getChild("st7").visible = true;
            gamblePanel.getChild("st8").visible = false;
            gamblePanel.getChild("st9").visible = false;
            return;
        }
        if (isKeyPressed(196640)) {
            hideMatchPanel();
            if (RaceGame.getInstance().settings.allBasicUnlocked() && RaceGame.getInstance().settings.difficulty == 0) {
                setState((byte) 12);
                return;
            }
            RaceGame.getInstance().settings.finishPlace = 0;
            RaceGame.getInstance().pendingSave = true;
            RaceGame.getInstance().setState((byte) 10);
        }
    }

    /**
     * State 12 runs the celebration. Fifty particles are created on the first frame, and each one
     * cycles through a five-frame group, jitters sideways, falls at its own speed and respawns
     * near the top with a faster speed. After ten seconds, key 1 sets rearSlot to -3, difficulty
     * to 1 and finishPlace to 0, saves and leaves the race.
     */
    private void updateParticles(int dt) {
        track.updateDirection();
        playerCar.update(dt);
        driverCamera.update(dt);
        if (confettiImage == null) {
            stateTime = 0;
            confettiImage = ImageCache.loadImage("ed");
            confettiFrames = ImageCache.loadImages("pt", 15);
            // per particle: frame, fall speed, x, y
            particles = new int[50][4];
            // Frame groups start at 0, 5 or 10 (the 15 loaded frames), the speed is 1 to 5, x is
            // within 240 and y starts up to 160 pixels above the screen.
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] = randomInt(3) * 5;
                particles[i][1] = randomInt(5) + 1;
                particles[i][2] = randomInt(240);
                particles[i][3] = randomInt(320) - 160;
            }
        }
        for (int i = 0; i < particles.length; i++) {
            // A frame that reaches its group's next multiple of five steps back five; for example,
            // group 5 shows 6, 7, 8, 9, then 5 and onward again.
            particles[i][0]++;
            if (particles[i][0] % 5 == 0) {
                particles[i][0] -= 5;
            }
            particles[i][2] += -5 + randomInt(10);
            particles[i][3] += particles[i][1];
            if (particles[i][3] > getScreenHeight()) {
                particles[i][0] = randomInt(3) * 5;
                particles[i][1] = randomInt(10) + 10;
                particles[i][2] = randomInt(240);
                particles[i][3] = randomInt(20);
            }
        }
        // Time stops advancing once it reaches 10000, which keeps the final text of paintScreen on
        // screen.
        if (stateTime < 10000) {
            stateTime += dt;
            return;
        }
        if (isKeyPressed(1)) {
            RaceGame.getInstance().settings.rearSlot = -3;
            RaceGame.getInstance().settings.difficulty = 1;
            RaceGame.getInstance().settings.finishPlace = 0;
            RaceGame.getInstance().pendingSave = true;
            RaceGame.getInstance().setState((byte) 10);
        }
    }

    /**
     * State 18 answers the buy prompt. Back, or a confirm that is not accepted, resumes racing. An
     * accepted confirm records state 18 as the return state, sets up task 7 needing one step,
     * shows the help panel with string 231 and the step counts, and moves to state 11, which
     * updateSms handles.
     */
    public final void handleMenuInput() {
        if (isKeyPressed(16400) && menuState == 1) {
            selectButton("mb", 0);
            return;
        }
        if (isKeyPressed(32832) && menuState == 1) {
            selectButton("mb", 1);
            return;
        }
        if (isKeyPressed(786432)) {
            hideMatchPanel();
            setState((byte) 1);
            return;
        }
        if (isKeyPressed(196640)) {
            if (isMatchAccepted()) {
                returnState = gameState;
                taskType = 7;
                progressCount = 1;
                requiredCount = 1;
                stageFlag = 0;
                smsStep = 0;
                Sprite helpPanel = getPanel("help");
                helpPanel.getChild("ta0").color = 12423528;
                helpPanel.getChild("st2").visible = false;
                // The counts 1 and 1 are formatted into string 239 and shown after string 231.
                int[] pages = {progressCount, requiredCount};
                helpPanel.getChild("ta0").setText(getString(231) + formatInts(239, pages));
                Sprite g2Node = getPanel("g2");
                g2Node.getChild("st1").visible = false;
                g2Node.getChild("st2").visible = false;
                g2Node.getChild("st7").visible = true;
                g2Node.getChild("st5").visible = true;
                g2Node.getChild("st3").setHeight((short) 28);
                g2Node.getChild("st4").setHeight((short) 28);
                g2Node.getChild("st7").setOffset(0, 68);
                g2Node.getChild("st9").visible = false;
                g2Node.getChild("st10").visible = false;
                g2Node.getChild("st11").visible = false;
                g2Node.getChild("st12").visible = false;
                g2Node.getChild("st13").visible = false;
                g2Node.getChild("gu0").visible = false;
                setPanelVisible("help", true);
                setState((byte) 11);
                hideMatchPanel();
                return;
            }
            hideMatchPanel();
            setState((byte) 1);
        }
    }

    /**
     * State 9 wraps the highlight over five entries. Back closes an open message box, or else
     * resumes the race. Restart and back to menu each take two confirms: the first opens a
     * question box, and the second acts only if the box's answer is accepted. reset runs after
     * every confirm.
     */
    private void updatePauseMenu(int dt) {
        if (isKeyPressed(4100)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 4;
            }
            selectButton("pause", menuIndex);
            return;
        }
        if (isKeyPressed(8448)) {
            menuIndex++;
            if (menuIndex > 4) {
                menuIndex = 0;
            }
            selectButton("pause", menuIndex);
            return;
        }
        if (isKeyPressed(786432)) {
            if (getPanel("mb").visible) {
                hideMatchPanel();
                return;
            }
            setPanelVisible("pause", false);
            setState((byte) 1);
            reset();
            return;
        }
        if (isKeyPressed(16400) && menuState == 1) {
            selectButton("mb", 0);
            return;
        }
        if (isKeyPressed(32832) && menuState == 1) {
            selectButton("mb", 1);
            return;
        }
        if (isKeyPressed(196640)) {
            switch (menuIndex) {
                case 0: // resume
                    setPanelVisible("pause", false);
                    setState((byte) 1);
                    break;
                case 1: // restart
                    if (getPanel("mb").visible) {
                        if (isMatchAccepted()) {
                            resetRace();
                            setPanelVisible("pause", false);
                            hideMatchPanel();
                            break;
                        }
                        hideMatchPanel();
                        break;
                    }
                    showMatchState("\u041d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443?", (byte) 1);
                    break;
                case 2: // help
                    setPanelVisible("pause", false);
                    showHelp();
                    break;
                case 3: // controls
                    setPanelVisible("pause", false);
                    showConfig();
                    break;
                case 4: // back to menu
                    // Leaving marks the car with stateCode 1, shows the finish message at offset
                    // 328, puts the player last and enters state 10, where updateFinishLine ends
                    // the race after three seconds.
                    if (getPanel("mb").visible) {
                        if (isMatchAccepted()) {
                            stateTime = 0;
                            if (RaceGame.getInstance().hintsOn == 1) {
                                infoPanel.setVisible(false);
                            }
                            playerCar.stateCode = 1;
                            getPanel("match").getChild("st23").visible = true;
                            getPanel("match").getChild("st23").setOffset(0, 328);
                            RaceGame.getInstance().effects.hideAllParts();
                            playerPosition = (byte) (rivalCount + 1);
                            setState((byte) 10);
                            setPanelVisible("pause", false);
                            hideMatchPanel();
                            break;
                        }
                        hideMatchPanel();
                        break;
                    }
                    showMatchState("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u043c\u0435\u043d\u044e?",
                            (byte) 1);
                    break;
                default:
                    break;
            }
            reset();
        }
    }

    /**
     * State 10 keeps the cars and camera moving for three seconds, then hides both HUD panels and
     * hands control to RaceGame's own state 10. stateTime must be zeroed by whoever enters this
     * state, as the pause menu's exit does.
     */
    public final void updateFinishLine(int dt) {
        track.updateDirection();
        playerCar.update(dt);
        for (int idx = 0; idx < rivalCount; idx++) {
            rivalCars[idx].update(dt);
        }
        driverCamera.update(dt);
        if (stateTime > 3000) {
            setPanelVisible("drive", false);
            setPanelVisible("match", false);
            // The car is shown again, since the in-car view (mode 2) hides its body.
            playerCar.body.setVisible(true);
            RaceGame.getInstance().setState((byte) 10);
        }
        stateTime += dt;
    }

    // picks a random car id of the given type from the car table
    public final byte pickCarId(int carType) {
        // variantCounts is indexed by carType - 5, so only types 5 to 10 are valid, and each entry
        // tells how many carData rows share that type in column 11. For type 7 there are two, so
        // pick 0 returns the first matching row and pick 1 the second. -1 is returned when no
        // matching row is reached.
        int[] variantCounts = new int[]{1, 1, 2, 1, 1, 1};
        int pick = randomInt(variantCounts[carType - 5]);
        int seen = 0;
        for (byte carId = 0; carId < RaceGame.getInstance().carData.length; carId++) {
            if (RaceGame.getInstance().carData[carId][11] == carType) {
                if (pick == seen) {
                    return carId;
                }
                seen++;
            }
        }
        return -1;
    }

    /**
     * Shows or hides the g18 stats group: the label, the amount, the level text and the level
     * gauge.
     */
    private void setG18Stats(boolean visible) {
        Sprite statsPanel = getPanel("g18");
        statsPanel.getChild("st1").visible = visible;
        statsPanel.getChild("st2").visible = visible;
        statsPanel.getChild("st3").visible = visible;
        statsPanel.getChild("st4").visible = visible;
        statsPanel.getChild("gu0").visible = visible;
    }

    /**
     * Shows or hides the cup reward group: the cup icon, the cup text and the place image.
     */
    private void setG18Reward(boolean visible) {
        Sprite rewardPanel = getPanel("g18");
        rewardPanel.getChild("st5").visible = visible;
        rewardPanel.getChild("st6").visible = visible;
        rewardPanel.getChild("st7").visible = visible;
    }

    /**
     * Shows or hides only the g18 label and amount, which the cash panel reuses.
     */
    private void setG18Panel(boolean showDescription) {
        Sprite descriptionPanel = getPanel("g18");
        descriptionPanel.getChild("st1").visible = showDescription;
        descriptionPanel.getChild("st2").visible = showDescription;
    }

}
