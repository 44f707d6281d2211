package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu hub between races, drawn on the "menu" panel: the main page, single race, career cups
 * and their results, garage, shop, options and trophies. A race starts by filling the ten race
 * bytes that RaceGame state 11 hands to RaceScene; a race comes back through state 10 with the
 * page it was started from ({1,-1}, {6,-1}, {23,-1} or {12, mode, track, cup, place}).
 */
public final class MenuScene extends GameScene {

	// The ten race bytes, in the order RaceGame state 11 reads them: mode, track, cup, variant,
	// direction, AI tier, laps, rivals, start column and start row.
	public byte gameMode, trackIndex, cupIndex, variant, side, engineTier, lapCount, rivalCount, startX, startY;

	// gameState is the page shown; 10 is the garage, where Stats checks the fitted parts.
	private static final byte SINGLE = 1, CUPS = 2, OPTIONS = 4, TROPHIES = 5, MAIN = 6, GARAGE = 10,
			SMS = 11, RESULT = 12, ONLINE = 23, PURCHASES = 103, SHOP = 104;

	// The SMS purchases of the purchases page: task type and target, as GameScene.advanceSmsTask
	// grants them (coins, the car's paints, its tier-5 parts and the final tier).
	private static final byte[] TASKS = { 0, 2, 4, 5, 6 };
	private static final int[] TASK_TEXTS = { 133, 135, 136, 146, 147 };

	private static final int ROWS = 8;

	private String title;
	private String[] items;
	private String message;
	private int selection;
	private int top;

	private byte raceTrack;
	private byte raceLaps = 3;
	private byte cup;
	private byte place;
	// 0 the car list, 1 the chosen car, 2 the parts of partKind for it
	private byte garageLevel;
	private byte garageCar;
	private byte partKind;
	private short[] found;

	/**
	 * data is null on first entry. A RESULT array carries the cup at index 3 and the place at
	 * index 4. Any page value other than RESULT, SINGLE or ONLINE opens the main page.
	 */
	public boolean init(byte[] data) {
		if (data == null) {
			open(MAIN);
		} else if (data[0] == RESULT) {
			cup = data[3];
			place = data[4];
			open(RESULT);
		} else if (data[0] == SINGLE || data[0] == ONLINE) {
			open(data[0]);
		} else {
			open(MAIN);
		}
		return true;
	}

	public void collectGarbage() {
		setPanelVisible("menu", false);
		ImageCache.getInstance().clear();
		ImageCache.getInstance().releaseImages();
		Stats.clearUnlockState();
		super.collectGarbage();
	}

	public void paintScreen(Graphics g) {
		paintUi(g);
	}

	public void update(int dt) {
		commit();
		Stats.getInstance().updateAchievements(dt);
		if (gameState == SMS) {
			// The SMS steps run until updateSms returns to the purchases page.
			updateSms(dt);
			if (gameState != SMS) fill();
		} else if (gameState == ONLINE && !answered) {
			// Waiting for the player list; back gives up.
			if (isKeyPressed(786432)) {
				setPanelVisible("load", false);
				open(MAIN);
			}
		} else if (getPanel("mb").visible) {
			// A message box takes the next confirm or back key.
			if (isKeyPressed(196640) || isKeyPressed(786432)) hideMatchPanel();
		} else if (isKeyPressed(4100)) {
			move(-1);
		} else if (isKeyPressed(8448)) {
			move(1);
		} else if (isKeyPressed(16400)) {
			change(-1);
		} else if (isKeyPressed(32832)) {
			change(1);
		} else if (gameState == GARAGE && garageLevel == 2 && isKeyPressed(131072)) {
			sellPart();
		} else if (isKeyPressed(196640)) {
			choose();
		} else if (isKeyPressed(786432)) {
			back();
		}
		ImageCache.getInstance().updateAll(dt);
	}

	private void open(byte page) {
		setState(page);
		selection = 0;
		top = 0;
		garageLevel = 0;
		fill();
		// The list is filled empty first. onPlayersLoaded fills it again once the players arrive.
		if (page == ONLINE) loadPlayers(0, true, getString(261));
	}

	public void onPlayersLoaded() {
		// The answer can arrive after the player has left this page, and the new page must not be
		// rebuilt as the player list.
		if (gameState == ONLINE) fill();
	}

	private void move(int step) {
		if (items.length == 0) return;
		// Wraps at both ends. With 11 rows, moving up from 0 gives (0 - 1 + 11) % 11 = 10.
		selection = (selection + step + items.length) % items.length;
		if (selection < top) top = selection;
		// Keeps the selection inside the visible window. With 8 rows, selecting row 9 sets top to
		// 2, so rows 2 to 9 are shown.
		if (selection >= top + ROWS) top = selection - ROWS + 1;
		show();
	}

