/*
 * Runs a timed single-player challenge race on top of RaceScene. update dispatches each frame on
 * gameState: it drives the race in state 1 until the last lap is reached or the clock runs out,
 * then moves through a results wait (2), a score-upload panel (15 or 16) and a prize roll (8), and
 * finally hands control to game state 10. The pause menu (9) branches to help (13), config (14)
 * and a prompt in state 18. The shared fields stateTime, menuIndex, elapsedTime, timeLeft and
 * bonusScore carry values from one state handler to the next. collectGarbage tears down the
 * cameras, cars, track and HUD and must come after the last update.
 */
package unnamed;

public final class ChallengeScene extends RaceScene {
    /**
     * Reward set when the chall panel opens, as 500000 minus elapsedTime. It feeds the summary
     * text, the upload call and buildUploadKey.
     */
    private int bonusScore = 0;
    /**
     * Result of the last uploadUserData call in updateChallenge. It is set to true only by a
     * successful upload.
     */
    public boolean uploadOk = false;
    /**
     * 0 until an upload succeeds, then 1. In state 15 it decides whether confirm uploads or opens
     * page 10, and whether back raises a prompt or rolls the prize.
     */
    public byte challengeState = 0;

    @Override
    public final void collectGarbage() {
        if (this.driverCamera != null) {
            removeNode(this.driverCamera);
            this.driverCamera.dispose();
            this.driverCamera = null;
        }
        if (this.chaseCamera != null) {
            removeNode(this.chaseCamera);
            this.chaseCamera.dispose();
            this.chaseCamera = null;
        }
        // The player car goes back to the origin, facing +Z, shown and inactive before its
        // reference is dropped. This leaves it reusable by whatever holds it next.
        if (this.playerCar != null) {
            this.playerCar.body.forward.set(0.0f, 0.0f, 1.0f);
            this.playerCar.body.position.set(0.0f, 0.0f, 0.0f);
            this.playerCar.body.update();
            this.playerCar.speed = 0;
            this.playerCar.lessonsLeft = 0;
            this.playerCar.body.setVisible(true);
            this.playerCar.reset();
            this.playerCar.setDrift(false);
            this.playerCar.stop();
            this.playerCar.crashed = false;
            this.playerCar.setVisible(false);
            this.playerCar = null;
        }
        // The loop touches exactly five rivals, so rivalCars must hold at least five non-null
        // entries here. Unlike the player car, rivals release their bodies instead of being
        // hidden, and their lessonsLeft and crashed are left as they are. The array itself is
        // kept, holding null entries.
        if (this.rivalCars != null) {
            for (int i = 0; i < 5; i++) {
                this.rivalCars[i].body.forward.set(0.0f, 0.0f, 1.0f);
                this.rivalCars[i].body.position.set(0.0f, 0.0f, 0.0f);
                this.rivalCars[i].body.update();
                this.rivalCars[i].speed = 0;
                this.rivalCars[i].body.setVisible(true);
                this.rivalCars[i].reset();
                this.rivalCars[i].setDrift(false);
                this.rivalCars[i].stop();
                this.rivalCars[i].releaseBody();
                this.rivalCars[i] = null;
            }
        }
        if (this.track != null) {
            this.track.release();
            this.track = null;
        }
        this.raceHud.releaseMeshes();
        removeNode(this.raceHud);
        this.raceHud = null;
    }

    @Override
    public final boolean init(byte[] data) {
        // The race is always built by RaceScene, and true is returned whatever it reports.
        super.init(data);
        return true;
    }

