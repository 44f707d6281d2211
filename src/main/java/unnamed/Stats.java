/*
 * Tracks achievements defined by the rows of a table loaded at construction, pays coins when a
 * row's condition is met, and animates an "unlock" banner sprite that shows the award. Each row is
 * read by column: 0 goes to getString for the banner's st1 text, 1 selects the condition kind, 2
 * is its threshold or target, 3 times 100 is the coin reward, and 4 is the score value summed by
 * the score getters. updateAchievements takes the time elapsed since its last call. It checks
 * unachieved rows only while the banner is hidden, then sets the banner's width from a countdown
 * that starts at 5000. clearUnlockState drops the banner sprite, and the next update fetches and
 * configures it again.
 */
package unnamed;

/**
 * The single shared instance holds the per-row achieved flags, so they live as long as that
 * instance.
 */
public final class Stats extends GameUtil {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static Stats instance = null;
    /**
     * Holds the same array object as the loader's table2d at the moment of loading; rows are
     * indexed in step with achieved.
     */
    public short[][] conditions;
    /**
     * One flag per conditions row at the same index; only the value 1 counts as achieved in the
     * score and in the update loop.
     */
    public byte[] achieved;
    /**
     * Null after clearUnlockState until the next updateAchievements call fetches the sprite again.
     */
    private Sprite unlockState;
    /**
     * Set to 5000 when a row is awarded and reduced by elapsed on each update while the banner is
     * visible; its value selects the banner's width phase.
     */
    private int timer;

    /**
     * The first call runs the constructor, which loads the table and fetches the banner sprite.
     */
    public static final Stats getInstance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    private Stats() {
        DataLoader l;
        // Asks the loader for the "trophy" resource as a 2d table under the dataPaths[3] prefix;
        // the table is taken from table2d only when the load reports success.
        if ((l = DataLoader.getInstance()).loadResource(dataPaths[3] + "trophy", "2d")) {
            // The reference is captured before reset is called on the loader.
            conditions = l.table2d;
            l.reset();
        }
        // New byte arrays start at zero, so every row begins as not achieved.
        achieved = new byte[conditions.length];
        unlockState = ImageCache.getInstance().getSprite("unlock");
        unlockState.topmost = true;
        // updateAchievements repeats this same setup when the sprite has been cleared.
        unlockState.getChild("st0").getChild(0).getChild("st1").color = 0xffffff;
    }

    /**
     * Any banner in progress is discarded; System.gc only requests a collection of the dropped
     * sprite.
     */
    public static final void clearUnlockState() {
        getInstance().unlockState = null;
        System.gc();
    }

    /**
     * Adds column 4 of every row whether or not it is achieved; an empty table gives 0.
     */
    public final int getTotalScore() {
        int s = 0;
        for (int i = 0; i < conditions.length; i++) {
            s += conditions[i][4];
        }
        return s;
    }

    /**
     * Same sum as getTotalScore, restricted to rows whose flag is exactly 1.
     */
    public final int getUnlockedScore() {
        int s = 0;
        for (int i = 0; i < conditions.length; i++) {
            if (achieved[i] == 1) {
                s += conditions[i][4];
            }
        }
        return s;
    }

