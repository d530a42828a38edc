/*
 * Builds each menu page into one StageScreen and turns the player's choices into page changes,
 * settings, saves or a hand-over to another screen. loadSplash runs the set-up in numbered steps:
 * step 10 loads the sprites that the layout measures, and step 80 creates the StageScreen with
 * this screen as its listener and builds the first page. The StageScreen reports a chosen row
 * through onAction. onAction acts on the current page, or for pages made of items on the item's
 * id, which is also its text number. pushState saves the page and selection in history before
 * building another page, popState rebuilds the saved page, and replaceState rebuilds without
 * saving. update checks for the cheat sequence on page 8, lets the StageScreen and the back key
 * work once the fader is idle, and leaves for screen 2 when a closing fade ends on page 9 or 15.
 */
package veldator.BlockRunner2D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.veldator.j2me.graphics.SpriteSet;
import z.veldator.j2me.util.ResourceLoader;

// builds the game's menus and keeps a history so the back key can return to earlier ones
final class MenuScreen extends GameScreen {

	/**
	 * A saved page: pushState records one per step forward, buildMenu adds one for page 0 when
	 * page 8 is built with an empty history, and popState rebuilds from the newest.
	 */
	static final class HistoryEntry {

		/**
		 * Page number handed back to buildMenu.
		 */
		int mode;

		/**
		 * Row that was selected when the page was left.
		 */
		int selected;

	}

	/**
	 * One row per group of ten patterns: the first entry is a pattern at 50 or above, the other
	 * five are the group's patterns in order of five; onAction case 15 picks a random cell of the
	 * chosen row.
	 */
	public static final int[][] levelCells = {
			{50, 0, 1, 2, 3, 4},
			{51, 5, 6, 7, 8, 9},
			{52, 10, 11, 12, 13, 14},
			{53, 15, 16, 17, 18, 19},
			{54, 20, 21, 22, 23, 24},
			{55, 25, 26, 27, 28, 29},
			{56, 30, 31, 32, 33, 34},
			{57, 35, 36, 37, 38, 39},
			{58, 40, 41, 42, 43, 44},
			{59, 45, 46, 47, 48, 49}
	};

	/**
	 * Current page number; buildMenu uses it to fill the page and onAction uses it to dispatch a
	 * choice.
	 */
	private int mode;

	/**
	 * Null until loadSplash step 80; paint, update, onAction and every build dereference it.
	 */
	private StageScreen menu;

	/**
	 * Stack of HistoryEntry with the newest last; a non-empty stack also makes paint draw the back
	 * label (text 34).
	 */
	private Vector history = new Vector();

	/**
	 * Created at loadSplash step 60; item 5 asks it whether unlock 0 is granted.
	 */
	private PaymentManager payment;

	// keypad up, up, down, down, left, right, left, right unlocks every level
	char[] cheatCode = {'2', '2', '8', '8', '4', '6', '4', '6'};

	/**
	 * Number of cheat keys matched in a row so far, from 0 to 7.
	 */
	private int cheatIndex;

	/**
	 * Leaves mode at 0, so step 80 builds page 0 unless no language has been chosen yet.
	 */
	MenuScreen(GameCanvas canvas) {
		super(canvas);
	}

	/**
	 * The given page is built at loadSplash step 80.
	 */
	MenuScreen(GameCanvas canvas, int mode) {
		super(canvas);
		cheatIndex = 0;
		this.mode = mode;
	}

	/**
	 * Runs one loading step per action value, and unlisted values do nothing. buildMenu at step 80
	 * reads canvas.menuSprites frame heights, so step 10 must have run before it.
	 */
	final void loadSplash(Graphics g, int action) {

		switch (action) {
			case 5: {
				System.gc();
				break;
			}
			case 10: {
				canvas.menuSprites = SpriteSet.loadAt(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0);
				break;
			}
			case 20: {
				break;
			}
			case 40: {
				break;
			}
			case 50: {
				break;
			}
			case 60: {
				payment = new PaymentManager("BRPAY", canvas, 1);
				break;
			}
			case 70: {
				break;
			}
			case 80: {

				// The menu listener is this screen, so list selections come back through onAction.
				menu = new StageScreen(Mid.canvas, canvas.font, canvas.font, canvas.font, GameCanvas.splash);
				this.menu.listener = this;
				// no language chosen yet: load the default one but keep the choice pending

				if ((canvas.gameState != null) && (canvas.gameState.languageIndex == -1)) {
					Mid.detectOperator();
					int savedLanguage = canvas.gameState.languageIndex;
					canvas.gameState.languageIndex = 0;

					canvas.loadLanguage();
					canvas.gameState.languageIndex = savedLanguage;
					// Page 3 is the language list, so buildMenu below opens it on first start.
					this.mode = 3;
				}
				// Resuming from pause pushes page 13 and then page 15, so the back key leads from
				// the challenges to the play menu and then to the starting page. No page is built
				// first, so the first entry saves the starting mode with the selection of an empty
				// menu.
				if (GameCanvas.paused) {
					pushState(13);
					pushState(15);
					GameCanvas.paused = false;
					break;
				}
				buildMenu(this.mode);
				break;
			}
			case 90: {
				canvas.fader.start(0, 1, 1000);
				break;
			}
		}
	}