    @Override
    public final void refreshHud() {
        // The starting clock is 500000 minus the player's score from playersInfo. For example,
        // score 120000 gives timeLeft 380000. Without player info, timeLeft keeps its previous
        // value.
        if (playersInfo != null && playersInfo.length > 0) {
            timeLeft = 500000 - playersInfo[playerIndex].score;
        }
        // Gauges gu0..gu2 share a 0..100 scale for the three boost bands that updateHud fills. gu3
        // is scaled to the car's top speed, so getSpeed fills it in proportion.
        Sprite panel = getPanel("match");
        panel.getChild("st1").setLabel(289, formatTime(timeLeft), 10, 13);
        // st0 and st1 move 10 down from their current y, so each call shifts them again; two calls
        // move them 20.
        panel.getChild("st0").moveY((short) (panel.getChild("st0").y + 10));
        panel.getChild("st1").moveY((short) (panel.getChild("st1").y + 10));
        panel.getChild("st9").setPosition(0, 0);
        panel.getChild("st11").setPosition(0, 0);
        ((ProgressBar) panel.getChild("gu0")).max = 100;
        ((ProgressBar) panel.getChild("gu1")).max = 100;
        ((ProgressBar) panel.getChild("gu2")).max = 100;
        ((ProgressBar) panel.getChild("gu3")).max = this.playerCar.getMaxSpeed();
        panel.getChild("st8").visible = false;
        for (int i = 3; i < 8; i++) {
            panel.getChild(new StringBuffer().append("st").append(i).toString()).visible = false;
        }
        panel.getChild("st13").visible = false;
        panel.getChild("st14").visible = false;
        panel.getChild("st15").visible = false;
        // The map image id counts down from 311 by three per track plus the variant. For example,
        // trackIndex 2 with variant 1 gives 311 - 7 = 304.
        this.mapImage = 311 - ((this.trackIndex * 3) + this.variant);
        panel.getChild("st21").setOffset(0, this.mapImage);
        panel.getChild("st22").visible = false;
        panel.getChild("st23").visible = false;
        panel.getChild("st24").setOffset(0, 326);
        // st25 and st26 show only for profileId 1, the same profile that updatePlaying lets open
        // state 18.
        if (RaceGame.getInstance().profileId == 1) {
            panel.getChild("st25").visible = true;
            panel.getChild("st26").visible = true;
        } else {
            panel.getChild("st25").visible = false;
            panel.getChild("st26").visible = false;
        }
        setPanelVisible("match", true);
    }

    @Override
    public final void update(int dt) {
        commit();
        // States 0 to 3 are the race phases and also redraw the HUD. The menu states leave the HUD
        // as it was. States 4 to 7, 12 and 17 do nothing here, so nothing in this switch moves the
        // scene out of them.
        switch (this.gameState) {
            case 0:
                beginCountdown(dt);
                updateHud(dt);
                break;
            case 1:
                updatePlaying(dt);
                updateHud(dt);
                break;
            case 2:
                updateMatchEnd(dt);
                updateHud(dt);
                break;
            case 3:
                updateIntro(dt);
                updateHud(dt);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 17:
            default:
                break;
            case 8:
                updateGambleInput(dt);
                break;
            case 9:
                handlePauseMenu(dt);
                break;
            case 10:
                updateFinishLine(dt);
                break;
            case 11:
                updateSms(dt);
                break;
            case 13:
                updateHelp();
                break;
            case 14:
                handleConfigInput();
                break;
            case 15:
                updateChallenge(dt);
                break;
            case 16:
                updateChallengeWait(dt);
                break;
            case 18:
                handleMenuInput();
                break;
        }
        // Effects animation and the image cache advance in every state, including the idle ones.
        RaceGame.getInstance().effects.updateAnimations(dt);
        // The effect marker sits ahead of the car, 18 minus the camera mode along its forward
        // vector, at a fixed height of -2.2. It is placed only when the car is drifting and the
        // camera mode is not 0.
        if (this.playerCar.drifting && this.driverCamera.mode != 0) {
            RaceGame.getInstance().effects.position = this.playerCar.getPosition().add(this.playerCar.getForward().scale((float) (18 - this.driverCamera.mode)));
            RaceGame.getInstance().effects.position.y = -2.2f;
            RaceGame.getInstance().effects.applyTranslation();
        }
        ImageCache.getInstance().updateAll(dt);
    }