    /**
     * Returns true when at least one row was awarded during this call, and false on a new save or
     * when nothing changed.
     */
    public final boolean updateAchievements(int elapsed) {
        boolean changed = false;
        // On a new save nothing is checked, the banner is neither fetched nor animated, and the
        // timer is left unchanged.
        if (RaceGame.getInstance().settings.newSave) {
            return changed;
        }
        // Restores the sprite dropped by clearUnlockState, with the same topmost flag and st1
        // color the constructor sets.
        if (unlockState == null) {
            unlockState = ImageCache.getInstance().getSprite("unlock");
            unlockState.topmost = true;
            unlockState.getChild("st0").getChild(0).getChild("st1").color = 0xffffff;
        }
        // Once the banner is visible the loop stops, so while a banner is showing no further rows
        // are checked.
        for (int i = 0; i < achieved.length && !unlockState.visible; i++) {
            if (achieved[i] != 1) {
                // read before the reward text is redrawn, restored afterwards
                short d = unlockState.getChild("st0").getChild(0).getChild("st2").width;
                // Reused as a loop index in most cases, as the area index in case 6, and as the
                // running distance total in case 12.
                int f = 0;
                // Dispatches on column 1; a kind not listed here matches no case and is never
                // awarded.
                switch (conditions[i][1]) {
                    case 0:
                        RaceScene g;
                        if (RaceGame.getInstance().scene instanceof RaceScene) {
                            g = (RaceScene) RaceGame.getInstance().scene;
                            // Strictly greater: a car whose distance equals the threshold does not
                            // qualify.
                            if (g.playerCar.getDistance() > conditions[i][2]) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                // The label and the coin payout both use column 3 times 100; a
                                // value of 5 shows "500" and adds 500 coins.
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 1:
                        // Compares only the currently selected car's sid, in any scene.
                        if (RaceGame.getInstance().settings.getSelectedCar().sid == conditions[i][2]) {
                            achieved[i] = 1;
                            unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                            unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                            RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                            changed = true;
                        }
                        break;
                    case 2:
                        MenuScene menu;
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            menu = (MenuScene) RaceGame.getInstance().scene;
                            // Checked only in a menu scene whose gameState is 10; each owned car's
                            // level picks a toolData row, and column 4 of that row is compared.
                            if (menu.gameState == 10) {
                                SaveData s = RaceGame.getInstance().settings;
                                short[][] t = RaceGame.getInstance().toolData;
                                // The first matching car pays; the break stops a second payout for
                                // the same row when several cars match.
                                for (f = 0; f < s.carCount; f++) {
                                    // Any one of the three levels exceeding the threshold on any
                                    // one car is enough.
                                    if ((t[s.getCar(f).powerLevel][4] > conditions[i][2])
                                            || (t[s.getCar(f).handlingLevel][4] > conditions[i][2])
                                            || (t[s.getCar(f).gripLevel][4] > conditions[i][2])) {
                                        achieved[i] = 1;
                                        unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                        unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                        RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            menu = (MenuScene) RaceGame.getInstance().scene;
                            if (menu.gameState == 10) {
                                SaveData s = RaceGame.getInstance().settings;
                                short[][] t = RaceGame.getInstance().toolData;
                                for (f = 0; f < s.carCount; f++) {
                                    // Uses the car's appId as the toolData row, with the same
                                    // strict greater-than test as case 2.
                                    if (t[s.getCar(f).appId][4] > conditions[i][2]) {
                                        achieved[i] = 1;
                                        unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                        unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                        RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            menu = (MenuScene) RaceGame.getInstance().scene;
                            if (menu.gameState == 10) {
                                SaveData s = RaceGame.getInstance().settings;
                                short[][] t = RaceGame.getInstance().toolData;
                                for (f = 0; f < s.carCount; f++) {
                                    // Unlike case 2, all three values must equal the threshold
                                    // exactly on the same car.
                                    if ((t[s.getCar(f).powerLevel][4] == conditions[i][2])
                                            && (t[s.getCar(f).handlingLevel][4] == conditions[i][2])
                                            && (t[s.getCar(f).gripLevel][4] == conditions[i][2])) {
                                        achieved[i] = 1;
                                        unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                        unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                        RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 5:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            // Awards as soon as any unlock row has a nonzero column 1.
                            for (f = 0; f < RaceGame.getInstance().settings.unlocks.length; f++) {
                                if (RaceGame.getInstance().settings.unlocks[f][1] != 0) {
                                    achieved[i] = 1;
                                    unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                    unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                    RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                    changed = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case 6:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            boolean c = true;
                            // Column 2 selects which areaData entry to inspect.
                            f = conditions[i][2];
                            // The last entry of the area is skipped; an area holding a single
                            // entry has nothing to check, so c stays true and the row is awarded.
                            for (int j = 0; j < RaceGame.getInstance().areaData[f].length - 1; j++) {
                                short index = RaceGame.getInstance().areaData[f][j][0];
                                // Each checked entry's column 0 is an index into unlocks, and that
                                // unlock must have a nonzero column 1.
                                if (RaceGame.getInstance().settings.unlocks[index][1] == 0) {
                                    c = false;
                                    break;
                                }
                            }
                            if (c) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 7:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            int e = 0;
                            for (f = 0; f < RaceGame.getInstance().settings.unlocks.length; f++) {
                                // Columns 1 to 3 of each unlock row are added to e and the total
                                // is tested after each row; with a threshold of 5 and rows adding
                                // 2, 2 and 1, the award comes at the third row.
                                if ((e += RaceGame.getInstance().settings.unlocks[f][1] + RaceGame.getInstance().settings.unlocks[f][2] + RaceGame.getInstance().settings.unlocks[f][3]) >= conditions[i][2]) {
                                    achieved[i] = 1;
                                    changed = true;
                                    unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                    unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                    RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                    break;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            boolean c = true;
                            // The last four unlock rows are excluded; every other row must have a
                            // nonzero column 0.
                            for (f = 0; f < RaceGame.getInstance().settings.unlocks.length - 4; f++) {
                                if (RaceGame.getInstance().settings.unlocks[f][0] == 0) {
                                    c = false;
                                    break;
                                }
                            }
                            if (c) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 9:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            // Matches only when level equals 10 exactly.
                            if (RaceGame.getInstance().settings.level == 10) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 10:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            if (RaceGame.getInstance().settings.allAdvancedUnlocked()) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 11:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            menu = (MenuScene) RaceGame.getInstance().scene;
                            if (menu.gameState == 10) {
                                SaveData s = RaceGame.getInstance().settings;
                                for (f = 0; f < s.carCount; f++) {
                                    // Matches any owned car with this sid, unlike case 1, which
                                    // looks only at the selected car.
                                    if (s.getCar(f).sid == conditions[i][2]) {
                                        achieved[i] = 1;
                                        unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                        unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                        s.addCoins(conditions[i][3] * 100);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            SaveData s = RaceGame.getInstance().settings;
                            f = 0;
                            for (int j = 0; j < s.carCount; j++) {
                                // The threshold is scaled by 10000 and the distances accumulate
                                // across cars; a threshold of 3 needs a combined 30000, which
                                // could come from cars with 20000 and 10000.
                                if ((f += s.getCar(j).distance) >= (conditions[i][2] * 10000)) {
                                    achieved[i] = 1;
                                    unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                    unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                    s.addCoins(conditions[i][3] * 100);
                                    changed = true;
                                    break;
                                }
                            }
                        }
                        break;
                    case 47:
                        if (RaceGame.getInstance().scene instanceof RaceScene) {
                            // Requires the race scene to be in gameState 2 with the player's car
                            // not crashed at that moment.
                            if ((RaceGame.getInstance().scene.gameState == 2)
                                    && !((RaceScene) RaceGame.getInstance().scene).playerCar.crashed) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                    case 48:
                        if (RaceGame.getInstance().scene instanceof MenuScene) {
                            // Matches only when exactly 10 cars are owned.
                            if (RaceGame.getInstance().settings.carCount == 10) {
                                achieved[i] = 1;
                                unlockState.getChild("st0").getChild(0).getChild("st1").setText(getString(conditions[i][0]));
                                unlockState.getChild("st0").getChild(0).getChild("st2").setLabel(13, (conditions[i][3] * 100) + "", 6, 8);
                                RaceGame.getInstance().settings.addCoins(conditions[i][3] * 100);
                                changed = true;
                            }
                        }
                        break;
                }
                // changed stays true for the rest of the call once any row is awarded, so this
                // block can run for later rows too.
                if (changed) {
                    timer = 5000;
                    // Puts back the st2 width read before setLabel, so the relabelled reward text
                    // keeps its earlier width.
                    unlockState.getChild("st0").getChild(0).getChild("st2").setWidth(d);
                    ImageCache.getInstance().setActive("unlock", true);
                }
            }
        }
        // banner slides in, holds, then slides out as the timer runs down
        if (unlockState.visible) {
            // From 5000 down to 4000 the width falls from 320 to 248; at a timer of 4500 it is 320
            // - 72 * 500 / 1000 = 284.
            if (timer > 4000) {
                unlockState.getChild("st0").setWidth((short) (320 - 72 * (5000 - timer) / 1000));
            } else if (timer > 1000) {
                // Holds at 248 from 4000 down to 1000.
                unlockState.getChild("st0").setWidth((short) 248);
            } else if (timer > 0) {
                // Mirrors the opening phase, rising from 248 at 1000 back to 320 near 0; at 500 it
                // is 320 - 36 = 284.
                unlockState.getChild("st0").setWidth((short) (320 - 72 * (timer) / 1000));
            } else {
                // At zero or below the banner is deactivated; the timer still drops below zero on
                // this call.
                ImageCache.getInstance().setActive("unlock", false);
            }
            // The decrement comes after the width is chosen, so the first update after an award
            // uses the full 5000 and shows width 320.
            timer -= elapsed;
        }
        return changed;
    }
}