	/**
	 * Clears the screen, draws the page and then the two bottom labels. menu.mode here is the
	 * StageScreen display style set in buildMenu, not this.mode. In style 15 the left label (text
	 * 32) appears only while canvas.dialog is set, and in style 17 it never appears.
	 */
	final void paint(Graphics g) {

		MathUtil.clearScreen(g);

		menu.paintState(g, this);

		if (menu.mode == 15) {
			menu.drawMessages(g, canvas.dialog == null ? null : GameCanvas.getText(32), history.size() > 0 ? GameCanvas.getText(34) : null);
		} else if (menu.mode == 17) {
			menu.drawMessages(g, null, history.size() > 0 ? GameCanvas.getText(34) : null);
		} else {
			menu.drawMessages(g, GameCanvas.getText(32), history.size() > 0 ? GameCanvas.getText(34) : null);
		}

	}

	final void update(long delta) {

		// cheat mode
		if (mode == 8) {
			// matchesCheat runs first in the condition, so key presses are counted every frame on
			// page 8 whatever the flag says.
			if (matchesCheat() && Mid.sflagThree) {
				GameCanvas.cheatMode = true;

				// Each world's unlocked level is set to the first level of the next world. For
				// example, levelStart {0, 15, 30, ...} gives world 0 the value 15, so levelStart
				// needs worldCount + 1 entries.
				for (int i = 0; i < GameCanvas.worldCount; i++) {
					canvas.gameState.unlockedLevels[i] = canvas.levelStart[i + 1];
				}

				// Every level before the last world's first level gets flag value 7, and the
				// levels of the last world are reset to 0.
				for (int i = 0; i < canvas.levelStart[GameCanvas.worldCount - 1]; i++) {
					canvas.gameState.collectedFlags[i] = 7;
				}

				for (int i = canvas.levelStart[GameCanvas.worldCount - 1]; i < canvas.levelStart[GameCanvas.worldCount]; i++) {
					canvas.gameState.collectedFlags[i] = 0;
				}
			}
		}

		if (canvas.fader.isFinished()) {
			this.menu.update(delta, canvas.timers);

			// Key code 1 works as back; with an empty history popState does nothing.
			if (GameCanvas.tickKey == 1) {
				popState();
			}
		}

		// once the closing transition has finished, start the chosen level
		if ((canvas.fader.getState() == 1) && (canvas.fader.isFinished())) {
			// Only the level list (9) and the challenges (15) start a closing fade (direction 1)
			// in onAction; once it ends, screen 2 is queued and this one deactivates.
			if ((mode == 9) || (mode == 15)) {
				this.active = false;
				canvas.setPendingScreen(2);
			}
		}
	}

	final boolean isActive() {
		return this.active;
	}

