/*
 * Runs one playable level: it loads the level's resources in numbered stages, parses a binary
 * level file into blocks of tiles for SceneRenderer, then drives each tick through the countdown,
 * the world update, scoring and tutorial hints. Menus are built by buildMenu, and their choices
 * come back through onAction. Screen changes go through game.fader. Code stores a pendingAction
 * before starting a fade-out, and update carries it out only once that fade has finished, then
 * clears it. The level data and sprites live in static SceneRenderer fields, and the static
 * keysEnabled flag is switched by the hint triggers.
 */
package veldator.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.graphics.SpriteAnimation;
import z.veldator.j2me.graphics.SpriteSet;
import z.veldator.j2me.util.ResourceLoader;

/**
 * Serves as the listener for its own StageScreen menu, so the menu's selections come back here
 * through onAction and onSelectionChanged.
 */
final class LevelScreen2 extends GameScreen {
	GameCanvas game;
	SceneRenderer world;
	StageScreen menu;
	boolean showingMenu;
	Cursor selector;
	static SpriteSet countdownSprite;
	static SpriteAnimation countdownTimer;
	SpriteSet characterSprite;
	SpriteSet worldSprite;
	byte comboMultiplier;
	int comboTimer;
	/**
	 * Holds 0 when nothing is waiting, 1 when a finished level must be scored, and 2 when a menu
	 * choice stored in lastEvent must be carried out after the fade.
	 */
	int pendingAction;
	/**
	 * The param of the most recent onAction, read by the pendingAction 2 branch of update.
	 */
	int lastEvent;
	ScrollText messageBox;
	/**
	 * While true, update only advances the hint animation and reads keys, so the world and the
	 * level timer stay paused.
	 */
	boolean hintActive;
	SpriteSet robotSprite;
	int animFrame;
	boolean introPhase;
	/**
	 * hintX, hintY and hintOffsetX default to -9999 in onCollision, and paint skips the offset
	 * sprite while hintOffsetX keeps that value.
	 */
	int hintX;
	int hintY;
	int hintOffsetX;
	int hintOffsetY;
	int hintIcon;
	int iconX;
	int iconY;
	/**
	 * hintButton closes a hint only after its text is fully shown, while hintButtonArg closes it
	 * at any time. Their defaults of 53 and 0 mark a hint that has no button prompt.
	 */
	int hintButton;
	int hintButtonArg;

	/**
	 * Cleared by some hint triggers and set again by later ones. It is also forced on for a single
	 * world update when a button hint closes.
	 */
	public static boolean keysEnabled = true;

	/**
	 * Indexed by game.level, each row lists {block, slot} pairs for which onCollision ends the
	 * hint at once. The {-1, -1} rows match only a call with those two values, and levels past the
	 * table's length are never checked.
	 */
	public static final int[][][] blockedCollisions = {
		{
			{0, 1}
		},
		{
			{11, 5}
		},

		{
			{-1, -1}
		},
		{
			{4, 6}
		},

		{
			{-1, -1}
		},

		{
			{-1, -1}
		},
		{
			{-1, -1}
		},

		{
			{-1, -1}
		},
		{
			{-1, -1}
		},
		{
			{-1, -1}
		},

		{
			{0, 34},
			{0, 11},
			{41, 34},
			{36, 34},
			{44, 11},
			{8, 11}
		}};

	/**
	 * Leaves the menu, world and sprites empty until loadSplash has run through its stages.
	 */
	LevelScreen2(GameCanvas game) {
		this.game = game;
		active = true;
		selector = null;
		pendingAction = 0;
	}

