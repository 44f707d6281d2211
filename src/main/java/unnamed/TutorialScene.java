/*
 * Runs a scripted tutorial race. init loads track 0, takes the selected car as the player, builds
 * five hidden rivals, two cameras and the HUD panels, then opens the first lesson. update
 * dispatches on gameState: state -1 is the lesson overlay handled by updateTeach, and the other
 * states drive the countdown, the race, the finish and the prize panel. showTeachMessage saves the
 * current state and switches to -1, and updateTeach restores that state once the lesson's key is
 * pressed. init must run before update, and collectGarbage resets the shared player car and
 * releases everything else.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Relies on RaceScene for gameState, stateTime, the key queries and the panel lookups used
 * throughout; every method here assumes init has filled rivalCars, playerCar, track and both
 * cameras.
 */
public final class TutorialScene extends RaceScene {

    /**
     * Indexed by lessonIndex, which updateTeach advances from 0 to 8; the array needs all nine
     * entries, and reordering them changes which key each lesson waits for.
     */
    private String[] messages = {
        "Добро пожаловать, давайте начнем это путешествие.",
        "Перемещение автомобиля, нажмите 4 и 6 клавиши управления.",
        "Нажмите ВПЕРЕД для использования азота",
        "7 - переключатель вида",
        "Клавиша 7 - поменять вид",
        "Клавиша 7 - поменять вид",
        "Конец обучения, теперь вы готовы для турниров, кубков!",
        "При выигрыше чемпионата, вы можете открыть дорогие запчасти!",
        "Примечание, выигрывайте кубки, для повышения рейтинга."
    };
    /**
     * Holds the state that showTeachMessage records before switching to -1; updateTeach passes it
     * back to setState when most lessons are dismissed.
     */
    private byte previousState;
    /**
     * Current tutorial step, 0 to 8; it selects both the message shown and the branch taken in
     * updateTeach.
     */
    private byte lessonIndex;

    /**
     * Tears the scene down in reverse of init: cameras are detached and disposed, then
     * the shared player car and the rivals are put back at the origin facing +Z and unfrozen, so
     * the next scene gets them in a neutral state.
     */
    public final void collectGarbage() {
        if (this.driverCamera != null) {
            super.removeNode(this.driverCamera);
            this.driverCamera.dispose();
            this.driverCamera = null;
        }
        if (this.chaseCamera != null) {
            super.removeNode(this.chaseCamera);
            this.chaseCamera.dispose();
            this.chaseCamera = null;
        }
        // The player car is fetched from settings in init rather than built here, so it is reset
        // and unlinked but, unlike the rivals, never given releaseBody.
        if (this.playerCar != null) {
            this.playerCar.body.forward.set(0.0F, 0.0F, 1.0F);
            this.playerCar.body.position.set(0.0F, 0.0F, 0.0F);
            this.playerCar.body.update();
            this.playerCar.speed = 0;
            this.playerCar.lessonsLeft = 0;
            this.playerCar.body.setVisible(true);
            this.playerCar.reset();
            this.playerCar.setDrift(false);
            this.playerCar.stop();
            this.playerCar.visible = false;
            this.playerCar = null;
        }
        if (this.rivalCars != null) {
            // Assumes all five rival slots were filled by init; a partly built array
            // would throw here.
            for (int i = 0; i < 5; i++) {
                this.rivalCars[i].body.forward.set(0.0F, 0.0F, 1.0F);
                this.rivalCars[i].body.position.set(0.0F, 0.0F, 0.0F);
                this.rivalCars[i].body.update();
                this.rivalCars[i].speed = 0;
                this.rivalCars[i].body.setVisible(true);
                this.rivalCars[i].reset();
                this.rivalCars[i].setDrift(false);
                this.rivalCars[i].stop();
                // releaseBody is applied only to the rivals, which init created with new Racer().
                this.rivalCars[i].releaseBody();
                this.rivalCars[i] = null;
            }
        }
        if (this.track != null) {
            this.track.release();
            this.track = null;
        }
        // raceHud has no null check, so this runs only after init has assigned it.
        this.raceHud.releaseMeshes();
        super.removeNode(this.raceHud);
        this.raceHud = null;
        this.backdrop = null;
        this.messages = null;
        // Image caches and the unlock state are cleared after the nodes are detached; System.gc
        // below is only a request to the VM.
        ImageCache.getInstance().releaseImages();
        ImageCache.getInstance().clear();
        Stats.clearUnlockState();
        System.gc();
    }