	/**
	 * index is the chosen row and id is the number given to menu.addItem. Pages built from labels
	 * are handled by mode, and pages built from items fall to the default branch, which dispatches
	 * on id.
	 */
	final void onAction(int index, int id) {

		GameCanvas.playTrack(4);

		switch (this.mode) {
			// language selection
			case 3: {
				String[] names = {"langEN.dat", "langFR.dat", "langDE.dat", "langIT.dat", "langES.dat"};

				Object o = null;

				// Loads the texts of the chosen language by setting the index briefly, then
				// restores the old value so the test below can still tell whether this is the
				// first choice.
				int savedLanguage = canvas.gameState.languageIndex;
				canvas.gameState.languageIndex = index;
				canvas.loadLanguage();

				canvas.gameState.languageIndex = savedLanguage;

				// The value -1 means first start, so page 0 is built. Otherwise the list was
				// reached from the options page: the options entry is dropped and options is
				// rebuilt in place, so it shows the new texts and back returns to page 0, not to
				// this list.
				if (canvas.gameState.languageIndex == -1) {
					buildMenu(0);
				} else {
					this.history.removeElementAt(this.history.size() - 1);
					replaceState(2);
				}

				// The choice is stored and saved only after the branch above has read the old
				// value.
				canvas.gameState.languageIndex = index;

				canvas.saveGame();

				break;
			}
			// menu jump
			case 5: {
				// Text-only pages have no real choice, so any action goes back.
				popState();
				break;
			}
			// menu jump
			case 6: {
				popState();
				break;
			}
			// menu jump
			case 7: {
				popState();
				break;
			}
			case 8: {
				// A world opens only if the collected count reaches its requirement; otherwise the
				// press does nothing.
				if (canvas.countCollected() >= canvas.levelRequired[index]) {
					canvas.currentWorld = index;
					pushState(9);
				}
				break;
			}
			case 9: {
				// patternBase, set when page 9 was built, is the world's first level. For example,
				// base 15 and row 2 give level 17.
				canvas.level = this.menu.patternBase + index;

				// Direction 1 is the closing fade; update starts the level when it ends.
				canvas.fader.start(1, 1, 1000);
				break;
			}
			case 10: {
				popState();
				break;
			}
			case 11: {
				// Page 11 is reached through item 12 on page 1. Any action there resets and saves
				// the progress, then shows the world list in place of the page.
				canvas.initState();
				canvas.saveGame();
				replaceState(8);
				break;
			}
			case 12: {
				// Page 12 (item 11 on page 0): any action leaves the menus for screen 0.
				this.active = false;
				canvas.setPendingScreen(0);
				break;
			}
			case 15: {
				// The row picks the challenge, and a random column of levelCells picks the level
				// within it.
				canvas.level = levelCells[index][MathUtil.randomRange(0, levelCells[index].length - 1)];
				canvas.fader.start(1, 1, 1000);
				canvas.challenge = index;
				// For example, level 52 gives world 3 and level 7 gives world 0.
				canvas.currentWorld = canvas.level / 15;
				break;
			}
			default: {

				switch (id) {
					// Id -2 rebuilds page 14 in place without saving the current page.
					case -2: {
						replaceState(14);
						break;
					}
					case 5: {
						// unlocked: open the play menu, otherwise ask for payment
						if (this.payment.isUnlocked(0)) {
							pushState(13);
						} else {
							this.payment.requestUnlock(0);
						}

						break;
					}
					case 6: {
						pushState(2);
						break;
					}
					case 7: {
						pushState(17);
						break;
					}
					case 8: {
						// Page 16 is pushed before LevelScreen.run and popped afterward on every
						// outcome, including an exception.
						pushState(16);

						if (Mid.pageEnabled) {
							try {
								// When the result is 1, a score request follows the pop.
								int result = LevelScreen.run(1, 1, GameCanvas.texts[130].toCharArray(), GameCanvas.texts[8].toCharArray(), StageScreen.messageFont, StageScreen.labelFont, canvas, 3);

								if (result == 1) {
									popState();
									GameCanvas.sendScoreRequest();
									break;
								}

								popState();
								break;
							} catch (Exception e) {
								popState();
								break;
							}
						}

						// When pageEnabled is false, the result of this run is ignored.
						LevelScreen.run(0, 1, GameCanvas.texts[130].toCharArray(), GameCanvas.texts[10].toCharArray(), StageScreen.messageFont, StageScreen.labelFont, canvas, 4);
						popState();
						break;
					}
					case 9: {
						pushState(4);
						break;
					}
					case 10: {
						pushState(10);
						break;
					}
					case 11: {
						pushState(12);
						break;
					}
					case 12: {
						pushState(11);
						break;
					}
					case 13: {
						pushState(8);
						break;
					}
					case 15: {
						// The row is replaced in place with the opposite item, so music off shows
						// 16 and music on shows 15 at the same position.
						GameCanvas.musicEnabled = false;
						GameCanvas.cancelMusic();
						this.menu.setItem(index, GameCanvas.getText(16), 16);
						break;
					}
					case 16: {
						GameCanvas.musicEnabled = true;
						GameCanvas.requestTrack(4, 1);
						this.menu.setItem(index, GameCanvas.getText(15), 15);
						break;
					}
					case 18: {
						pushState(3);
						break;
					}
					case 19: {
						pushState(5);
						break;
					}
					case 20: {
						pushState(7);
						break;
					}
					case 21: {
						pushState(6);
						break;
					}
					case 93: {
						GameCanvas.playMode = 0;
						// with saved progress ask first, otherwise start fresh
						if ((canvas.gameState == null) || (canvas.gameState.savedProgress == 0)) {
							canvas.initState();
							canvas.loadGame();
							canvas.saveGame();
							pushState(8);
						} else {
							pushState(1);
						}
						break;
					}
					case 94: {
						pushState(14);
						break;
					}
					case 95: {
						GameCanvas.playMode = 1;
						// Random play modes clear their running total, draw a random level from 0
						// to 59, and switch to screen 2 at once without a fade.
						canvas.gameState.mode1Total = 0;
						canvas.level = MathUtil.randomRange(0, 59);
						this.active = false;
						canvas.setPendingScreen(2);
						break;
					}
					case 96: {
						GameCanvas.playMode = 2;
						canvas.gameState.mode2Total = 0;
						canvas.level = MathUtil.randomRange(0, 59);
						this.active = false;
						canvas.setPendingScreen(2);
						break;
					}
					case 109: {
						// The page is built before playMode is set to 3.
						pushState(15);
						GameCanvas.playMode = 3;
						break;
					}
					case 113: {
						// The setting is saved at once and the row is swapped, as with music.
						canvas.gameState.vibration = false;
						canvas.saveGame();
						this.menu.setItem(index, GameCanvas.getText(114), 114);
						break;
					}
					case 114: {
						canvas.gameState.vibration = true;
						canvas.saveGame();
						this.menu.setItem(index, GameCanvas.getText(113), 113);
						break;
					}
				}
			}
		}
	}