	private SaveData save() {
		return RaceGame.getInstance().settings;
	}

	/**
	 * Builds the title and rows of the current page.
	 */
	private void fill() {
		RaceGame game = RaceGame.getInstance();
		SaveData save = save();
		message = null;
		switch (gameState) {
		case MAIN:
			title = getString(267);
			items = new String[] { getString(268), getString(269), getString(271), getString(272),
					getString(270), getString(273), getString(254), getString(128), getString(252),
					getString(100), getString(274) };
			break;
		case SINGLE:
			title = getString(269);
			items = new String[] { formatString(127, getString(game.trackData[raceTrack][0][0])),
					formatInt(101, raceLaps), getString(102) };
			break;
		case CUPS:
			title = getString(268);
			items = new String[game.cupData.length];
			for (int i = 0; i < items.length; i++) {
				items[i] = cupName(i);
				if (!isOpen(i)) items[i] += " - " + getString(103);
			}
			break;
		case RESULT:
			title = cupName(cup);
			// The total number of stages, then the current stage counted from 1, because cupStage
			// counts from 0.
			int[] stages = { game.cupData[cup].length, save.cupStage + 1 };
			message = formatInts(104, stages) + "  " + formatInt(105, place);
			// A place below third is not passed: the stage is raced again.
			items = place > 3 ? new String[] { getString(250), getString(265) }
					: save.cupStage + 1 < game.cupData[cup].length
					? new String[] { getString(125), getString(265) }
					: new String[] { getString(126) };
			break;
		case GARAGE:
			title = getString(271);
			if (garageLevel == 0) {
				items = new String[save.carCount];
				for (int i = 0; i < items.length; i++)
					items[i] = (i == save.selectedCar ? "* " : "") + save.getCar(i).getName();
			} else if (garageLevel == 1) {
				title = save.getCar(garageCar).getName();
				items = new String[] { getString(107), getString(129), getString(130), getString(131),
						getString(132), getString(108) };
			} else {
				title = getString(129 + partKind);
				found = save.findParts(partKind, garageCar);
				// Parts of kinds 1 to 3 come after entry 0, the part fitted now.
				int first = partKind == 0 ? 0 : 1;
				// found can be null when nothing matches. For kinds 1 to 3 the fitted entry is not
				// counted.
				int count = found == null ? 0 : found.length - first;
				items = new String[count];
				for (int i = 0; i < count; i++)
					items[i] = getString(game.toolData[save.parts[found[first + i]]][1]) + " "
							+ game.toolData[save.parts[found[first + i]]][5] * 100;
				message = getString(count == 0 ? 124 : 134);
			}
			break;
		case SHOP:
			// All cars, then the parts on sale for the selected car.
			title = getString(272);
			short[] sale = game.shopData[save.getSelectedCar().sid];
			items = new String[game.carData.length + sale.length];
			for (int i = 0; i < items.length; i++)
				items[i] = i < game.carData.length
						? getString(game.carData[i][1]) + " " + game.carData[i][12] * 1000
						: getString(game.toolData[sale[i - game.carData.length]][1]) + " "
								+ game.toolData[sale[i - game.carData.length]][5] * 100;
			break;
		case OPTIONS:
			title = getString(252);
			items = new String[] { formatString(111, getString(game.soundOn == 1 ? 118 : 119)),
					formatString(112, getString(Controls.volumeTextIds[game.musicVolume])),
					formatString(113, getString(114 + game.difficulty)),
					formatString(117, getString(game.hintsOn == 1 ? 118 : 119)),
					formatInt(120, game.controlMode + 1) };
			break;
		case ONLINE:
			title = getString(273);
			items = new String[playersInfo == null ? 0 : playersInfo.length];
			for (int i = 0; i < items.length; i++)
				items[i] = playersInfo[i].uid + " " + playersInfo[i].score;
			break;
		case PURCHASES:
			title = getString(128);
			items = new String[TASKS.length];
			for (int i = 0; i < items.length; i++)
				items[i] = getString(TASK_TEXTS[i]);
			break;
		case TROPHIES:
			title = getString(100);
			int[] scores = { Stats.getInstance().getTotalScore(), Stats.getInstance().getUnlockedScore() };
			items = new String[] { formatInts(121, scores) };
			break;
		}
		// A shorter list, after a sale or a page change, could leave the selection past its end.
		if (selection >= items.length) selection = 0;
		show();
	}

	// A cup opens once the one before it is won; a master cup also needs the final tier bought.
	private boolean isOpen(int index) {
		// Cups 15 and above are master cups, and cupName gives them all one shared name.
		return save().isUnlocked(index - 1) && (index < 15 || save().isFinalTier());
	}