    /**
     * State 9 handler. Two keys wrap menuIndex over the six entries 0..5; for example, 0 minus one
     * becomes 5. While the mb confirmation is up with menuState 1, two other keys pick its button
     * 0 or 1.
     */
    public final void handlePauseMenu(int dt) {
        if (isKeyPressed(4100)) {
            this.menuIndex = (byte) (this.menuIndex - 1);
            if (this.menuIndex < 0) {
                this.menuIndex = (byte) 5;
            }
            selectButton("pkpause", this.menuIndex);
        } else if (isKeyPressed(8448)) {
            this.menuIndex = (byte) (this.menuIndex + 1);
            if (this.menuIndex > 5) {
                this.menuIndex = (byte) 0;
            }
            selectButton("pkpause", this.menuIndex);
        } else if (isKeyPressed(16400) && this.menuState == 1) {
            selectButton("mb", 0);
        } else if (isKeyPressed(32832) && this.menuState == 1) {
            selectButton("mb", 1);
        } else if (isKeyPressed(786432)) {
            // Back closes an open confirmation; otherwise it hides the pause menu and resumes the
            // race in state 1.
            if (getPanel("mb").visible) {
                hideMatchPanel();
            } else {
                setPanelVisible("pkpause", false);
                setState((byte) 1);
                reset();
            }
        } else if (isKeyPressed(196640)) {
            // Entries 1 and 5 need two confirms. The first opens the mb prompt, and the second
            // acts on isMatchAccepted, where a rejection only closes the prompt. reset runs after
            // every confirm press, whichever entry was chosen.
            switch (this.menuIndex) {
                case 0:
                    setPanelVisible("pkpause", false);
                    setState((byte) 1);
                    break;
                case 1:
                    if (getPanel("mb").visible) {
                        if (isMatchAccepted()) {
                            // Restarting restores timeLeft from the player's score, as refreshHud
                            // does, before resetRace.
                            if (playersInfo != null && playersInfo.length > 0) {
                                this.timeLeft = 500000 - playersInfo[this.playerIndex].score;
                            }
                            resetRace();
                            setPanelVisible("pkpause", false);
                            hideMatchPanel();
                            break;
                        } else {
                            hideMatchPanel();
                            break;
                        }
                    } else {
                        showMatchState("Перезапустить эту игру?", (byte) 1);
                        break;
                    }
                case 2:
                    this.pribeNex.enterPage(10);
                    break;
                case 3:
                    setPanelVisible("pkpause", false);
                    showHelp();
                    break;
                case 4:
                    setPanelVisible("pkpause", false);
                    showConfig();
                    break;
                case 5:
                    if (getPanel("mb").visible) {
                        if (isMatchAccepted()) {
                            setPanelVisible("pkpause", false);
                            // Quitting ends the race as a finish. The car gets stateCode 1,
                            // effects hide, the player is placed last at rivalCount + 1, and state
                            // 10 hands over to updateFinishLine.
                            this.stateTime = 0;
                            if (RaceGame.getInstance().hintsOn == 1) {
                                this.infoPanel.setVisible(false);
                            }
                            this.playerCar.stateCode = 1;
                            getPanel("match").getChild("st23").visible = true;
                            getPanel("match").getChild("st23").setOffset(0, 328);
                            RaceGame.getInstance().effects.hideAllParts();
                            this.playerPosition = (byte) (this.rivalCount + 1);
                            setState((byte) 10);
                            hideMatchPanel();
                            break;
                        } else {
                            hideMatchPanel();
                            break;
                        }
                    } else {
                        showMatchState("Вернуться в меню?", (byte) 1);
                        break;
                    }
            }
            reset();
        }
    }