	/**
	 * Each stage value loads one resource. Unknown values and 30 do nothing. The stages depend on
	 * each other: 80 creates the menu that 90 may rebuild, and 10 loads the character sprite that
	 * 95 hands to Player2 through loadLevel. Stage 60 also clears the world so that 95 can rebuild
	 * it.
	 */
	final void loadSplash(Graphics graphics, int stage) throws Exception {

		switch (stage) {
			case 5:
				System.gc();
				break;

			case 20:
				robotSprite = SpriteSet.load("robot.ajo", graphics);
				break;

			case 30:
				break;

			case 40:
				// Frame 0 of the world sprite sets the half-size offsets used by SceneRenderer.
				// From the second level onward, its image is replaced with a per-level sheet, for
				// example "world2.png" when currentWorld is 1.
				SceneRenderer.spritesMain = worldSprite = SpriteSet.load("world.ajo", graphics);
				SceneRenderer.cosCamera = worldSprite.getFrameWidth(0) / 2;
				SceneRenderer.sinCamera = worldSprite.getFrameHeight(0) / 2;

				if (game.currentWorld > 0)
					SceneRenderer.spritesMain.image = ResourceLoader.getInstance().loadImage("world" + (game.currentWorld + 1) + ".png");
				break;

			case 50:
				SceneRenderer.spritesAlt = SpriteSet.load("world_special.ajo", graphics);
				break;

			case 10:
				characterSprite = SpriteSet.load("character.ajo", graphics);
				break;

			case 60:
				world = null;
				SceneRenderer.effectSprites = SpriteSet.load("items.ajo", graphics);
				break;

			case 70:
				GameCanvas.loadMidi(0);
				GameCanvas.loadMidi(1);
				GameCanvas.loadMidi(2);
				GameCanvas.loadMidi(9);
				GameCanvas.loadMidi(6);
				GameCanvas.loadMidi(7);
				GameCanvas.loadMidi(8);
				break;

			case 80:
				menu = new StageScreen(game, game.font, game.font, game.font, GameCanvas.splash);
				menu.listener = this;
				menu.mode = 0;
				game.menuSprites = SpriteSet.loadAt(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0);
				break;

			case 90:
				countdownSprite = SpriteSet.load("countdown.ajo", graphics);
				// The countdown animation is anchored at 120, 160, the middle of the 240 by 320
				// layout used throughout this screen.
				countdownTimer = new SpriteAnimation(countdownSprite, 120, 160, 0, false);
				messageBox = new ScrollText(game.font, "", 77, 30, 135, 52);
				showingMenu = false;
				active = true;
				// the tutorial asks first whether to show its hints
				if (game.gameState.hintsPrompt && game.level == 0) {
					buildMenu(10);
					showingMenu = true;
				}
				break;

			case 95:
				// Cuts the tileset image into one Image per tile, row by row. For example, a
				// 64-pixel-wide sheet of 16-pixel tiles gives width 4, so tile k = 5 is taken from
				// column 1 and row 1, at x 16 and y 16.
				Image image = Image.createImage(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("tileSet0" + game.currentWorld + ".png")));
				SceneRenderer.tileMap = Level.load("level" + game.currentWorld + ".map");
				int width = image.getWidth() / SceneRenderer.tileMap.getTileWidth();
				int height = image.getHeight() / SceneRenderer.tileMap.getTileHeight();
				SceneRenderer.images = new Image[width * height];
				for (int k = 0; k < SceneRenderer.images.length; k++)
					SceneRenderer.images[k] = Image.createImage(image, (k % width) * SceneRenderer.tileMap.getTileWidth(), (k / width) * SceneRenderer.tileMap.getTileHeight(), SceneRenderer.tileMap.getTileWidth(), SceneRenderer.tileMap.getTileHeight(), 0);

				SceneRenderer.overlay = SpriteSet.load("world_items.ajo", graphics);
				loadLevel(game.level);
				System.gc();
				break;

			default:
				break;
		}
	}

	/**
	 * Drops the sprite, world and menu references so they can be collected, and unloads track 6,
	 * the one requested while the level plays.
	 */
	final void release() {
		robotSprite = null;
		SceneRenderer.spritesMain = null;
		SceneRenderer.spritesAlt = null;
		SceneRenderer.effectSprites = null;
		world = null;
		selector = null;
		menu = null;
		countdownSprite = null;
		countdownTimer = null;
		GameCanvas.unloadMidi(6);
		System.gc();
	}

	/**
	 * Rebuilds the menu for one of the screen's dialogs. Each case sets a mode and items, and the
	 * item ids come back through onAction as param.
	 */
	final void buildMenu(int option) {
		menu.clearItems();
		menu.rowSpacing = 20;
		// The menu is centred horizontally: it starts at scaleX(51) and is 2 × scaleX(51) narrower
		// than the 240-wide screen. It is seven rows tall.
		menu.setBounds(MathUtil.scaleX(51), MathUtil.scaleY(208), 240 - MathUtil.scaleX(102), menu.rowSpacing * 7);
		menu.itemLimit = 3;

		switch (option) {
			case 5:
				menu.message = GameCanvas.texts[30] + " " + (game.level + 1);
				String nextLevel = " ";
				// The next group's number is only put into text 84 when such a group exists. For
				// example, currentWorld 0 with worldCount 3 gives "2"; otherwise a single space
				// replaces $1.
				if (game.currentWorld + 2 <= GameCanvas.worldCount)
					nextLevel = (game.currentWorld + 2) + "";
				menu.setMessage(MathUtil.replaceAll(MathUtil.replaceAll(GameCanvas.texts[84], "$1", nextLevel), "^", "\n"));
				menu.mode = 1;
				menu.addItem(GameCanvas.texts[1], 84);
				break;

			case 6:
				menu.message = GameCanvas.texts[30] + " " + (game.level + 1);
				menu.setMessage(MathUtil.replaceAll(GameCanvas.texts[86], "^", "\n"));
				menu.mode = 1;
				menu.addItem(GameCanvas.texts[1], 86);
				break;

			case 7:
				menu.message = GameCanvas.texts[30] + " " + (game.level + 1);
				menu.setMessage(MathUtil.replaceAll(GameCanvas.texts[85], "^", "\n"));
				menu.mode = 1;
				menu.addItem(GameCanvas.texts[1], 86);
				break;

			case 4:
				menu.resetTimer();
				menu.mode = 9;
				menu.message = GameCanvas.texts[87];
				String creditsText = MathUtil.replaceAll(GameCanvas.texts[43], "$1", game.version);
				creditsText = MathUtil.replaceAll(creditsText, "^", "\n");
				creditsText = menu.buildNewlines() + creditsText;
				menu.setMessage(creditsText);
				menu.addItem(GameCanvas.texts[1], 9);
				break;

			case 3:
				menu.mode = 4;
				menu.message = GameCanvas.texts[1];
				if (GameCanvas.playMode == 0) {
					// In story mode, the next-level item is only offered when game.canEnterLevel
					// allows it. Other modes always offer it.
					if (game.canEnterLevel(game.level + 1))
						menu.addItem(GameCanvas.texts[27], 27);
					menu.addItem(GameCanvas.texts[28], 28);
					menu.addItem(GameCanvas.texts[29], 29);
				} else {
					menu.addItem(GameCanvas.texts[27], 27);
				}
				menu.addItem(GameCanvas.texts[135], 135);
				// This places the four-row block so that it ends scaleY(100) above the bottom of
				// the 320-pixel screen.
				menu.setBounds(menu.originX, 320 - menu.rowSpacing * 4 - MathUtil.scaleY(100), menu.areaWidth, menu.rowSpacing * 4);
				break;

			case 1:
				GameCanvas.cancelMusic();
				GameCanvas.playTrack(2);
				// Mode 8 is chosen when the player's status is 4, and mode 7 otherwise.
				menu.mode = world.player.status == 4 ? 8 : 7;
				menu.message = GameCanvas.texts[4];
				if (GameCanvas.playMode == 0)
					menu.addItem(GameCanvas.texts[23], 23);
				menu.addItem(GameCanvas.texts[135], 135);
				menu.setBounds(menu.originX, MathUtil.scaleY(100), menu.areaWidth, menu.rowSpacing * 4);
				break;

			case 2:
				menu.mode = 3;
				menu.message = GameCanvas.texts[30] + " " + (game.level + 1);
				menu.addItem(GameCanvas.texts[1], 1);
				break;

			case 0:
				menu.mode = 0;
				menu.message = GameCanvas.texts[3];
				menu.addItem(GameCanvas.texts[22], 22);
				menu.addItem(GameCanvas.texts[23], 23);
				menu.addItem(GameCanvas.texts[29], 29);
				// The label and id follow the current music setting, and onAction swaps them in
				// place when the item is chosen.
				menu.addItem(GameCanvas.musicEnabled ? GameCanvas.texts[15] : GameCanvas.texts[16], GameCanvas.musicEnabled ? 15 : 16);
				menu.addItem(GameCanvas.texts[135], 135);
				break;

			case 8:
				menu.mode = 11;
				menu.message = GameCanvas.texts[1];
				menu.addItem(GameCanvas.texts[135], 135);
				menu.setBounds(menu.originX, 320 - menu.rowSpacing * 4 - MathUtil.scaleY(100), menu.areaWidth, menu.rowSpacing * 4);
				break;

			case 9:
				menu.mode = 12;
				menu.message = GameCanvas.texts[96];
				menu.addItem(GameCanvas.texts[135], 135);
				menu.setBounds(menu.originX, 320 - menu.rowSpacing * 4 - MathUtil.scaleY(100), menu.areaWidth, menu.rowSpacing * 4);
				break;

			case 10:
				// Adds no items. The two answers are drawn as soft-key labels 91 and 92 by paint,
				// and onAction receives them as params 91 and 92.
				menu.mode = 13;
				menu.message = GameCanvas.texts[61];
				menu.setMessage(MathUtil.replaceAll(GameCanvas.texts[115], "^", "\n"));
				break;

			case 11:
				menu.message = GameCanvas.texts[109];
				menu.setMessage(GameCanvas.texts[107]);
				menu.mode = 1;
				menu.addItem(GameCanvas.texts[109], 109);
				break;

		}
		// Runs after the items and bounds are set, so the positions are worked out from the final
		// layout.
		menu.resetPositions();
	}

	/**
	 * Resets the per-level counters, then rebuilds the world from "level<n>.lv". This also runs
	 * again when a level is restarted, and for each new level in the challenge.
	 */
	private void loadLevel(int level) throws Exception {
		keysEnabled = true;
		GameCanvas.startTime = 0L;
		game.bonusesCollected = 0;
		game.bonusCount = 0;
		game.coinsCollected = 0;
		game.coinCount = 0;
		game.points = 0;
		comboTimer = 0;
		hintActive = false;
		String levelName = "level" + level;
		levelName = levelName + ".lv";
		world = new SceneRenderer(selector, game);
		DataInputStream level_file = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(levelName)));
		int x_len, y_len, z_len;
		int blockCount;
		// A negative header value means the block count follows and each block carries an item layer
		short itemLayer = level_file.readShort();
		if (itemLayer > 0) {
			blockCount = itemLayer;
			itemLayer = 0;
		} else {
			blockCount = level_file.readShort();
			itemLayer = (short) (itemLayer * -1);
		}
		world.player = new Player2(world, characterSprite, this);
		// Each block's row holds six ints: the centre x, y and z, then the size on each axis.
		world.objects = new int[blockCount][6];
		world.tiles = new short[blockCount][];
		world.tileStates = new int[blockCount][];
		world.coinBlocks = new int[3];
		int coinSlot = 0;
		int spawnBlock = 0;
		for (int k = 0; k < blockCount; k++) {
			// Positions are stored as cells times 2048, and x is negated. Sizes are also shifted
			// left by 4, so a size of 3 becomes 3 × 2048 × 16 = 98304.
			world.objects[k][0] = level_file.readShort() * 2048 * -1;
			world.objects[k][1] = level_file.readShort() * 2048;
			world.objects[k][2] = level_file.readShort() * 2048;
			world.objects[k][3] = level_file.readShort() * 2048 << 4;
			world.objects[k][4] = level_file.readShort() * 2048 << 4;
			world.objects[k][5] = level_file.readShort() * 2048 << 4;
			// Reverses that scaling to get the cell counts: 98304 / 2048 = 48, and 48 >> 4 = 3.
			x_len = (world.objects[k][3] / 2048) >> 4;
			y_len = (world.objects[k][4] / 2048) >> 4;
			z_len = (world.objects[k][5] / 2048) >> 4;
			Vector3 origin = new Vector3();
			// Gives the centre of the block's first cell: the block centre, minus half the block's
			// extent, plus half a cell. For example, x 0 with 3 cells gives 0 - 3072 + 1024 =
			// -2048.
			origin.x = world.objects[k][0] - (x_len * 2048 >> 1) + 1024;
			origin.y = world.objects[k][1] - (y_len * 2048 >> 1) + 1024;
			origin.z = world.objects[k][2] - (z_len * 2048 >> 1) + 1024;
			// Tiles are indexed as x + x_len × y + x_len × y_len × z. The file lists them with z
			// changing fastest, so the index is computed for each byte rather than taken from the
			// read order.
			world.tiles[k] = new short[x_len * y_len * z_len];
			world.tileStates[k] = new int[x_len * y_len * z_len];
			for (int stage_x = 0; stage_x < x_len; stage_x++)
				for (int stage_y = 0; stage_y < y_len; stage_y++)
					for (int stage_z = 0; stage_z < z_len; stage_z++) {
						byte data = level_file.readByte();
						// The OR copies the sign-extended byte into the short. The mask then keeps
						// only its low eight bits, so the high byte stays free for the item layer.
						world.tiles[k][stage_x + x_len * stage_y + x_len * y_len * stage_z] |= data;
						world.tiles[k][stage_x + x_len * stage_y + x_len * y_len * stage_z] &= 255;
						// The top two bits of a tile byte give a rotation in quarter turns, and
						// the low six bits give the tile type.
						int rotation = 3 & data >> 6;
						data = (byte) (63 & data);
						switch (data) {
							// Tile type 4 marks the spawn cell. The camera goes to the cell centre
							// on x and y, and one whole cell past its centre on z. The rotation is
							// stored in units of 1024 per quarter turn.
							case 4:
								SceneRenderer.cameraX = origin.x + 2048 * stage_x + 1024;
								SceneRenderer.cameraY = origin.y + 2048 * stage_y + 1024;
								SceneRenderer.cameraZ = origin.z + 2048 * stage_z + 2048;
								world.scrollPhase = SceneRenderer.cameraZ;
								world.rotation = rotation * 1024;
								spawnBlock = k;
								break;
						}

					}

			// The item layer has one byte per x, z column, stored in the high byte of that
			// column's y = 0 tile. A value of -1 means no item, 0 counts a bonus, and 1 records
			// the block in coinBlocks and counts a coin.
			if (itemLayer > 0) {
				for (int stage_x = 0; stage_x < x_len; stage_x++) {
					for (int stage_z = 0; stage_z < z_len; stage_z++) {
						byte data = level_file.readByte();
						world.tiles[k][stage_x + x_len * y_len * stage_z] |= data << 8;

						if (data != -1) {
							switch (data) {
								case 0:
									game.bonusCount++;
									break;

								case 1:
									world.coinBlocks[coinSlot++] = k;
									game.coinCount++;
									break;
							}
						}

					}

				}

			}

		}

		level_file.close();
		// Turns the level back one quarter at a time until the spawn rotation is a whole turn. For
		// example, 2048 takes two rotateLevel calls: 2048 goes to 1024, then to 0.
		while (world.rotation % 4096 != 0) {
			world.rotateLevel();
			world.rotation = (world.rotation - 1024) % 4096;
		}

		// objects[3] / 32 is half the block width in position units. For 3 cells, 98304 / 32 =
		// 3072, which is half of 6144. The camera starts one cell in from the spawn block's edge,
		// and 0xc00 (1.5 cells) above its centre.
		SceneRenderer.cameraX = (world.objects[spawnBlock][0] - world.objects[spawnBlock][3] / 32) + 2048;
		SceneRenderer.cameraZ = world.objects[spawnBlock][2] + 0xc00;
	}

	final void paint(Graphics g) {
		MathUtil.clearScreen(g);

		// While the fader is in state 1, only the fade is drawn.
		if (game.fader.getState() == 1) {
			game.fader.paint(g);
			return;
		}

		if (showingMenu) {
			menu.paint(g);
			// Mode 13 is the hints question, which needs both soft-key labels.
			if (menu.mode == 13) {
				menu.drawMessages(g, GameCanvas.texts[91], null);
				menu.drawMessages(g, null, GameCanvas.texts[92]);
			} else {
				menu.drawMessages(g, GameCanvas.texts[32], null);
			}
			return;
		}

		world.render(g);
		countdownTimer.paint(g);

		// During the opening countdown, the level title blinks: it is shown for 400 of every 600
		// time units.
		if (countdownTimer.getState() == 0 && !countdownTimer.isFinished() && countdownTimer.getTime() % 600 < 400) {
			String levelStr = GameCanvas.texts[30] + " ";
			levelStr = levelStr + (game.level + 1);
			game.font.drawLine(g, levelStr, 120, 3, 17);
		}

		// The status bar appears once the countdown has finished. It shows the points on the left,
		// the elapsed time on the right with animation 30 as its icon, and a one-pixel line under
		// a black bar.
		if (countdownTimer.isFinished()) {
			int statusY = game.font.lineHeight + game.font.lineGap;
			MathUtil.fillRect(g, 0, 0, 0, 240, statusY + 3);
			MathUtil.fillRect(g, 8637692, 0, statusY + 3, 240, 1);
			String pointsStr = game.points + "";
			game.font.drawLine(g, pointsStr, 5, (statusY >> 1) + 1, 6);
			String timeStr = MathUtil.formatTime(GameCanvas.startTime, 6);
			int spacing = MathUtil.scaleX(300);
			game.font.drawLine(g, timeStr, 240 - spacing, (statusY >> 1) + 1, 6);
			game.menuSprites.drawAnimation(g, 30, (240 - spacing) - 2, statusY >> 1, 0, false);

			// The coin count is only shown on levels whose item layer placed coins, always out of
			// 3.
			if (game.coinCount > 0) {
				game.menuSprites.drawAnimation(g, 33, 3, statusY + 5, 0, false);
				String coinStr = game.coinsCollected + "";
				coinStr = coinStr + "/";
				coinStr = coinStr + "3";
				game.font.drawLine(g, coinStr, game.menuSprites.getAnimationWidth(33) + 8, statusY + 10, 20);
			}

			// The combo label flashes while the combo lasts, shown for the upper half of each
			// 500-unit period.
			if (comboTimer > 0 && comboTimer % 500 > 250) {
				String comboStr = "X" + comboMultiplier;
				game.font.drawLine(g, comboStr, 3, (statusY + 10) + game.menuSprites.getAnimationHeight(33) + 2, 20);
			}
		}

		if (hintActive) {
			// Animation 0 plays once as an intro. When animFrame passes its duration, the looping
			// animations 1 and 2 take over.
			if (introPhase) {
				robotSprite.drawAnimation(g, 0, 120, 80, animFrame, false);
				if (animFrame > robotSprite.getAnimationDuration(0))
					introPhase = false;
			} else {
				robotSprite.drawAnimation(g, 1, 120, 80, animFrame, true);

				// This amounts to: more text remains, or hintIcon is 0 or 4.
				if (messageBox.hasMore() || (!messageBox.hasMore() && (hintIcon == 0 || hintIcon == 4)))
					robotSprite.drawAnimation(g, 2, 120, 80, animFrame, true);

				int iconOffsetX = 0;
				int iconOffsetY = 0;

				if (hintOffsetX != -9999)
					robotSprite.drawAnimation(g, 8, hintOffsetX, hintOffsetY, animFrame, true);

				messageBox.paint(g, 4);

				// While text remains, animation 4 is drawn at hintX, hintY. After that, the hint's
				// icon, if any, is drawn at iconX, iconY.
				if (messageBox.hasMore())
					robotSprite.drawAnimation(g, 4, hintX, hintY, animFrame, true);
				else if (hintIcon != 0)
					robotSprite.drawAnimation(g, hintIcon, iconX, iconY, animFrame, true);
			}

			menu.drawMessages(g, GameCanvas.texts[32], null);
		}
	}

	final void update(long delta) {
		// Plays one sound each time the remaining countdown time crosses 4000, 3000, 2000, 1000 or
		// 0 in this tick. For example, 3010 with a delta of 20 reaches 2990 and plays track 7. If
		// one tick crosses several marks, only the first matching test plays.
		if (!world.player.reachedGoal()) {
			int timeLeft = countdownTimer.getTime();
			if ((timeLeft > 0 && timeLeft - delta <= 0L) || (timeLeft > 1000 && timeLeft - delta <= 1000L) || (timeLeft > 2000 && timeLeft - delta <= 2000L))
				GameCanvas.playTrack(9);
			else if (timeLeft > 3000 && timeLeft - delta <= 3000L)
				GameCanvas.playTrack(7);
			else if (timeLeft > 4000 && timeLeft - delta <= 4000L)
				GameCanvas.requestTrack(6, -1);
		}

		// Nothing else runs until the fade has finished. After that, the stored pendingAction is
		// carried out once and cleared.
		if (game.fader.getState() == 1) {
			if (!game.fader.isFinished())
				return;
			switch (pendingAction) {
				// The level is complete. The points are recorded in the totals for the current
				// play mode before the result menu is built.
				case 1:
					showingMenu = true;
					if (GameCanvas.playMode == 0) {
						game.gameState.totalScore += game.points;
						game.gameState.savedProgress = 1;

						// Raises the group's unlocked-level count so that the next level becomes
						// playable. It is never lowered.
						if ((game.level + 1) > game.gameState.unlockedLevels[game.currentWorld]) {
							game.gameState.unlockedLevels[game.currentWorld] = game.level + 1;
						}

						if (game.points > game.gameState.levelScores[game.level])
							game.gameState.levelScores[game.level] = game.points;
						for (int k = 0; k < 3; k++)
							game.gameState.collectedFlags[game.level] |= 0 << k;

					} else if (GameCanvas.playMode == 1) {
						game.gameState.mode1Total += game.points;
						if (game.gameState.mode1Total > game.gameState.mode1Best)
							game.gameState.mode1Best = game.gameState.mode1Total;
					} else if (GameCanvas.playMode == 2) {
						game.gameState.mode2Total += game.points;
						if (game.gameState.mode2Total > game.gameState.stars)
							game.gameState.stars = game.gameState.mode2Total;
					} else if (GameCanvas.playMode == 3) {
						// In play mode 3 (the challenge), play continues on another random level
						// until the row's first entry comes up; then the run ends with the
						// summary menu.
						if (game.level != MenuScreen.levelCells[game.challenge][0]) {
							try {
								game.level = MenuScreen.levelCells[game.challenge][MathUtil.randomRange(0, MenuScreen.levelCells[game.challenge].length - 1)];
								loadLevel(game.level);
							} catch (Exception _ex) {
							}
							countdownTimer.setState(0, false);
							showingMenu = false;
							break;
						} else {
							buildMenu(11);
							if (game.challenge >= game.gameState.challengeBest)
								game.gameState.challengeBest = game.challenge + 1;
							game.saveGame();
							break;
						}
					}
					// After the story's last level of the last group the credits are shown.
					// Otherwise nextRoundAction picks which unlock message, if any, comes before the
					// normal menu.
					if (GameCanvas.playMode == 0 && game.level == game.levelStart[GameCanvas.worldCount] - 1)
						buildMenu(4);
					else {
						int nextStatus = GameCanvas.playMode == 0 ? nextRoundAction() : 0;
						if (nextStatus == 1)
							buildMenu(5);
						else if (nextStatus == 2)
							buildMenu(6);
						else if (nextStatus == 3)
							buildMenu(7);
						else if (GameCanvas.playMode == 0)
							buildMenu(2);
						else
							buildMenu(3);
					}
					game.saveGame();
					// Fades back in to show the menu built above.
					game.fader.start(0, 2, 500L);
					break;

				// Carries out the menu choice stored in lastEvent. Choices 23 and 28 reload the
				// same level, and 27 moves to the next one.
				case 2:
					switch (lastEvent) {
						case 23:
						case 28:
							try {
								loadLevel(game.level);
							} catch (Exception _ex) {
							}
							countdownTimer.setState(0, false);
							break;

						case 27:
							game.level++;
							if (GameCanvas.playMode == 0) {
								// Entering the first level of groups 1 to 3 advances currentWorld
								// and deactivates this screen instead of loading the level here.
								if (game.level == game.levelStart[1] || game.level == game.levelStart[2] || game.level == game.levelStart[3]) {
									game.currentWorld++;
									active = false;
									break;
								}
								try {
									loadLevel(game.level);
								} catch (Exception _ex) {
								}
								countdownTimer.setState(0, false);
								showingMenu = false;
							} else {
								try {
									// Outside story mode, the next level is picked at random from
									// levels 0 to 59.
									loadLevel(MathUtil.randomRange(0, 59));
								} catch (Exception _ex) {
								}
								showingMenu = false;
								countdownTimer.setState(0, false);
							}
							break;

						case 22:
							// Choice 22 only fades the level back in.
							game.fader.start(0, game.fader.getType(), game.fader.getDuration());
							break;

						case 29:
							active = false;
							game.setPendingScreen(5);
							break;

						case 135:
							active = false;
							game.setPendingScreen(1);
							break;
					}
					break;

				default:
					game.fader.start(0, game.fader.getType(), game.fader.getDuration());
					break;
			}
			pendingAction = 0;
			return;
		}

		// While a menu is shown, only the menu is updated.
		if (showingMenu) {
			menu.update(delta, game.timers);
			return;
		}

		if (hintActive) {
			// animFrame advances even while the hint blocks the rest of update.
			animFrame = (int) (animFrame + delta);
			// The hint closes on its own key once the text is fully shown, or at any time on
			// hintButtonArg. For button hints, one world update runs with the keys forced on so
			// the prompted move happens, and then the previous setting is restored.
			if ((!messageBox.hasMore() && GameCanvas.tickKey == hintButton) || GameCanvas.tickKey == hintButtonArg) {
				hintActive = false;
				// This runs only for button hints, which set hintButton to a value other than 53
				// and hintButtonArg to a value other than 0.
				if (hintButton != 53 && hintButtonArg != 0) {
					boolean savedKeys = keysEnabled;
					keysEnabled = true;
					world.update(delta);
					keysEnabled = savedKeys;
				}

			}
			messageBox.handleKey(GameCanvas.tickKey);
			// Key 1, or the inherited hidden flag, opens the pause menu and fades to it. The same
			// check appears after the hint branch, because that branch returns early.
			if (GameCanvas.tickKey == 1 || hidden) {
				hidden = false;
				showingMenu = true;
				buildMenu(0);
				GameCanvas.cancelMusic();
				game.fader.start(1, 3, 250L);
			}
			return;
		}

		// The level timer and combo timer only run when no menu or hint is active.
		GameCanvas.startTime += delta;
		comboTimer -= (int) delta;

		if (GameCanvas.tickKey == 1 || hidden) {
			hidden = false;
			showingMenu = true;
			buildMenu(0);
			GameCanvas.cancelMusic();
			game.fader.start(1, 3, 250L);
		}

		// A zero delta still allows pausing above, but it skips the simulation.
		if (delta == 0L)
			return;

		countdownTimer.update(delta);
		world.update(delta);

		// Reaching the goal switches the countdown to state 1 once, and the state check keeps this
		// from repeating on later ticks.
		if (world.player.reachedGoal() && countdownTimer.getState() != 1) {
			GameCanvas.cancelMusic();
			countdownTimer.setState(1, false);
			GameCanvas.playTrack(1);
		}

		// On failure, modes 1 and 2 build their own dialog only once, and the menu.mode checks
		// stop it from being rebuilt on later ticks. Other modes show the failure menu built by
		// buildMenu(1).
		if (world.player.failed) {
			game.fader.start(1, 2, 500L);
			showingMenu = true;
			if (GameCanvas.playMode == 1 && menu.mode != 11) {
				buildMenu(8);
				game.fader.start(0, 2, 500L);
			} else if (GameCanvas.playMode == 2 && menu.mode != 12) {
				buildMenu(9);
				game.fader.start(0, 2, 500L);
			} else {
				buildMenu(1);
			}
		}

		// Once the finish countdown has played out and no fade is running, the screen fades out.
		// pendingAction 1 then makes the fader branch above score the level.
		if (countdownTimer.getState() == 1 && countdownTimer.isFinished() && game.fader.getState() == 0) {
			game.fader.start(1, 1, 1000L);
			pendingAction = 1;
		}
	}

	final boolean isActive() {
		return active;
	}

	final boolean isReady() {
		return true;
	}

	final void onAction(int actionId, int param) {
		GameCanvas.playTrack(4);
		lastEvent = param;
		switch (param) {
			// These choices close the menu: the screen fades out, and update carries out lastEvent
			// once the fade has finished.
			case -4:
			case 22:
			case 23:
			case 27:
			case 28:
			case 29:
			case 32:
			case 135:
				// In play modes 1 and 2, param 32 from outside the failure dialog opens the
				// credits instead of closing the menu.
				if (param == 32 && GameCanvas.playMode == 1 && menu.mode != 11) {
					buildMenu(4);
					return;
				}
				if (param == 32 && GameCanvas.playMode == 2 && menu.mode != 12) {
					buildMenu(4);
					return;
				}
				showingMenu = false;
				game.fader.start(1, 3, 250L);
				pendingAction = 2;
				if (param == 22)
					GameCanvas.requestTrack(6, -1);
				break;

			case 1:
				buildMenu(3);
				break;

			// Ends a challenge run and returns to screen 1 with the game paused.
			case 109:
				active = false;
				game.setPendingScreen(1);
				GameCanvas.paused = true;
				break;

			case 9:
				buildMenu(2);
				break;

			// Turns music off and swaps the item so that it offers to turn music back on. Case 16
			// does the reverse.
			case 15:
				GameCanvas.musicEnabled = false;
				GameCanvas.cancelMusic();
				menu.setItem(actionId, GameCanvas.texts[16], 16);
				break;

			case 16:
				GameCanvas.musicEnabled = true;
				GameCanvas.requestTrack(4, 1);
				menu.setItem(actionId, GameCanvas.texts[15], 15);
				break;

			// Swaps only the item's label and id, and changes no setting.
			case 24:
				menu.setItem(actionId, GameCanvas.texts[25], 25);
				break;

			case 25:
				menu.setItem(actionId, GameCanvas.texts[24], 24);
				break;

			// Closing an unlock message shows the normal story result menu.
			case 84:
			case 85:
			case 86:
				buildMenu(2);
				break;

			// Saves the answer to the hints question and closes the menu the same way as the
			// choices above. Only the yes answer also requests track 6.
			case 91:
				game.gameState.hintsEnabled = true;
				game.gameState.hintsPrompt = false;
				game.saveGame();
				showingMenu = false;
				game.fader.start(1, 3, 250L);
				pendingAction = 2;
				GameCanvas.requestTrack(6, -1);
				break;

			case 92:
				game.gameState.hintsEnabled = false;
				game.gameState.hintsPrompt = false;
				game.saveGame();
				showingMenu = false;
				game.fader.start(1, 3, 250L);
				pendingAction = 2;
				break;
		}
	}

	final void onSelectionChanged() {
		GameCanvas.playTrack(5);
	}

	/**
	 * Starts a fresh five-second combo. Because the multiplier is reset to 1 unless it is already
	 * 1 during a live combo, it always ends equal to value, narrowed to a byte.
	 */
	final void setCombo(int value) {
		if (comboTimer <= 0 || comboMultiplier != 1) {
			comboMultiplier = 1;
		}

		comboTimer = 5000;
		comboMultiplier *= value;
	}

	/**
	 * In modes other than 2, adds 100 points, multiplied by the combo while comboTimer is above 0.
	 * For example, a combo of 3 gives 300.
	 */
	final void onEffectFinished() {
		if (GameCanvas.playMode != 2) {
			game.bonusesCollected++;
			game.points += 100 * (comboTimer > 0 ? comboMultiplier : 1);
		}
	}

	/**
	 * In modes 0 and 1, finds the coin slot whose block matches the player's current block and
	 * sets that bit in the level's collected flags; slot 0 is used when none match. The coin is
	 * worth 500 points, multiplied by the combo, so a combo of 2 gives 1000. Modes 2 and 3 add 1
	 * point instead.
	 */
	final void awardCoin() {
		game.coinsCollected++;
		if (GameCanvas.playMode != 2 && GameCanvas.playMode != 3) {
			int block = world.player.getCurrentObject();
			int slot = 0;
			for (int j = 0; j < 3; j++)
				if (world.coinBlocks[j] == block)
					slot = j;

			try {
				game.gameState.collectedFlags[game.level] |= 1 << slot;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			game.points += 500 * (comboTimer > 0 ? comboMultiplier : 1);

		} else {

			game.points += 1;
		}
	}

	/**
	 * Triggered by a block and a slot, it shows a tutorial hint only when hints are enabled. It
	 * first resets every hint field to its default, then applies the text and positions for the
	 * current level. The pairs that clear keysEnabled are the ones listed in blockedCollisions, so
	 * they switch input off without showing a hint.
	 */
	final void onCollision(int block, int slot) {
		if (!game.gameState.hintsEnabled)
			return;

		hintActive = true;
		animFrame = 0;
		introPhase = true;
		hintX = -9999;
		hintY = -9999;
		hintOffsetX = -9999;
		hintOffsetY = -9999;
		hintIcon = 0;
		iconX = 120;
		iconY = 160;
		hintButton = 53;
		hintButtonArg = 0;

		switch (game.level) {
			case 0:
				if (block == 0 && slot == 1)
					keysEnabled = false;
				if (block == 1) {
					messageBox.setText(GameCanvas.texts[68]);
					hintX = 92;
					hintY = 223;
					hintOffsetX = -11;
					hintOffsetY = 345;
					hintIcon = 5;
					hintButton = 52;
					hintButtonArg = 3;
				}
				if (block == 3) {
					messageBox.setText(GameCanvas.texts[103]);
					hintX = 92;
					hintY = 223;
					hintOffsetX = -9;
					hintOffsetY = 344;
					hintIcon = 6;
					hintButton = 54;
					hintButtonArg = 4;
				}
				if (block == 4) {
					messageBox.setText(GameCanvas.texts[104]);
					hintX = 92;
					hintY = 223;
					hintOffsetX = -10;
					hintOffsetY = 345;
					hintIcon = 3;
					hintButton = 50;
					hintButtonArg = 5;
				}
				if (block == 2) {
					messageBox.setText(GameCanvas.texts[105]);
					hintX = 92;
					hintY = 223;
					hintOffsetX = -11;
					hintOffsetY = 345;
					hintIcon = 7;
					hintButton = 56;
					hintButtonArg = 6;
					keysEnabled = true;
				}
				if (block == 7)
					messageBox.setText(GameCanvas.texts[69]);
				if (block == 16)
					messageBox.setText(GameCanvas.texts[70]);
				break;

			case 1:
				if (block == 11 && slot == 5)
					keysEnabled = false;
				if (block == 3) {
					messageBox.setText(GameCanvas.texts[74]);
					hintX = 91;
					hintY = 188;
				}
				if (block == 11 && slot == 2) {
					hintX = 186;
					hintY = 198;
					messageBox.setText(GameCanvas.texts[81]);
					keysEnabled = true;
				}
				break;

			case 2:
				if (block == 5)
					messageBox.setText(GameCanvas.texts[75]);
				break;

			case 3:
				if (block == 4 && slot == 6)
					keysEnabled = false;
				if (block == 4 && slot == 2) {
					hintX = 92;
					hintY = 170;
					messageBox.setText(GameCanvas.texts[73]);
					keysEnabled = true;
				}
				break;

			case 4:
				if (block == 4) {
					hintX = 85;
					hintY = 224;
					messageBox.setText(GameCanvas.texts[77]);
				}
				if (block == 5) {
					hintX = 125;
					hintY = 199;
					messageBox.setText(GameCanvas.texts[78]);
				}
				break;

			case 6:
				if (block == 2)
					messageBox.setText(GameCanvas.texts[76]);
				break;

			case 8:
				if (block == 6) {
					hintX = 35;
					hintY = 122;
					messageBox.setText(GameCanvas.texts[79]);
				}
				break;

			case 10:
				if (block == 3) {
					hintX = 219;
					hintY = 153;
					messageBox.setText(GameCanvas.texts[80]);
				}
				if (block == 0 && slot == 34)
					keysEnabled = false;
				if (block == 5 && slot == 2) {
					hintX = 154;
					hintY = 186;
					messageBox.setText(GameCanvas.texts[82]);
					keysEnabled = true;
				}
				break;

			default:
				break;
		}
		// Pairs listed in blockedCollisions for this level end the hint at once. The
		// keysEnabled changes made above are kept.
		if (game.level < blockedCollisions.length)
			for (int n = 0; n < blockedCollisions[game.level].length; n++)
				if (blockedCollisions[game.level][n][0] == block && blockedCollisions[game.level][n][1] == slot) {
					hintActive = false;
					return;
				}

	}

	/**
	 * Finds the group containing game.level, where levelStart[k] - 1 is the last level of group k.
	 * It returns 2 if the group's final level is done without enough collected items, 3 if it is
	 * done with enough, 1 if enough items were gathered before the end and unlock the group early,
	 * and 0 otherwise.
	 */
	private int nextRoundAction() {
		int level = 0;
		boolean reached = false;
		// Scans the group boundaries in order. For example, with levelStart[1] = 10, level 9
		// matches k = 1 as that group's last level, while level 4 matches k = 1 as an earlier
		// level.
		for (int k = 1; k < GameCanvas.worldCount + 1; k++)
			if (game.level < game.levelStart[k] - 1) {
				level = k;
				break;
			}
			else if (game.level == game.levelStart[k] - 1) {
				level = k;
				reached = true;
				break;
			}
		// Converts the 1-based k into the 0-based group index used by levelRequired and
		// unlockedLevels.
		level--;
		if (reached && game.countCollected() < game.levelRequired[level])
			return 2;
		if (reached && game.countCollected() >= game.levelRequired[level]) {
			game.gameState.unlockedLevels[level]++;
			return 3;
		}
		// An early unlock happens only once, while the group's unlocked count still equals
		// levelStart[level] - 1.
		if (!reached && game.countCollected() >= game.levelRequired[level] && game.gameState.unlockedLevels[level] == game.levelStart[level] - 1) {
			game.gameState.unlockedLevels[level]++;
			return 1;
		}
		return 0;
	}

}