	private String cupName(int index) {
		return index < 15 ? getString(66 + index) : getString(244);
	}

	private void show() {
		Sprite panel = getPanel("menu");
		panel.getChild("st1").setText(title);
		panel.getChild("ta0").color = 0xffffff;
		panel.getChild("ta0").setText(message != null ? message : formatInt(106, save().coins));
		for (int i = 0; i < ROWS; i++) {
			UiLabel row = panel.getChild("bt" + i);
			// Rows past the end of the list are hidden.
			row.visible = top + i < items.length;
			if (row.visible) row.setText(items[top + i]);
		}
		// The button index is counted from the top of the window, not from the start of the list.
		selectButton("menu", selection - top);
		setPanelVisible("menu", true);
	}

	/**
	 * Left and right change the value of the selected row where it has one.
	 */
	private void change(int step) {
		RaceGame game = RaceGame.getInstance();
		if (gameState == SINGLE && selection == 0) {
			// Wraps through every track in both directions.
			raceTrack = (byte) ((raceTrack + step + game.trackData.length) % game.trackData.length);
		} else if (gameState == SINGLE && selection == 1) {
			// Clamps the lap count to the range 1 to 9.
			raceLaps = (byte) (raceLaps + step < 1 ? 1 : raceLaps + step > 9 ? 9 : raceLaps + step);
		} else if (gameState == OPTIONS) {
			if (selection == 0) game.toggleSound();
			else if (selection == 1 && step < 0) game.decreaseVolume();
			else if (selection == 1) game.increaseVolume();
			else if (selection == 2 && step < 0) game.prevDifficulty();
			else if (selection == 2) game.nextDifficulty();
			else if (selection == 3) game.toggleHints();
			else game.toggleControls();
		} else {
			return;
		}
		fill();
	}

	private void choose() {
		RaceGame game = RaceGame.getInstance();
		SaveData save = save();
		switch (gameState) {
		case MAIN:
			switch (selection) {
			case 0: open(CUPS); break;
			case 1: open(SINGLE); break;
			case 2: open(GARAGE); break;
			case 3: open(SHOP); break;
			case 4: game.setState((byte) 13); break;
			case 5: open(ONLINE); break;
			case 6: pribeNex.enterPage(10); break;
			case 7: open(PURCHASES); break;
			case 8: open(OPTIONS); break;
			case 9: open(TROPHIES); break;
			default: game.quitGame(); break;
			}
			break;
		case SINGLE:
			// Mode 2 with cup, variant and direction 0, the player's difficulty as the AI tier,
			// and five rivals.
			if (selection == 2) startRace(2, raceTrack, 0, 0, 0, game.difficulty, raceLaps, 5);
			else change(1);
			break;
		case CUPS:
			// A locked cup only shows the locked message and changes no cup state.
			if (!isOpen(selection)) {
				showMatchState(getString(103), (byte) 0);
				return;
			}
			cup = (byte) selection;
			save.cupStage = 0;
			save.finishPlace = 0;
			// A new cup starts at stage 0, with its cash taken from column 6 of its first stage
			// row.
			save.cupPrize = game.cupData[cup][0][6];
			startStage();
			break;
		case RESULT:
			// Confirm races again after a place below third, or moves on while a later stage
			// remains. Any other choice returns to the cup list.
			if (selection == 0 && (place > 3 || save.cupStage + 1 < game.cupData[cup].length)) {
				// cupStage advances only for places 1 to 3.
				if (place <= 3) save.cupStage++;
				startStage();
			} else {
				open(CUPS);
			}
			break;
		case GARAGE:
			chooseInGarage(save);
			break;
		case SHOP:
			int cars = game.carData.length;
			short part = selection < cars ? -1 : game.shopData[save.getSelectedCar().sid][selection - cars];
			// A part value of -1 marks a car row, and the selection itself is its index into
			// carData.
			int price = part == -1 ? game.carData[selection][12] * 1000 : game.toolData[part][5] * 100;
			if (save.coins < price) {
				showMatchState(getString(109), (byte) 0);
				return;
			}
			// Coins are taken and saved only when the add succeeds. The page is rebuilt either
			// way.
			if (part == -1 ? save.addCar((byte) selection) : save.addPart(part)) {
				save.addCoins(-price);
				save.save();
				showMatchState(getString(137), (byte) 0);
			}
			fill();
			break;
		case OPTIONS:
			change(1);
			break;
		case ONLINE:
			if (items.length == 0) return;
			playerIndex = selection;
			game.setState((byte) 14);
			break;
		case PURCHASES:
			buy(TASKS[selection], getString(TASK_TEXTS[selection]));
			break;
		}
	}