    /**
     * Camera mode 2 uses the drive panel and only moves its st1 image by driveOffset. All other
     * modes redraw the match panel.
     */
    public final void updateHud(int dt) {
        if (this.driverCamera.mode != 2) {
            Sprite panel = getPanel("match");
            // A negative clock before the last lap is shown as zero instead of a negative time.
            if (this.timeLeft < 0 && this.lapIndex < this.lapCount) {
                panel.getChild("st2").setLabel(289, "0'00\"000", 10, 13);
            } else {
                panel.getChild("st2").setLabel(289, formatTime(this.timeLeft), 10, 13);
            }
            // The boost value runs over three 100-wide bands, one per gauge gu0..gu2. Example:
            // boost 150 fills gu0, puts gu1 at 50 and leaves gu2 empty. Indicator st13..st15 for
            // the band being filled shows only while drifting. Earlier bands always show, and at
            // 300 or more all three show.
            if (this.playerCar.getHeat() < 100) {
                ((ProgressBar) panel.getChild("gu0")).setProgress(this.playerCar.getHeat());
                ((ProgressBar) panel.getChild("gu1")).setProgress(0);
                ((ProgressBar) panel.getChild("gu2")).setProgress(0);
                if (this.playerCar.drifting) {
                    panel.getChild("st13").visible = true;
                } else {
                    panel.getChild("st13").visible = false;
                }
                panel.getChild("st14").visible = false;
                panel.getChild("st15").visible = false;
            } else if (this.playerCar.getHeat() >= 100 && this.playerCar.getHeat() < 200) {
                ((ProgressBar) panel.getChild("gu0")).setProgress(100);
                ((ProgressBar) panel.getChild("gu1")).setProgress(this.playerCar.getHeat() - 100);
                ((ProgressBar) panel.getChild("gu2")).setProgress(0);
                panel.getChild("st13").visible = true;
                if (this.playerCar.drifting) {
                    panel.getChild("st14").visible = true;
                } else {
                    panel.getChild("st14").visible = false;
                }
                panel.getChild("st15").visible = false;
            } else if (this.playerCar.getHeat() >= 200 && this.playerCar.getHeat() < 300) {
                ((ProgressBar) panel.getChild("gu0")).setProgress(100);
                ((ProgressBar) panel.getChild("gu1")).setProgress(100);
                ((ProgressBar) panel.getChild("gu2")).setProgress(this.playerCar.getHeat() - 200);
                panel.getChild("st13").visible = true;
                panel.getChild("st14").visible = true;
                if (this.playerCar.drifting) {
                    panel.getChild("st15").visible = true;
                } else {
                    panel.getChild("st15").visible = false;
                }
            } else {
                ((ProgressBar) panel.getChild("gu0")).setProgress(100);
                ((ProgressBar) panel.getChild("gu1")).setProgress(100);
                ((ProgressBar) panel.getChild("gu2")).setProgress(100);
                panel.getChild("st13").visible = true;
                panel.getChild("st14").visible = true;
                panel.getChild("st15").visible = true;
            }
            // Button 1 of the match panel is highlighted only in gear 5.
            selectButton("match", this.playerCar.gear == 5 ? 1 : 0);
            ((ProgressBar) panel.getChild("gu3")).setProgress(this.playerCar.getSpeed());
            panel.getChild("st19").setLabel(273, new StringBuffer().append("").append(this.playerCar.getSpeed()).toString(), 15, 16);
            // Minimap: world x and z are divided by 16.7 and truncated to cells. Past cell 22 the
            // map scrolls by offX and offY, and the marker stays at 22. For example, x 500 gives
            // cell 29, offset 7 and marker 22, while x 200 gives cell 11, offset 0 and marker 11.
            this.mapX = (short) ((int) (this.playerCar.getPosition().x / 16.7f));
            this.mapY = (short) ((int) (this.playerCar.getPosition().z / 16.7f));
            int offX = this.mapX - 22;
            int offY = this.mapY - 22;
            if (offX < 0) {
                offX = 0;
            }
            if (offY < 0) {
                offY = 0;
            }
            if (this.mapX - offX > 22) {
                this.mapX = (short) 22;
            } else {
                this.mapX = (short) (this.mapX - offX);
            }
            if (this.mapY - offY > 22) {
                this.mapY = (short) 22;
            } else {
                this.mapY = (short) (this.mapY - offY);
            }
            panel.getChild("st21").setPosition(offX, offY);
            return;
        }
        getPanel("drive").getChild("st1").setOffset(0, this.playerCar.driveOffset + 346);
    }