	/**
	 * Drops the menu, payment and sprite references before a collection. loadSplash step 10 must
	 * run again before buildMenu can measure sprites.
	 */
	final void release() {
		this.menu = null;
		this.payment = null;

		canvas.menuSprites = null;

		System.gc();
	}

	final void onSelectionChanged() {
		GameCanvas.playTrack(5);
	}

	/**
	 * Clears the rows, sets a default window and row spacing, then fills the page chosen by mode.
	 * Display styles 1 (text) and 14 (challenges) get a second window and resetPositions; every
	 * other style is laid out with layoutPositions.
	 */
	private void buildMenu(int mode) {

		menu.clearItems();

		this.mode = mode;

		menu.rowSpacing = 20;

		int[] window = new int[4];

		// The window holds x, y, width and height. y starts below frame 21. The height takes what
		// is left of 320; for example, frame 21 at 10 px and group 69 at 40 px give y 144 and
		// height 320 − 144 − 20 − 10 − 3 = 143.
		window[0] = MathUtil.scaleX(205) - 60;
		window[2] = 240 - MathUtil.scaleX(102);
		window[1] = 130 + canvas.menuSprites.getFrameHeight(21) + 4;
		window[3] = 320 - window[1] - (canvas.menuSprites.getGroupHeight(69) >> 1) - canvas.menuSprites.getFrameHeight(21) - 3;
		menu.setBounds(window[0], window[1], window[2], window[3]);
		// Default row limit; the level list raises it to 17.
		menu.itemLimit = 3;
		menu.mode = 0;
		menu.arrows.setBounds(window[0], window[1], window[2], window[3]);

		switch (this.mode) {
			case 0: {
				menu.message = GameCanvas.getText(135);
				addItem(5);
				addItem(6);
				// Item 8 appears only when sflagOne is set.
				if (Mid.sflagOne) {
					addItem(8);
				}
				addItem(9);
				addItem(10);
				addItem(11);
				break;
			}
			case 1: {
				menu.message = GameCanvas.getText(5);
				addItem(13);
				addItem(12);
				break;
			}
			case 2: {
				menu.message = GameCanvas.getText(6);
				// The row shows the opposite of the current setting, so choosing it toggles that
				// setting.
				addItem(GameCanvas.musicEnabled ? 15 : 16);
				addItem(canvas.gameState.vibration ? 113 : 114);
				addItem(18);
				break;
			}
			case 3: {

				// onAction uses the row number as the language index, so these labels must stay in
				// langNames order.
				menu.mode = 6;
				menu.message = "";
				menu.addLabel(canvas.langNames[0]);
				menu.addLabel(canvas.langNames[1]);
				menu.addLabel(canvas.langNames[2]);
				menu.addLabel(canvas.langNames[3]);
				menu.addLabel(canvas.langNames[4]);

				break;
			}
			case 4: {
				menu.message = GameCanvas.getText(9);
				addItem(19);
				addItem(20);
				addItem(21);
				break;
			}
			case 5: {
				menu.message = GameCanvas.getText(19);
				// In these texts '^' marks a line break.
				menu.setMessage(MathUtil.replaceAll(GameCanvas.getText(70), "^", "\n"));
				menu.mode = 1;
				break;
			}
			case 6: {
				menu.message = GameCanvas.getText(21);
				menu.setMessage(buildHelpText());
				menu.mode = 1;
				break;
			}
			case 7: {
				menu.message = GameCanvas.getText(20);
				menu.setMessage(MathUtil.replaceAll(GameCanvas.getText(69), "^", "\n"));
				menu.mode = 1;
				break;
			}
			case 8: {

				// Page 8 can be the first page built, for example from the constructor; the added
				// entry for page 0 gives back a target.
				if (history.size() == 0) {
					HistoryEntry e = new HistoryEntry();
					e.selected = menu.selected;
					e.mode = 0;
					history.addElement(e);
				}

				menu.mode = 5;
				menu.message = GameCanvas.getText(2);

				// Always four world labels.
				for (int i = 0; i < 4; i++) {
					String text = "" + GameCanvas.getText(31) + " " + (i + 1);
					menu.addLabel(text);
				}

				int level = 0;

				// This finds the first level not yet reached; after the decrement, level is the last
				// level reached. If nothing is reached, level becomes -1.
				for (level = 0; level < canvas.levelRequired.length; level++) {
					if (canvas.countCollected() < canvas.levelRequired[level]) {
						break;
					}
				}

				level--;

				menu.setSelected(level);

				// causes fly..
				menu.slideOffset = 5000;

				break;
			}
			case 9: {
				// Up to 17 rows for the level list.
				menu.itemLimit = 17;

				// Display style 2 is used only when currentWorld is within 0 to worldCount − 1.
				if (canvas.currentWorld <= GameCanvas.worldCount - 1) {
					menu.mode = 2;
				}

				menu.message = "" + GameCanvas.getText(31) + " " + (canvas.currentWorld + 1);

				menu.patternBase = canvas.levelStart[canvas.currentWorld];
				// extraCount is the end of the listed levels: the smaller of the next world's
				// start and unlocked + 1. For example, start 15, next start 30 and unlocked 17
				// give levels 15 to 17, labelled 16 to 18.
				menu.extraCount = canvas.levelStart[canvas.currentWorld + 1];

				if (menu.extraCount > canvas.gameState.unlockedLevels[canvas.currentWorld] + 1) {
					menu.extraCount = canvas.gameState.unlockedLevels[canvas.currentWorld] + 1;
				}

				for (int i = menu.patternBase; i < menu.extraCount; i++) {
					menu.addLabel("" + GameCanvas.getText(30) + " " + (i + 1));
				}

				// When the end equals the start, the world's first level is still listed.
				if (menu.patternBase == menu.extraCount) {
					menu.addLabel("" + GameCanvas.getText(30) + " " + (menu.patternBase + 1));
				}

				break;
			}
			case 10: {
				// The placeholder $1 becomes canvas.version before the line breaks are converted.
				String text = MathUtil.replaceAll(GameCanvas.getText(43), "$1", canvas.version);

				menu.message = GameCanvas.getText(10);
				menu.setMessage(MathUtil.replaceAll(text, "^", "\n"));
				menu.mode = 1;
				break;
			}
			case 11: {
				menu.message = GameCanvas.getText(12);

				String text = GameCanvas.getText(14);
				menu.setMessage(text);
				menu.mode = 1;
				break;
			}
			case 12: {
				menu.message = GameCanvas.getText(11);

				String text = GameCanvas.getText(88);
				menu.setMessage(text);
				menu.mode = 1;
				break;
			}
			case 13: {
				menu.message = GameCanvas.getText(5);
				addItem(93);
				addItem(94);
				addItem(109);
				break;
			}
			case 14: {
				menu.mode = 10;
				menu.message = GameCanvas.getText(94);
				addItem(95);
				addItem(96);
				break;
			}
			case 15: {
				menu.mode = 14;
				String text = GameCanvas.getText(109);
				menu.message = text;

				menu.rowSpacing = MathUtil.toScreenHeight(90);

				// The challenge names are texts 120 to 129. With challengeBest 2, rows 1, 2 and 3
				// are added before the break, so three labels show.
				for (int i = 1; i < 11; i++) {
					text = "" + GameCanvas.getText(119 + i);
					menu.addLabel(text);

					// Shows the challenges up to one past challengeBest, so the next locked one
					// can be seen.
					if (i > canvas.gameState.challengeBest) {
						break;
					}
				}
				break;
			}
			case 16: {
				menu.mode = 15;
				// Page 16 shows only the arrows text, taken directly from texts[131].
				menu.arrows.setText(GameCanvas.texts[131]);
				break;
			}
			case 17: {
				menu.message = GameCanvas.getText(7);
				addItem(133);
				addItem(134);
				break;
			}
			case 18: {
				menu.mode = 16;
				break;
			}
		}

		if ((menu.mode != 1) && (menu.mode != 14)) {
			menu.layoutPositions();
			return;
		}

		// Window for text and challenge pages, replacing the one set at the top.
		window[0] = MathUtil.scaleX(51);
		window[1] = MathUtil.scaleY(204);
		window[2] = 240 - MathUtil.scaleX(102);
		window[3] = 320 - MathUtil.scaleX(408);
		menu.setBounds(window[0], window[1], window[2], window[3]);
		menu.resetPositions();
	}