    public final boolean init(byte[] data) {
        // The hint timer spans the whole load and is stopped only after the first lesson is on
        // screen.
        super.startHintTimer();
        this.track = new Level();
        this.track.load((byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 27);
        this.playerCar = RaceGame.getInstance().settings.getSelectedCar();
        this.playerCar.setEngineTier((byte) 0);
        this.playerCar.track = this.track;
        this.track.player = this.playerCar;
        this.playerCar.setNode(this.track.currentNode);
        this.playerCar.body.forward = this.track.startDir;
        this.playerCar.body.applyRotation();
        this.playerCar.setStart(this.track.startX, this.track.startZ);
        this.playerCar.setSteering((byte) 0);
        this.playerCar.gear = 0;
        this.playerCar.setDrift(true);
        // Counts down in showTeachMessage; once it is at 1 or below, updateRacing lets key 128
        // cycle the camera view.
        this.playerCar.lessonsLeft = 5;
        // The player is placed on the track's current node and start point, facing the track's
        // start direction, in gear 0 with drift enabled.
        RaceGame.getInstance().effects.setPartVisible((byte) 0, -1, true);
        // Collects rival ids 5..10 except the player's own. If the player's car is one of those
        // ids, this yields exactly five. If not, the loop stops at the fifth, so 10 is left out.
        int[] buff = new int[5];
        int co = 0;
        for (int i = 0; i < 6 && co < buff.length; i++) {
            if (RaceGame.getInstance().settings.getSelectedCar().bodySlot != (i + 5)) {
                buff[co] = i + 5;
                co++;
            }
        }
        // Each draw takes one entry of buff, closes the gap by shifting the tail left and shrinks
        // min, so got holds the five ids in random order without repeats, provided randomInt(min)
        // returns an index below min.
        int got[] = new int[5];
        int min = buff.length;
        for (int i = 0; i < got.length; i++) {
            int idx = randomInt(min);
            got[i] = buff[idx];
            for (int j = idx; j < buff.length - 1; j++) {
                buff[j] = buff[j + 1];
            }
            min--;
        }
        this.rivalCars = new Racer[5];
        // Rivals are chained outward from the player's node, each one node further along prev on a
        // right-side track or along next otherwise, so no two share a node.
        TrackNode cur = this.track.currentNode;
        for (int i = 0; i < this.rivalCars.length; i++) {
            byte mdid = pickCarId(got[i]);
            this.rivalCars[i] = new Racer();
            this.rivalCars[i].setCarType(mdid);
            this.rivalCars[i].track = this.track;
            this.rivalCars[i].setEngineTier((byte) 0);
            if (this.track.isRightSide()) {
                this.rivalCars[i].placeOn(cur.prev);
                cur = cur.prev;
            } else {
                this.rivalCars[i].placeOn(cur.next);
                cur = cur.next;
            }
            // Rivals stay hidden until lesson 6 is dismissed in updateTeach.
            this.rivalCars[i].body.setVisible(false);
        }
        // HUD and hint panel are taken from the game's preloaded slots 0 and 12 rather than loaded
        // here.
        this.raceHud = RaceGame.getInstance().loadedSlots[0];
        this.infoPanel = RaceGame.getInstance().loadedSlots[12];
        String[][] conData = new String[1][1];
        try {
            // A failed sky load only prints the trace and leaves backdrop null; loading continues.
            this.backdrop = Image.createImage(GameUtil.dataPaths[0] + "sky_" + 0 + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Object[][] descData = null;
        if (RaceGame.getInstance().hintsOn == 1) {
            conData[0][0] = RaceGame.getInstance().getTextureName(166);
            this.infoPanel.applyTextureSet(conData, 68);
            this.infoPanel.setVisible(false);
        }
        DataLoader loader = DataLoader.getInstance();
        // The a00 table holds Integer texture ids; each is turned into a texture name below,
        // giving one row of names per HUD mesh.
        if (loader.loadResource(super.dataPaths[3] + "a00", "cwa")) {
            descData = loader.getCells();
            loader.reset();
        }
        String[][] txtp = new String[descData.length][];
        for (int i = 0; i < txtp.length; i++) {
            txtp[i] = new String[descData[i].length];
            for (int j = 0; j < txtp[i].length; j++) {
                txtp[i][j] = RaceGame.getInstance().getTextureName(((Integer) descData[i][j]).intValue());
            }
        }
        short[][][] visData = null;
        // A zero in the first row of the vis table clears the first texture name of the matching
        // HUD row, so that mesh gets no texture from applyTextureSet.
        if (loader.loadResource(super.dataPaths[3] + "vis", "3d")) {
            visData = loader.table3d;
            loader.reset();
        }
        for (int i = 0; i < visData[0][0].length; i++) {
            if (visData[0][0][i] == 0) {
                txtp[i][0] = null;
            }

        }
        // The HUD is reloaded and its meshes attached before textures are applied to them.
        this.raceHud.reload();
        this.raceHud.attachMeshes();
        this.raceHud.applyTextureSet(txtp, 68);
        float cwd;
        // Difficulty sets the far clipping plane: 0 gives 1000 × 0.3 = 300, 1 gives 500, any other
        // value 1000.
        if (RaceGame.getInstance().difficulty == 0) {
            cwd = 0.3F;
        } else {
            if (RaceGame.getInstance().difficulty == 1) {
                cwd = 0.5F;
            } else {
                cwd = 1.0F;
            }
        }
        if (RaceGame.getInstance().hintsOn == 1) {
            // With hints on, the info panel floats 7 units above the car and faces the car's
            // direction.
            this.infoPanel.position = this.playerCar.getPosition().copy();
            this.infoPanel.position.y += 7.0F;
            this.infoPanel.forward = this.playerCar.getForward().copy();
            this.infoPanel.update();
        }
        this.driverCamera = new DriverCamera(this.playerCar);
        this.driverCamera.setPerspective(60.0F, getScreenWidth() / (float) getScreenHeight(), 1.0F, 1000.0F * cwd);
        this.chaseCamera = new ChaseCamera((byte) 0);
        this.chaseCamera.setPerspective(60.0F, getScreenWidth() / (float) getScreenHeight(), 1.0F, 1000.0F * cwd);
        // The tutorial is a one-car race: position is pinned at 1, it runs three laps, and
        // lapTimes has one slot per lap.
        this.playerPosition = 1;
        this.lapCount = 3;
        this.lapTimes = new int[this.lapCount];
        // The chase camera starts 20 units ahead of the car at height 3, facing the same way, and
        // is the view made active below.
        this.chaseCamera.position = this.playerCar.getPosition().add(this.playerCar.getForward().scale(20.0F));
        this.chaseCamera.position.y = 3.0F;
        this.chaseCamera.forward = this.playerCar.getForward().copy();
        this.chaseCamera.update();

        // Nodes are added only after both cameras are positioned, and the info panel only when
        // hints are on, matching the hintsOn checks elsewhere.
        RaceGame.getInstance().effects.bindStage(this.playerCar);
        addNode(this.driverCamera);
        addNode(this.chaseCamera);
        addNode(this.raceHud);
        if (RaceGame.getInstance().hintsOn == 1) {
            addNode(this.infoPanel);
        }
        this.playerCar.start();
        for (int a = 0; a < 5; a++) {
            this.rivalCars[a].start();
        }
        super.setTarget(this.playerCar);
        super.world.setActiveCamera(this.chaseCamera.getCamera());
        // State 0 is set before the first lesson so that showTeachMessage saves 0 and lesson 1
        // later returns to the countdown.
        super.setState((byte) 0);
        Model3D.clearImageCache();
        updateHud(0);
        // The match panel's gauges gu0 to gu2 are scaled to 100 and gu3 to the car's top speed;
        // the other children are hidden or moved to their tutorial frames.
        Sprite panel = getPanel("match");
        panel.getChild("st9").setPosition(0, 0);
        ((ProgressBar) panel.getChild("gu0")).max = 100;
        ((ProgressBar) panel.getChild("gu1")).max = 100;
        ((ProgressBar) panel.getChild("gu2")).max = 100;
        ((ProgressBar) panel.getChild("gu3")).max = this.playerCar.getMaxSpeed();
        panel.getChild("st13").visible = false;
        panel.getChild("st14").visible = false;
        panel.getChild("st15").visible = false;
        panel.getChild("st21").setOffset(0, 311);
        panel.getChild("st22").visible = false;
        panel.getChild("st23").visible = false;
        panel.getChild("st24").visible = false;
        panel.getChild("st27").setOffset(0, 394);
        panel.getChild("st27").visible = true;
        panel.getChild("st25").visible = false;
        panel.getChild("st26").visible = false;
        setPanelVisible("match", true);
        // The first message appears before any race input, since showTeachMessage switches to
        // the lesson state.
        showTeachMessage();
        stopHintTimer();

        return true;
    }

    public final void update(int keyCode) {
        super.commit();
        // No case handles state 4, because updateRaceResults sets 4 and then 8 in the same call.
        switch (this.gameState) {
            case -1:
                updateTeach(keyCode);
                break;
            case 0:
                beginCountdown(keyCode);
                updateHud(keyCode);
                break;
            case 1:
                updateRacing(keyCode);
                updateHud(keyCode);
                break;
            case 2:
                updateRaceResults(keyCode);
                updateHud(keyCode);
                break;
            case 3:
                updateIntro(keyCode);
                updateHud(keyCode);
                break;
            case 8:
                updateGambleInput(keyCode);
                break;
            default:
                break;
        }
        // The effects, drift anchor and image cache are advanced in every state, including the
        // lesson overlay.
        RaceGame.getInstance().effects.updateAnimations(keyCode);
        if ((this.playerCar.drifting) && (this.driverCamera.mode != 0)) {
            // While drifting outside camera mode 0, the effect anchor sits 18 minus mode units
            // ahead of the car, at fixed height -2.2.
            RaceGame.getInstance().effects.position = this.playerCar.getPosition().add(this.playerCar.getForward().scale((float) (18 - this.driverCamera.mode)));
            RaceGame.getInstance().effects.position.y = -2.2F;
            RaceGame.getInstance().effects.applyTranslation();
        }
        ImageCache.getInstance().updateAll(keyCode);
    }

    /**
     * Tutorial driving step. Every 3000 ms of state time it shows the next message. Lessons 2, 3
     * and 6 are also triggered once the car's progress reaches 48, 80 and 83.
     */
    private void updateRacing(int keyCode) {
        // showTeachMessage does not change lessonIndex, so this timer repeats the current lesson's
        // message until its key is pressed in updateTeach.
        if (this.stateTime >= 3000) {
            getPanel("match").getChild("st23").visible = false;
            this.stateTime = 0;
            showTeachMessage();
        }
        // keyCode is added to the lap and total timers, so here it carries the frame's elapsed
        // milliseconds.
        this.lapTimes[this.lastLap] += keyCode;
        this.elapsedTime += keyCode;
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(keyCode);
        }
        if ((super.isKeyPressed(128)) && (this.playerCar.lessonsLeft <= 1)) {
            for (int i = 0; i < 6; i++) {
                // Images 345 to 350 are requested from the cache before the view changes; modes
                // cycle 0, 1, 2, 0.
                ImageCache.getInstance().getImage(345 + i);
            }
            this.driverCamera.setMode((byte) ((this.driverCamera.mode + 1) % 3));
        }
        // The lap is progress divided by track.nodeIndex, and lastLap only ever grows.
        this.lapIndex = ((byte) (this.playerCar.progress / this.track.nodeIndex));
        if (this.lapIndex > this.lastLap) {
            this.lastLap = this.lapIndex;
        }
        this.playerCar.update(keyCode);
        if (RaceGame.getInstance().hintsOn == 1) {
            this.infoPanel.position = this.playerCar.getPosition().copy();
            this.infoPanel.position.y += 7.0F;
            this.infoPanel.applyTranslation();
            if (this.track.isRightSide()) {
                this.infoPanel.forward = this.playerCar.node.facing.scale(-1.0F);
            } else {
                this.infoPanel.forward = this.playerCar.node.facing.copy();
            }
            // The wheel moves 10 per frame toward turnAngle and then settles by 1; with turnAngle
            // 25 from 0 it goes 10, 20, 30, then 29 down to 25.
            if ((this.track.turnAngle >= 0) && (this.wheelAngle < this.track.turnAngle)) {
                this.wheelAngle += 10;
            } else if ((this.track.turnAngle <= 0) && (this.wheelAngle > this.track.turnAngle)) {
                this.wheelAngle -= 10;
            } else if (this.wheelAngle > this.track.turnAngle) {
                this.wheelAngle -= 1;
            } else if (this.wheelAngle < this.track.turnAngle) {
                this.wheelAngle += 1;
            }
            this.infoPanel.turn((float) this.wheelAngle);
        }
        this.driverCamera.update(keyCode);
        // Only the branch for the current lessonIndex can fire, so each progress threshold acts
        // once for its lesson.
        if ((this.lessonIndex == 2) && (this.playerCar.progress >= 48)) {
            showTeachMessage();
        } else if ((this.lessonIndex == 3) && (this.playerCar.progress >= 80)) {
            showTeachMessage();
        } else if ((this.lessonIndex == 6) && (this.playerCar.progress >= 83)) {
            showTeachMessage();
        }
        this.playerPosition = 1;
        if (this.lapIndex == this.lapCount) {
            this.stateTime = 0;
            for (int i = 0; i < 6; i++) {
                ImageCache.getInstance().getImage(318 + i);
            }
            super.setState((byte) 2);
            if (RaceGame.getInstance().hintsOn == 1) {
                this.infoPanel.setVisible(false);
            }
            this.playerCar.stateCode = 1;
            RaceGame.getInstance().effects.hideAllParts();
            // Camera mode 2 is dropped back to mode 0 for the finish.
            if (this.driverCamera.mode == 2) {
                this.driverCamera.setMode((byte) 0);
            }
            getPanel("match").getChild("st23").visible = true;
            getPanel("match").getChild("st23").setOffset(0, 294);
            getPanel("match").getChild("st24").setOffset(0, 327);
        } else if (super.isKeyPressed(131072)) {
            setPanelVisible("teach", false);
            setPanelVisible("match", false);
            getPanel("match").getChild("st27").visible = false;
            getPanel("match").getChild("st24").visible = true;
            RaceGame.getInstance().setState((byte) 10);
        }
    }

    /**
     * Finish state. After 3000 ms it opens the gamble panel, whose prize part is 21 on a new
     * save and otherwise the first part id of the current car.
     */
    private void updateRaceResults(int keyCode) {
        // The world keeps simulating during the finish, so the cars and camera keep moving while
        // the timer runs.
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(keyCode);
        }
        this.playerCar.update(keyCode);
        this.driverCamera.update(keyCode);
        if (this.stateTime > 3000) {
            this.stateTime = 0;
            super.setState((byte) 4);
            setPanelVisible("match", false);
            Sprite panel;
            short toolId;
            panel = getPanel("gamble");
            if (RaceGame.getInstance().settings.newSave) {
                toolId = 21;
            } else {
                // The first part id of each car. sid must be in 0..6.
                short[] starts = {0, 20, 42, 63, 83, 104, 125};
                toolId = starts[RaceGame.getInstance().settings.getSelectedCar().sid];
            }
            // The part is added before the gamble panel opens, so the button the player later
            // picks does not change which part is granted.
            RaceGame.getInstance().settings.addPart(toolId);

            // st8 shows the frame stored in column 8 of the part's toolData row.
            panel.getChild("st8").setOffset(0, RaceGame.getInstance().toolData[toolId][8]);
            panel.getChild("st9").setText("");
            super.menuIndex = 0;

            panel.getChild("st3").visible = true;
            panel.getChild("st4").visible = true;
            panel.getChild("st5").visible = true;
            panel.getChild("st6").visible = true;

            panel.getChild("bt0").visible = true;
            panel.getChild("bt1").visible = true;
            panel.getChild("bt2").visible = true;

            panel.getChild("st7").visible = false;
            panel.getChild("st8").visible = false;
            panel.getChild("st9").visible = false;

            selectButton("gamble", (int) super.menuIndex);

            setPanelVisible("gamble", true);
            super.setState((byte) 8);//gamble state, in updateGambleInput
        }
        this.stateTime += keyCode;
    }

    /**
     * Handles the prize panel in state 8: up and down keys move the highlight over three buttons
     * with wraparound, and the confirm key first hides the choices to play the reveal, then on a
     * second press returns to the lessons.
     */
    public final void updateGambleInput(int keyCode) {
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(keyCode);
        }
        this.playerCar.update(keyCode);
        this.driverCamera.update(keyCode);
        Sprite panel = getPanel("gamble");
        if (super.isKeyPressed(16400)) {
            // Moving up from 0 wraps to 2, and moving down from 2 wraps to 0.
            super.menuIndex -= 1;
            if (super.menuIndex < 0) {
                super.menuIndex = 2;
            }
            selectButton("gamble", (int) super.menuIndex);
        } else if (super.isKeyPressed(32832)) {
            super.menuIndex += 1;
            if (super.menuIndex > 2) {
                super.menuIndex = 0;
            }
            selectButton("gamble", (int) super.menuIndex);
        } else if (super.isKeyPressed(196640)) {
            // st7 being visible marks that the reveal has already started, so this press closes
            // the panel and shows the current lesson, which updateTeach then handles.
            if (panel.getChild("st7").visible) {
                setPanelVisible("gamble", false);
                setPanelVisible("match", true);
                showTeachMessage();
            } else {
                panel.getChild("st3").visible = false;
                panel.getChild("st4").visible = false;
                panel.getChild("st5").visible = false;
                panel.getChild("st6").visible = false;
                panel.getChild("bt0").visible = false;
                panel.getChild("bt1").visible = false;
                panel.getChild("bt2").visible = false;

                panel.getChild("st7").visible = true;
                panel.getChild("st8").visible = false;
                panel.getChild("st9").visible = false;
            }
        }
        if (panel.getChild("st7").visible) {
            // The reveal steps through frames 318..323, one every 100 ms, for 600 ms before the
            // result children are shown. stateTime is not reset when the reveal starts, so it
            // continues from its earlier value.
            if (this.stateTime < 600) {
                panel.getChild("st7").setOffset(0, 318 + this.stateTime / 100);
                this.stateTime += keyCode;
                return;
            }
            panel.getChild("st8").visible = true;
            panel.getChild("st9").visible = true;
        }
    }