    /**
     * State 1 handler. It advances the clocks, rivals, car and camera, then checks for a finish,
     * the pause key, the state 18 prompt and a timeout, in that order.
     */
    private void updatePlaying(int dt) {
        // stateTime counts up only once it reaches 3000. From 4000 the st23 banner hides and the
        // timer resets. Below 3000 it stays put here unless set elsewhere.
        if (this.stateTime >= 4000) {
            getPanel("match").getChild("st23").visible = false;
            this.stateTime = 0;
        } else if (this.stateTime >= 3000) {
            this.stateTime += dt;
        }
        // Time is added to the slot of lastLap, the highest lap reached so far, so it never goes
        // back to an earlier lap's slot.
        this.lapTimes[this.lastLap] = this.lapTimes[this.lastLap] + dt;
        this.elapsedTime += dt;
        this.timeLeft -= dt;
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(dt);
        }
        // Camera switching needs lessonsLeft 0 or 1. It cycles modes 0, 1, 2. Images
        // 345..350 are fetched first so they are cached before the mode changes.
        if (isKeyPressed(128) && this.playerCar.lessonsLeft <= 1) {
            for (int i2 = 0; i2 < 6; i2++) {
                ImageCache.getInstance().getImage(345 + i2);
            }
            this.driverCamera.setMode((byte) ((this.driverCamera.mode + 1) % 3));
        }
        // The lap number is progress divided by track.nodeIndex, truncated. For example, progress
        // 250 with nodeIndex 100 is lap 2.
        this.lapIndex = (byte) (this.playerCar.progress / this.track.nodeIndex);
        if (this.lapIndex > this.lastLap) {
            this.lastLap = this.lapIndex;
        }
        this.playerCar.update(dt);
        if (RaceGame.getInstance().hintsOn == 1) {
            this.infoPanel.position = this.playerCar.getPosition().copy();
            this.infoPanel.position.y += 7.0f;
            this.infoPanel.applyTranslation();
            if (this.track.isRightSide()) {
                this.infoPanel.forward = this.playerCar.node.facing.scale(-1.0f);
            } else {
                this.infoPanel.forward = this.playerCar.node.facing.copy();
            }
            // wheelAngle eases toward track.turnAngle. It moves 10 per frame toward the turn's
            // side, then 1 per frame back after overshooting. For example, turnAngle 25 from 0
            // goes 10, 20, 30, then 29 down to 25.
            if (this.track.turnAngle >= 0 && this.wheelAngle < this.track.turnAngle) {
                this.wheelAngle += 10;
            } else if (this.track.turnAngle <= 0 && this.wheelAngle > this.track.turnAngle) {
                this.wheelAngle -= 10;
            } else if (this.wheelAngle > this.track.turnAngle) {
                this.wheelAngle--;
            } else if (this.wheelAngle < this.track.turnAngle) {
                this.wheelAngle++;
            }
            this.infoPanel.turn(this.wheelAngle);
        }
        this.driverCamera.update(dt);
        // Finishing with time still left ends the race. A total under 30000 goes to state 17,
        // which update does nothing for, while other finishes show the results banner and go to
        // state 2.
        if (this.lapIndex == this.lapCount && this.timeLeft > 0) {
            this.stateTime = 0;
            if (this.elapsedTime < 30000) {
                setState((byte) 17);
            } else {
                // Frames 318..323 are fetched before state 2, so they are cached for the prize
                // reveal that updateGambleInput draws from them.
                for (int i3 = 0; i3 < 6; i3++) {
                    ImageCache.getInstance().getImage(318 + i3);
                }
                setState((byte) 2);
                getPanel("match").getChild("st23").visible = true;
                getPanel("match").getChild("st23").setOffset(0, 294);
                getPanel("match").getChild("st24").setOffset(0, 327);
            }
            // Both finish paths stop the car, hide effects and leave camera mode 2, because
            // updateHud draws the match panel only in other modes.
            if (RaceGame.getInstance().hintsOn == 1) {
                this.infoPanel.setVisible(false);
            }
            this.playerCar.stateCode = 1;
            RaceGame.getInstance().effects.hideAllParts();
            if (this.driverCamera.mode == 2) {
                this.driverCamera.setMode((byte) 0);
            }
        } else {
            // The pause key fills the pause panel with a random hint and starts the menu at entry
            // 0. The frame then ends at once in state 9.
            if (isKeyPressed(786432)) {
                Sprite panel = getPanel("pkpause");
                panel.getChild("ta0").color = 16711422;
                panel.getChild("ta0").setText(new StringBuffer().append("%cbd9168").append(getString(7)).append(": %c\\").append(getRandomHint()).toString());
                this.menuIndex = (byte) 0;
                selectButton("pkpause", this.menuIndex);
                setPanelVisible("pkpause", true);
                setState((byte) 9);
                return;
            }
            if (isKeyPressed(131072) && RaceGame.getInstance().profileId == 1 && !RaceGame.getInstance().settings.getSelectedCar().pendingReset) {
                // Only profile 1, and only when the selected car has no pendingReset, can open the
                // state 18 prompt.
                setState((byte) 18);
                showMatchState("Купить азот?", (byte) 1);
                return;
            }
            // Once the time runs out the car stops taking input and stateTime counts the pause.
            // After 3000 the challenge panel opens in state 16 with bonus = 500000 minus elapsed
            // time.
            if (this.timeLeft <= 0) {
                getPanel("match").getChild("st23").visible = true;
                getPanel("match").getChild("st23").setOffset(0, 328);
                if (RaceGame.getInstance().hintsOn == 1) {
                    this.infoPanel.setVisible(false);
                }
                this.playerCar.stateCode = 1;
                RaceGame.getInstance().effects.hideAllParts();
                if (this.driverCamera.mode == 2) {
                    this.driverCamera.setMode((byte) 0);
                }
                if (this.stateTime > 3000) {
                    this.stateTime = 0;
                    setPanelVisible("match", false);
                    Sprite panel2 = getPanel("chall");
                    // For example, elapsedTime 95000 gives a bonus of 405000. This path shows text
                    // 290 with st4 and st2 hidden, instead of the timed summary.
                    this.bonusScore = 500000 - this.elapsedTime;
                    panel2.getChild("ta0").color = 12423528;
                    panel2.getChild("ta0").setText(getString(290));
                    panel2.getChild("st4").visible = false;
                    panel2.getChild("st2").visible = false;
                    setPanelVisible("chall", true);
                    setState((byte) 16);
                }
                this.stateTime += dt;
            }
        }
    }

    /**
     * State 15 handler. The race keeps animating under the chall panel while one confirm key and
     * one back key step through upload, retry, the quit prompt and the prize roll.
     */
    private void updateChallenge(int dt) {
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(dt);
        }
        this.playerCar.update(dt);
        this.driverCamera.update(dt);
        if (isKeyPressed(132128)) {
            Sprite panel = getPanel("chall");
            if (this.challengeState == 0) {
                // An open mb with menuState 1 is the quit prompt raised by the back key. Accepting
                // leaves for game state 10 without uploading; rejecting reopens chall.
                if (getPanel("mb").visible && this.menuState == 1) {
                    if (isMatchAccepted()) {
                        setPanelVisible("chall", false);
                        RaceGame.getInstance().setState((byte) 10);
                    } else {
                        setPanelVisible("chall", true);
                    }
                    hideMatchPanel();
                } else {
                    // The upload sends bonusScore, the player's uid and score, and the key from
                    // buildUploadKey, with this scene as the last argument.
                    String uid = playersInfo[this.playerIndex].uid;
                    int score = playersInfo[this.playerIndex].score;
                    this.uploadOk = this.pribeNex.uploadUserData(this.bonusScore, uid, score, 0, "", buildUploadKey(), "", this);
                    if (this.uploadOk) {
                        // A retry after a failed try closes its message first.
                        hideMatchPanel();
                        setPanelVisible("chall", true);
                        this.challengeState = (byte) 1;
                        panel.getChild("st2").visible = false;
                        panel.getChild("st4").visible = true;
                        RaceGame.getInstance().settings.addCoins(5000);
                        System.out.println("Загружено успешно!");
                    } else if (!getPanel("mb").visible) {
                        // On a first failure chall hides, a message with menuState 0 opens, and
                        // ta0 takes the second string of the server response.
                        setPanelVisible("chall", false);
                        showMatchState("Сбой при загрузке, пожалуйста повторить", (byte) 0);
                        panel.getChild("ta0").setText(this.pribeNex.getServerRespone()[1]);
                        System.out.println("Сбой при загрузке");
                    } else {
                        // A failure while that message is still up closes it and rebuilds the
                        // timed summary the way updateMatchEnd does.
                        hideMatchPanel();
                        String[] args = {formatTime(this.elapsedTime), new StringBuffer().append("").append(this.bonusScore).toString()};
                        panel.getChild("ta0").color = 12423528;
                        panel.getChild("ta0").setText(formatStrings(291, args));
                        panel.getChild("st4").visible = false;
                        panel.getChild("st2").visible = true;
                        setPanelVisible("chall", true);
                    }
                }
            } else if (this.challengeState == 1) {
                this.pribeNex.enterPage(10);
            }
        } else if (isKeyPressed(786432)) {
            // Back before uploading raises a confirmation with mb focus on button 1. Back after a
            // successful upload resets challengeState and goes to the prize roll.
            if (this.challengeState == 0) {
                setPanelVisible("chall", false);
                showMatchState("Не могут получить 5000 золота, вернуться в игру?", (byte) 1);
                selectButton("mb", 1);
            } else if (this.challengeState == 1) {
                this.challengeState = (byte) 0;
                setPanelVisible("chall", false);
                rollGamble();
            }
        } else if (isKeyPressed(16400) && this.menuState == 1) {
            selectButton("mb", 0);
        } else if (isKeyPressed(32832) && this.menuState == 1) {
            selectButton("mb", 1);
        }
    }

    /**
     * Picks a prize tier from the odds row for settings.luck, then a part or a coin amount, and
     * opens the gamble panel in state 8. Each row holds cumulative thresholds for tiers 1..5. For
     * example, with luck 0 and r 85, r is not below 80 but is below 100, so the tier is 2.
     */
    private void rollGamble() {
        byte[][] odds = {new byte[]{80, 100, 100, 100, 100}, new byte[]{30, 80, 100, 100, 100}, new byte[]{10, 30, 80, 100, 100}, new byte[]{0, 10, 30, 80, 100}, new byte[]{0, 0, 20, 70, 100}};
        short[][] prizes = {new short[]{2000, 4000}, new short[]{8000, 10000}, new short[]{12000}, new short[]{16000}, new short[]{20000}};
        int r = randomInt(100);
        int type = 0;
        if (r < odds[RaceGame.getInstance().settings.luck][0]) {
            type = 1;
        } else if (r < odds[RaceGame.getInstance().settings.luck][1]) {
            type = 2;
        } else if (r < odds[RaceGame.getInstance().settings.luck][2]) {
            type = 3;
        } else if (r < odds[RaceGame.getInstance().settings.luck][3]) {
            type = 4;
        } else if (r < odds[RaceGame.getInstance().settings.luck][4]) {
            type = 5;
        }
        // Tier 1 draws from toolData rows whose column 4 is 6. Tier n above 1 draws from rows
        // whose column 4 is n or n + 5. If the drawn index matches no row, selectedPrize stays -1.
        this.selectedPrize = -1;
        int sum = 0;
        switch (type) {
            case 1:
                for (int i = 0; i < RaceGame.getInstance().toolData.length; i++) {
                    if (RaceGame.getInstance().toolData[i][4] == 6) {
                        sum++;
                    }
                }
                int idx = randomInt(sum + 1);
                int nIdx = 0;
                for (short i2 = 0; i2 < RaceGame.getInstance().toolData.length; i2++) {
                    if (RaceGame.getInstance().toolData[i2][4] == 6) {
                        if (nIdx == idx) {
                            this.selectedPrize = RaceGame.getInstance().toolData[i2][0];
                            break;
                        }
                        nIdx++;
                    }
                }
                break;
            default:
                for (int i3 = 0; i3 < RaceGame.getInstance().toolData.length; i3++) {
                    if (RaceGame.getInstance().toolData[i3][4] == type || RaceGame.getInstance().toolData[i3][4] == type + 5) {
                        sum++;
                    }
                }
                int idx2 = randomInt(sum + 1);
                int nIdx2 = 0;
                for (short i4 = 0; i4 < RaceGame.getInstance().toolData.length; i4++) {
                    if (RaceGame.getInstance().toolData[i4][4] == type || RaceGame.getInstance().toolData[i4][4] == type + 5) {
                        if (nIdx2 == idx2) {
                            this.selectedPrize = RaceGame.getInstance().toolData[i4][0];
                            break;
                        }
                        nIdx2++;
                    }
                }
                break;
        }
        Sprite panel = getPanel("gamble");
        // Without a part, the tier's coin list is used. For tier 2 this is 8000 or 10000, and the
        // player gets ten times that, such as 80000 coins, shown in st9.
        if (this.selectedPrize == -1) {
            int idx3 = randomInt(prizes[type - 1].length);
            this.selectedPrize = prizes[type - 1][idx3];
            RaceGame.getInstance().settings.addCoins(this.selectedPrize * 10);
            panel.getChild("st8").setOffset(0, -1);
            panel.getChild("st9").color = 16711935;
            panel.getChild("st9").setText(new StringBuffer().append(this.selectedPrize * 10).append(" ").toString());
        } else {
            // A part's id from column 0 is both stored and used as a toolData row index for its
            // image offset, so ids must match row positions.
            RaceGame.getInstance().settings.addPart(this.selectedPrize);
            panel.getChild("st8").setOffset(0, RaceGame.getInstance().toolData[this.selectedPrize][8]);
            panel.getChild("st9").setText("");
        }
        // The panel opens in its choice view, with st3..st6 and three buttons shown. The reveal
        // st7 and the result st8 and st9 stay hidden until updateGambleInput changes them.
        this.menuIndex = (byte) 0;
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
        selectButton("gamble", this.menuIndex);
        setPanelVisible("gamble", true);
        setState((byte) 8);
    }

    /**
     * State 16 handler, reached when the time ran out. Nothing is uploaded here, and back pressed
     * without confirm leaves for game state 10 whatever challengeState is.
     */
    private void updateChallengeWait(int dt) {
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(dt);
        }
        this.playerCar.update(dt);
        this.driverCamera.update(dt);
        if (!isKeyPressed(132128) && isKeyPressed(786432)) {
            if (this.challengeState == 0) {
                setPanelVisible("chall", false);
                RaceGame.getInstance().setState((byte) 10);
            } else if (this.challengeState == 1) {
                setPanelVisible("chall", false);
                RaceGame.getInstance().setState((byte) 10);
            }
        }
    }

    /**
     * State 2 handler. The scene keeps running until stateTime passes 3000, then swaps the match
     * panel for chall with text 291 filled from elapsedTime and bonusScore, and moves to state 15.
     */
    private void updateMatchEnd(int dt) {
        this.track.updateDirection();
        for (int i = 0; i < 5; i++) {
            this.rivalCars[i].update(dt);
        }
        this.playerCar.update(dt);
        this.driverCamera.update(dt);
        if (this.stateTime > 3000) {
            this.stateTime = 0;
            setPanelVisible("match", false);
            Sprite panel = getPanel("chall");
            this.bonusScore = 500000 - this.elapsedTime;
            String[] args = {formatTime(this.elapsedTime), new StringBuffer().append("").append(this.bonusScore).toString()};
            panel.getChild("ta0").color = 12423528;
            panel.getChild("ta0").setText(formatStrings(291, args));
            panel.getChild("st4").visible = false;
            panel.getChild("st2").visible = true;
            setPanelVisible("chall", true);
            setState((byte) 15);
        }
        this.stateTime += dt;
    }

    /**
     * State 8 handler. Two keys wrap menuIndex across buttons 0..2. The first confirm switches to
     * the reveal view, and a confirm while st7 shows closes the panel and names the prize. A
     * confirm while that message is up leaves for game state 10. Rivals are not updated here.
     */
    public final void updateGambleInput(int dt) {
        this.track.updateDirection();
        this.playerCar.update(dt);
        this.driverCamera.update(dt);
        Sprite panel = getPanel("gamble");
        if (panel.getChild("st7").visible) {
            // The reveal animation advances one frame per 100 ms from frame 318. stateTime stops
            // at 500, which gives frames 318..323. The prize is then shown, and later presses give
            // the result message.
            panel.getChild("st7").setOffset(0, (this.stateTime / 100) + 318);
            this.stateTime += dt;
            if (this.stateTime > 500) {
                this.stateTime = 500;
                panel.getChild("st8").visible = true;
                panel.getChild("st9").visible = true;
            }
        }
        if (isKeyPressed(16400)) {
            this.menuIndex = (byte) (this.menuIndex - 1);
            if (this.menuIndex < 0) {
                this.menuIndex = (byte) 2;
            }
            selectButton("gamble", this.menuIndex);
        } else if (isKeyPressed(32832)) {
            this.menuIndex = (byte) (this.menuIndex + 1);
            if (this.menuIndex > 2) {
                this.menuIndex = (byte) 0;
            }
            selectButton("gamble", this.menuIndex);
        } else if (isKeyPressed(196640) && !getPanel("mb").visible) {
            if (panel.getChild("st7").visible) {
                setPanelVisible("gamble", false);
                // Coin prizes are at least 2000, so values above 1000 take the coin message with
                // ten times the prize. Other values index toolData for level text (column 2 plus
                // 17) and name text (column 1).
                if (this.selectedPrize > 1000) {
                    showMatchState(new StringBuffer().append("Доступ к ").append(this.selectedPrize * 10).append(" ").toString(), (byte) 0);
                } else {
                    short level = RaceGame.getInstance().toolData[this.selectedPrize][2];
                    showMatchState(new StringBuffer().append("Доступ к ").append(getString(level + 17)).append(" ").append(getString(RaceGame.getInstance().toolData[this.selectedPrize][1])).toString(), (byte) 0);
                }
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
        } else if (isKeyPressed(196640)) {
            hideMatchPanel();
            RaceGame.getInstance().setState((byte) 10);
        }
    }

    /**
     * Joins level, the selected car's price and bonusScore with a vertical bar. For example, level
     * 3, price 1200 and bonus 405000 give 3|1200|405000. The price is narrowed to a short first,
     * so only its low 16 bits appear.
     */
    public final String buildUploadKey() {
        byte level = RaceGame.getInstance().settings.level;
        byte carIndex = RaceGame.getInstance().settings.selectedCar;
        short price = (short) RaceGame.getInstance().settings.getCar(carIndex).price;
        return new StringBuffer().append(String.valueOf((int) level)).append("|").append(String.valueOf((int) price)).append("|").append(String.valueOf(this.bonusScore)).toString();
    }

    /**
     * State 13 handler. Back closes help and returns to the pause menu in state 9.
     */
    public final void updateHelp() {
        if (isKeyPressed(786432)) {
            setPanelVisible("help", false);
            setPanelVisible("pkpause", true);
            setState((byte) 9);
        }
    }

    /**
     * State 14 handler. Two keys lower or raise the volume and refresh st7 after each change.
     */
    public final void handleConfigInput() {
        if (isKeyPressed(16400)) {
            RaceGame.getInstance().decreaseVolume();
            // Volume text comes from Controls.volumeTextIds, so musicVolume must stay inside that
            // array. Back saves the settings and returns to the pause menu.
            getPanel("config").getChild("st7").setText(getString(Controls.volumeTextIds[RaceGame.getInstance().musicVolume]));
        } else if (isKeyPressed(32832)) {
            RaceGame.getInstance().increaseVolume();
            getPanel("config").getChild("st7").setText(getString(Controls.volumeTextIds[RaceGame.getInstance().musicVolume]));
        } else if (isKeyPressed(786432)) {
            RaceGame.getInstance().saveConfig();
            setPanelVisible("config", false);
            setPanelVisible("pkpause", true);
            setState((byte) 9);
        }
    }
}