	private void addItem(int text) {
		menu.addItem(GameCanvas.getText(text), text);
	}

	/**
	 * Saves the current page and selection before building the new page. Page 8 keeps the
	 * selection buildMenu gave it, the last world reached; other pages start at row 0.
	 */
	private void pushState(int mode) {
		HistoryEntry e = new HistoryEntry();
		e.selected = menu.selected;
		e.mode = this.mode;
		history.addElement(e);

		buildMenu(mode);

		if (mode != 8) {
			menu.setSelected(0);
		}
	}

	/**
	 * History is untouched, so back skips the replaced page.
	 */
	private void replaceState(int mode) {
		buildMenu(mode);
		menu.setSelected(0);
	}

	/**
	 * With an empty history nothing happens. Otherwise the back sound plays, except when leaving
	 * the language list, and the newest page is rebuilt.
	 */
	final void popState() {

		if (history.size() > 0) {
			if (mode != 3) {
				GameCanvas.playTrack(3);
			}

			HistoryEntry e = (HistoryEntry) history.elementAt(history.size() - 1);
			history.removeElementAt(history.size() - 1);
			buildMenu(e.mode);
			// mode now holds the restored page, so returning to page 8 keeps the world selection
			// computed by buildMenu.
			if (mode != 8) {
				menu.setSelected(e.selected);
			}

			menu.phaseTime = 1001;

			// keep the restored selection inside the visible rows
			if (menu.selected < menu.scrollOffset) {
				menu.scrollOffset -= 1;
			}

			// For example, an area 60 px high with 20 px rows shows 3 rows.
			int visibleCount = menu.areaHeight / menu.rowSpacing;

			if (menu.selected >= (menu.scrollOffset + visibleCount)) {
				menu.scrollOffset += 1;
			}
		}
	}

	/**
	 * Advances one step per matching key and returns true once all 8 match, then restarts. Key 8
	 * returns false and keeps the progress, and any other mismatch resets it.
	 */
	private boolean matchesCheat() {
		if (GameCanvas.tickKey == 8) return false;

		if (GameCanvas.tickKey == cheatCode[cheatIndex]) {
			cheatIndex++;

			if (cheatIndex == 8) {
				cheatIndex = 0;
				return true;
			}
		} else {
			cheatIndex = 0;
		}

		return false;
	}

	/**
	 * Joins texts 45 to 67, each followed by a break, with one more break after each even-numbered
	 * text. This gives 45^, 46^^, 47^, and so on, before the '^' marks become newlines.
	 */
	private String buildHelpText() {
		String text = "";
		String lineBreak = "^";

		for (int i = 45; i < 68; i++) {
			text += GameCanvas.getText(i);
			text += lineBreak;

			// add line for new section heading
			if ((i % 2) == 0) {
				text += lineBreak;
			}
		}

		return MathUtil.replaceAll(text, lineBreak, "\n");
	}
}