    /**
     * Opens the lesson overlay for the message at lessonIndex and records the current state so
     * updateTeach can return to it.
     */
    private void showTeachMessage() {
        this.previousState = this.gameState;
        if (this.playerCar.lessonsLeft > 0) {
            // lessonsLeft stops at 0; the call at the end of init takes it from 5 to 4, and the
            // one after lesson 0 takes it to 3.
            this.playerCar.lessonsLeft -= 1;
        }
        Sprite panel = getPanel("teach");
        panel.getChild("ta0").color = 12423528;
        panel.getChild("ta0").setText(this.messages[this.lessonIndex]);
        // The text stays hidden until updateTeach has grown the panels for 1000 ms.
        panel.getChild("ta0").visible = false;
        this.stateTime = 0;
        // stateTime is 0 here, so the panels start at sizes 240 and -159. updateTeach grows them to
        // 119 and 0 at 1000 ms.
        panel.getChild("st0").setWidth((short) (240 - 121 * this.stateTime / 1000));
        panel.getChild("st1").setWidth((short) (159 * this.stateTime / 1000 - 159));

        setPanelVisible("teach", true);
        super.setState((byte) -1);
    }

    /**
     * Grows the overlay panels over the first 1000 ms, then waits for the key belonging to
     * lessonIndex; the rivals keep updating, but the player car and camera are paused while it
     * runs.
     */
    private void updateTeach(int keyCode) {
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(keyCode);
        }
        Sprite panel = getPanel("teach");
        // At 500 ms st0 is 240 − 121·500/1000 = 240 − 60 = 180 and st1 is 79 − 159 = −80, using
        // integer division.
        panel.getChild("st0").setWidth((short) (240 - 121 * this.stateTime / 1000));
        panel.getChild("st1").setWidth((short) (159 * this.stateTime / 1000 - 159));
        this.stateTime += keyCode;
        // Capping stateTime at 1000 keeps both widths at their final values of 119 and 0.
        if (this.stateTime > 1000) {
            this.stateTime = 1000;
            panel.getChild("ta0").visible = true;
        }
        switch (this.lessonIndex) {
            case 0:
                // Lesson 0 chains straight into lesson 1: the state is restored first, so
                // showTeachMessage saves the pre-lesson state again rather than -1.
                if (super.isKeyPressed(65568)) {
                    this.lessonIndex = ((byte) (this.lessonIndex + 1));

                    setPanelVisible("teach", false);
                    super.setState(this.previousState);
                    showTeachMessage();
                }
                break;
            case 1:
                // Lessons 1 and 2 restore the saved state without a new message; the next one
                // comes from the timer or a progress threshold in updateRacing.
                if (super.isKeyPressed(114800)) {
                    this.lessonIndex = ((byte) (this.lessonIndex + 1));
                    setPanelVisible("teach", false);
                    super.setState(this.previousState);
                }
                break;
            case 2:
                if (super.isKeyPressed(4100)) {
                    this.lessonIndex = ((byte) (this.lessonIndex + 1));

                    setPanelVisible("teach", false);
                    super.setState(this.previousState);
                }
                break;
            case 3:
            case 4:
            case 5:
                // Each press cycles the camera and advances the lesson; starting from mode 0,
                // presses give modes 1 and 2, which chain to the messages of lessons 4 and 5, and
                // the third gives mode 0, which returns to driving at lesson 6.
                if (super.isKeyPressed(128)) {
                    setPanelVisible("teach", false);
                    this.driverCamera.setMode((byte) ((this.driverCamera.mode + 1) % 3));
                    if (this.driverCamera.mode == 0) {
                        this.lessonIndex = ((byte) (this.lessonIndex + 1));
                        super.setState(this.previousState);
                    } else {
                        this.lessonIndex = ((byte) (this.lessonIndex + 1));
                        super.setState(this.previousState);
                        showTeachMessage();
                    }

                }
                break;
            case 6:
                // Dismissing lesson 6 makes the rivals that init hid visible.
                if (super.isKeyPressed(196640)) {
                    for (int i = 0; i < this.rivalCars.length; i++) {
                        this.rivalCars[i].body.setVisible(true);
                    }
                    this.lessonIndex = ((byte) (this.lessonIndex + 1));

                    setPanelVisible("teach", false);
                    super.setState(this.previousState);
                }
                break;
            case 7:
                // The state is not restored before showTeachMessage here, so it saves -1; lesson 8
                // never uses it, because it leaves for game state 10.
                if (super.isKeyPressed(196640)) {
                    this.lessonIndex = ((byte) (this.lessonIndex + 1));

                    setPanelVisible("teach", false);
                    showTeachMessage();
                }
                break;
            case 8:
                // The last lesson ends the tutorial by hiding both panels and moving the game to
                // its state 10.
                if (super.isKeyPressed(196640)) {
                    setPanelVisible("teach", false);
                    setPanelVisible("match", false);
                    RaceGame.getInstance().setState((byte) 10);
                }
                break;
            default:
                break;
        }
    }
}