	/**
	 * Opens the sms panel's steps for one purchase, as the race does for its nitro.
	 */
	private void buy(byte task, String text) {
		// Kept so the SMS steps can return to this page when updateSms finishes.
		returnState = gameState;
		taskType = task;
		stageFlag = 0;
		requiredCount = 1;
		progressCount = 1;
		smsStep = 0;
		targetId = (short) (task == 2 ? 3 : 17 + save().getSelectedCar().sid);
		int[] counts = { progressCount, requiredCount };
		getPanel("help").getChild("ta0").setText(formatString(148, text) + formatInts(240, counts));
		setPanelVisible("help", true);
		setState(SMS);
	}

	private void chooseInGarage(SaveData save) {
		// Read before garageCar changes. At level 0 it is not used.
		Car car = save.getCar(garageCar);
		if (garageLevel == 0) {
			garageCar = (byte) selection;
			garageLevel = 1;
			selection = 0;
		} else if (garageLevel == 1 && selection == 0) {
			save.selectedCar = garageCar;
			save.save();
			showMatchState(getString(122), (byte) 0);
		} else if (garageLevel == 1 && selection == 5) {
			if (garageCar == save.selectedCar) {
				showMatchState(getString(123), (byte) 0);
				return;
			}
			int price = car.price;
			// Lowered first so that selectedCar still names the same car if the cars after the
			// removed one move down by one.
			if (garageCar < save.selectedCar) save.selectedCar--;
			save.removeCar(garageCar);
			save.addCoins(price);
			save.save();
			garageLevel = 0;
			selection = 0;
			showMatchState(formatInt(110, price), (byte) 0);
		} else if (garageLevel == 1) {
			// Rows 1 to 4 open part kinds 0 to 3.
			partKind = (byte) (selection - 1);
			garageLevel = 2;
			selection = 0;
		} else if (items.length > 0) {
			// The chosen part takes its slot; the part it replaces goes back to the inventory.
			int index = found[(partKind == 0 ? 0 : 1) + selection];
			short part = save.parts[index];
			short old = partKind == 0 ? car.appId : partKind == 1 ? car.powerLevel
					: partKind == 2 ? car.handlingLevel : car.gripLevel;
			if (partKind == 0) car.appId = part;
			else if (partKind == 1) car.powerLevel = part;
			else if (partKind == 2) car.handlingLevel = part;
			else car.gripLevel = part;
			// removePart runs before addPart, while index still points at the chosen part.
			save.removePart(index);
			save.addPart(old);
			car.updateStats();
			save.save();
		}
		fill();
	}

	private void sellPart() {
		if (items.length == 0) return;
		SaveData save = save();
		int index = found[(partKind == 0 ? 0 : 1) + selection];
		int price = RaceGame.getInstance().toolData[save.parts[index]][5] * 100;
		save.removePart(index);
		save.addCoins(price);
		save.save();
		showMatchState(formatInt(110, price), (byte) 0);
		fill();
	}

	private void back() {
		if (gameState == GARAGE && garageLevel > 0) {
			garageLevel--;
			selection = 0;
			fill();
		} else if (gameState == OPTIONS) {
			// Options are saved only when the page is left with back.
			RaceGame.getInstance().saveConfig();
			open(MAIN);
		} else if (gameState == RESULT) {
			open(CUPS);
		} else if (gameState == MAIN) {
			RaceGame.getInstance().quitGame();
		} else {
			open(MAIN);
		}
	}

	/**
	 * A cup stage row holds track, variant, direction, AI tier, laps and rivals; row 0 also holds
	 * the cup's cash.
	 */
	private void startStage() {
		short[] stage = RaceGame.getInstance().cupData[cup][save().cupStage];
		startRace(1, stage[0], cup, stage[1], stage[2], stage[3], stage[4], stage[5]);
	}

	private void startRace(int mode, int track, int cupIndex, int layout, int side, int tier, int lapCount,
			int rivals) {
		short[] start = RaceGame.getInstance().trackData[track][layout];
		this.gameMode = (byte) mode;
		this.trackIndex = (byte) track;
		this.cupIndex = (byte) cupIndex;
		this.variant = (byte) layout;
		this.side = (byte) side;
		this.engineTier = (byte) tier;
		this.lapCount = (byte) lapCount;
		this.rivalCount = (byte) rivals;
		// The start column and row come from columns 2 and 3 of the track variant's row.
		this.startX = (byte) start[2];
		this.startY = (byte) start[3];
		// State 11 reads all ten bytes, so it is entered only after every one is set.
		RaceGame.getInstance().setState((byte) 11);
	}
}
