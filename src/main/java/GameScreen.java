/*
 * Runs the whole game screen as a scene machine. setNextState queues a scene id, and update
 * switches scenes through exitState and enterState. After that, update and render dispatch on the
 * current id to one of seven scenes: splash, loading bar, main menu, asset loading, map play, game
 * over or foreword. Map play joins TileMapScene with the player's action state machine, the combat
 * formulas, the HUD and the MenuScreen overlay. Almost all state is static and shared with
 * TileMapScene, GameData, MenuScreen and SmsPurchase. recalcStats rebuilds the player's stats
 * whenever level, gear or buffs change, and options and progress are kept as two byte records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Listens for TextBox commands during name entry and for media events, so that looping music can
 * restart. The static instance is the handle attached to each sound player as its listener.
 */
public final class GameScreen extends GameBase implements CommandListener, PlayerListener {

	/**
	 * While this is set, hurtPlayer returns before any damage is applied.
	 */
	public static boolean cheatOn = false;
	/**
	 * Current scene id.
	 */
	public static byte state = -1;
	/**
	 * update compares this with state at the start of every frame. A value written in the middle
	 * of a frame therefore takes effect only on the next update call.
	 */
	public static byte nextState = 0;
	/**
	 * Counts frames since the current scene was entered; enterState resets it to 0.
	 */
	public static int frameCount = 0;
	/**
	 * Set while a scene switch is in progress; rendering is skipped meanwhile.
	 */
	public static boolean loading = true;
	/**
	 * Image slots are fixed by index across the class. Slot 0 holds the splash, the HUD and item
	 * sheets come from updateGameAssets, slot 11 holds the soft-key icons and slot 25 the current
	 * speaker's head portrait.
	 */
	public static Image[] images = new Image[35];
	public static Image[] menuImages = new Image[9];
	public static Image gameOverImage = null;
	/**
	 * Serves as a frame countdown during the splash. In both loading scenes it is the step counter
	 * from 8 to 50, which drawLoadingBar turns into the filled width.
	 */
	public static int loadStep = 0;
	public static GameScreen instance = null;
	public static byte menuFlag = 0;
	/**
	 * Speaker whose head image is held in images[25]. drawPortrait reloads only when the speaker
	 * changes, and -1 forces a load on first use.
	 */
	public static byte headIndex = -1;
	/**
	 * checkCondition uses this to tell the first call of a dialog script, which opens the text,
	 * from later calls, which advance it.
	 */
	public static boolean dialogShown = false;
	/**
	 * Pixel offset of the in-map dialog crawl; advanceDialog moves it and drawDialog reads it.
	 */
	public static int textScroll = 0;
	public static boolean dialogActive = false;
	/**
	 * 0 while the logo images are shown, 1 while the sound on/off question waits for a key.
	 */
	public static byte splashPhase = 0;
	/**
	 * Selects the main-menu page: 0 item list, 1 help, 2 volume, 3 about, 4 name entry, 5
	 * load-failure message, and 6, 11 and 12 the three story pages.
	 */
	public static int subState = 0;
	public static int menuIndex = 0;
	/**
	 * In subState 4 this is the name-entry phase: 0 runs the confirm dialog and 1 waits for the
	 * TextBox. In the story pages and the foreword it is the crawl offset in pixels.
	 */
	public static int dialogScroll = 0;
	/**
	 * Set when the menu loaded a save, so the asset loader calls resumeGame instead of newGame.
	 */
	public static boolean resumeSaved = false;
	/**
	 * Frame of the five-step title sparkle cycle. The value 0 picks a new random position in
	 * sparkX and sparkY.
	 */
	public static short animStep = 0;
	public static short sparkX = 0;
	public static short sparkY = 0;
	public static final int[] cheatCode = {};
	public static int cheatPos = 0;
	public static short level = 1;
	/**
	 * Experience within the current level. gainExp resets it to 0 on a level up, and nextExp holds
	 * the threshold from computeNextExp.
	 */
	public static int exp = 0;
	public static int nextExp = 1;
	public static short mp = 0;
	public static short maxMp = 1;
	public static int gold = 0;
	/**
	 * Unspent attribute points, three per level gained. The HUD blinks a tip while any remain.
	 */
	public static short attributePoints = 0;
	public static short baseStr = 10;
	public static short baseDef = 8;
	public static short baseAgi = 3;
	public static short baseLuck = 0;
	/**
	 * These totals are derived and rebuilt from scratch by recalcStats. Anything written to them
	 * directly is lost at the next equip, level up or buff.
	 */
	public static short totalAttack = 0;
	public static short totalDefense = 0;
	public static short totalSpeed = 0;
	public static short dodgeRate = 0;
	/**
	 * Kept in tenths of a percent. damageEnemy compares a roll with critRate / 10, so the base 20
	 * gives a threshold of 2, and each crit point on gear adds 10 here.
	 */
	public static short critRate = 20;
	/**
	 * Extra damage percent on a critical hit; 100 doubles the hit.
	 */
	public static short critDamage = 100;
	public static short expBonus = 0;
	public static short dropBonus = 0;
	public static short drainPercent = 0;
	/**
	 * Multiplies every experience gain in killEnemy. It is raised through applyPurchase and stored
	 * with the options, not with the save.
	 */
	public static short expMultiplier = 1;
	public static short skillPoints = 0;
	/**
	 * Consumable items, handled through Inventory; equipment is kept separately in items and
	 * equipped.
	 */
	public static Inventory bag = new Inventory(30, GameData.itemCapacity);
	/**
	 * Equipment held but not worn. Each row is an equipment id followed by three socket attribute
	 * ids, and -1 marks an empty row or socket.
	 */
	public static int[][] items = new int[30][4];
	/**
	 * Worn equipment, one row per slot index from GameData.getEquipSlot, with the same four-column
	 * layout as items.
	 */
	public static int[][] equipped = new int[5][4];
	/**
	 * Skill ids bound to the four skill keys, -1 for none.
	 */
	public static int[] skillIds = new int[4];
	/**
	 * Cooldown counter for each skill slot. -1 means ready; useSkill sets 0, and drawSkillSlot
	 * counts up until the skill's cooldown has passed.
	 */
	public static int[] skillTimers = new int[4];
	/**
	 * The slot used last. The charged action 30 reads it to know which key must stay held.
	 */
	public static int selectedSkill = -1;
	/**
	 * Two quick-use slots. Each holds an item id (-1 for none) and the bag count that
	 * refreshQuickItems caches for the HUD.
	 */
	public static int[][] quickItems = new int[2][2];
	/**
	 * 0 while the map is played directly; any other value routes update and draw through
	 * menuPanel.
	 */
	public static byte subScreen = 0;
	public static MenuScreen menuPanel = null;
	/**
	 * Produces one white frame: drawMap clears it right after filling the screen.
	 */
	public static boolean flashScreen = false;
	public static Image miniMap = null;
	/**
	 * Direction last applied while walking, so that a held key re-sets the facing only when the
	 * direction changes.
	 */
	public byte lastDir = -1;
	/**
	 * Frames the popup has been shown, or -1 when there is none. drawPopup counts it up and clears
	 * it after 20.
	 */
	public static int popupTimer = -1;
	public static byte popupType = 0;
	public static int popupNumber = 0;
	/**
	 * HUD panel: 0 hidden, 1 shown, 2 sliding in, 3 sliding out.
	 */
	public static int panelSlide = 1;
	/**
	 * Frame of the current HUD slide, from 0 to 7, or -1 when no slide is running.
	 */
	public static int panelTick = 0;
	/**
	 * Hits in the current combo, with comboTimer counting frames since the last hit. damageEnemy
	 * restarts the timer, and drawHud drops the combo after 10 quiet frames.
	 */
	public static byte comboCount = 0;
	public static byte comboTimer = 0;
	/**
	 * Script 0 writes the value 5, which is saved in the options record. resumeGame then restarts
	 * at the opening map once and writes it back to 0.
	 */
	public static byte pendingEvent = 0;
	public static String[] textLines = null;
	public static short textTopLine = 0;
	public static boolean canScrollDown = false;
	public static boolean canScrollUp = false;
	/**
	 * Set by the first looping playSound call and not cleared anywhere in this class. playerUpdate
	 * therefore restarts currentSound at every end of media.
	 */
	public static boolean loopMusic = false;
	/**
	 * Control of the track started last. It is dropped whenever a track is released, so setVolume
	 * never touches a closed player.
	 */
	public static VolumeControl volumeControl = null;
	/**
	 * Volume, 0..100.
	 */
	public static int volume = 50;
	public static String[] soundPaths;
	/**
	 * Index of the looping track now playing. pausedSound holds the track to resume when the
	 * volume comes back from 0.
	 */
	public static int currentSound = -1;
	public static int pausedSound = -1;
	public static Player[] players;
	/**
	 * Stays null while the TextBox is open. commandAction stores the entry or an empty string, and
	 * updateMenu polls for that change.
	 */
	String inputText;
	TextBox textBox;
	/**
	 * These flags are granted by purchases and saved in the options record. fastText and showHints
	 * keep beginLoading from offering the same purchase again on maps 33 and 40.
	 */
	public static boolean skipIntro = false;
	public static boolean autoSave = false;
	public static boolean fastText = false;
	public static boolean showHints = false;
	public static boolean extraSkill = false;

	/**
	 * Registers this canvas as instance before anything else, because createPlayer attaches
	 * instance as the media listener. It then fixes the screen settings and reads the resource
	 * index.
	 */
	public GameScreen(Main owner) {
		super(owner);
		instance = this;
		setFullScreenMode(true);
		initSettings();
		if (UiHelper.hasXConnection()) {
			GameBase.exitGame();
		}
		ResourceLoader.loadIndex();
	}

	/**
	 * Hard-codes a 128 by 160 screen with 16-pixel tiles and no top offset, so the viewport is the
	 * full screen.
	 */
	private void initSettings() {
		GameData.screenWidth = 128;
		GameData.screenHeight = 160;
		GameData.offsetMinX = -6;
		GameData.offsetMinY = -7;
		GameBase.leftHanded = true;
		TileMapScene.setCanvas(this);
		GameData.setTileSize(16);
		GameData.viewAnchorY = 0;
		GameData.setViewport(GameData.screenWidth, GameData.screenHeight - GameData.viewAnchorY);
		GameData.useScrollBuffer = true;
		GameBase.setFrameDelay(12);
		GameData.imageExtension = ".png";
		GameData.packed = true;
		TileMapScene.packedMaps = false;
		TileMapScene.packedTilesets = true;
		TileMapScene.setSpawnTable(new byte[]{});
		// One flag per chest. chestDrops holds two entries per chest, hence the halving, and
		// saveGame writes these flags in this order.
		GameData.chestOpened = new boolean[GameData.chestDrops.length / 2];
		// Class.forName throws when the class is absent, so the empty catch leaves the flag false.
		try {
			// Nokia devices expose their extended graphics API
			if (Class.forName("com.nokia.mid.ui.DirectGraphics") != null) {
				GameData.hasNokiaUi = true;
			}
		} catch (Exception e) {
		}
		TileMapScene.setIdMap(new byte[]{});
	}

	/**
	 * Sound stops whenever the canvas is hidden. While a purchase is open nothing else changes.
	 * During map play the menu panel opens on screen 13, so updateMap stops running the scene
	 * until the panel closes, and the repaint calls draw that state at once.
	 */
	public final void hideNotify() {
		super.hideNotify();
		stopAllPlaying();
		if (SmsPurchase.state != -1) {
			return;
		}
		if (state == 8 && subScreen == 0) {
			setMode((byte) 1);
			menuPanel.setScreen((byte) 13);
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Only the title music is resumed here, and only once a looping track has been started; map
	 * music waits for endLoading.
	 */
	public final void showNotify() {
		super.showNotify();
		if (state == 2 && loopMusic) {
			playSound(0, true);
		}
	}

	public final void shutdown() {
		releaseAllSounds();
	}

	/**
	 * The order matters. The input lock and the purchase overlay take over the whole frame, then a
	 * pending scene switch runs before the scene update. loading stays true across exitState and
	 * enterState so render skips the half-built scene. gc runs between freeing old assets and
	 * loading new ones, and resetInputState keeps the key that caused the switch from acting again
	 * in the new scene.
	 */
	public final void update() {
		if (GameBase.inputLocked) {
			return;
		}
		if (SmsPurchase.state != -1) {
			SmsPurchase.update();
			return;
		}
		if (nextState != state) {
			loading = true;
			exitState();
			System.gc();
			state = nextState;
			enterState();
			GameBase.resetInputState();
			loading = false;
		}
		frameCount++;
		switch (state) {
			case 0:
				updateSplash();
				break;
			case 1:
				updateLoadingScreen();
				break;
			case 2:
				updateMenu();
				break;
			case 7:
				updateGameAssets();
				break;
			case 8:
				updateMap();
				break;
			case 9:
				updateGameOver();
				break;
			case 10:
				tickForeword();
				break;
			default:
				break;
		}
	}

	public final void render(Graphics g) {
		// Skipped while a scene switch runs, so nothing is drawn with released images.
		if (loading) {
			return;
		}
		if (SmsPurchase.state != -1) {
			SmsPurchase.render(g);
			return;
		}
		switch (state) {
			case 0:
				drawSplash(g);
				break;
			case 1:
				drawLoadingBar(g);
				break;
			case 2:
				drawMenu(g);
				break;
			case 7:
				drawGameAssets(g);
				break;
			case 8:
				drawMap(g);
				break;
			case 9:
				drawGameOver(g);
				break;
			case 10:
				drawForeword(g);
				break;
			default:
				break;
		}
	}

	/**
	 * Clears the player's health bar and any popup, then hides the HUD either at once or by
	 * sliding it out.
	 */
	public final void setFadeTransition(boolean immediate) {
		BattleUnit player = (BattleUnit) TileMapScene.player;
		player.healthBarTimer = -1;
		popupTimer = -1;
		hidePanel(immediate);
	}

	/**
	 * Runs before a map loads. It frees actor animations unless they are listed in
	 * persistentActors, chooses the palette filter by map, and may open a purchase offer.
	 */
	public final void beginLoading() {
		// release every actor template that is not kept across maps
		for (int i = 0; i < TileMapScene.anims.length; i++) {
			// An index found in persistentActors keeps its frames loaded across the map change.
			boolean persistent = false;
			for (int j = 0; j < GameData.persistentActors.length; j++) {
				if (i == GameData.persistentActors[j]) {
					persistent = true;
					break;
				}
			}
			if (!persistent && TileMapScene.anims[i] != null) {
				TileMapScene.anims[i].release();
			}
		}
		System.gc();
		// Outside maps 1 to 4, 36 and 37, the filter follows menuFlag when it is 1. On those maps
		// a set menuFlag switches the filter back to 0. Scripts 2, 3 and 6 clear menuFlag.
		if (TileMapScene.mapId != 1 && TileMapScene.mapId != 2 && TileMapScene.mapId != 3 && TileMapScene.mapId != 4
				&& TileMapScene.mapId != 36 && TileMapScene.mapId != 37) {
			if (menuFlag == 1) {
				TileMapScene.setPaletteFilter(menuFlag);
			}
		} else if (menuFlag == 1) {
			TileMapScene.setPaletteFilter(0);
		}
		// Map 33 offers purchase 8 and map 40 offers purchase 26, until the matching flag
		// (fastText or showHints) has been bought. applyPurchase sets those flags, and
		// onPurchaseClosed returns to the title for both ids.
		if (TileMapScene.mapId == 33 || TileMapScene.mapId == 40) {
			int purchaseId;
			if (TileMapScene.mapId == 33) {
				if (fastText) {
					return;
				}
				purchaseId = 8;
			} else {
				if (TileMapScene.mapId != 40 || showHints) {
					return;
				}
				purchaseId = 26;
			}
			SmsPurchase.start(purchaseId);
		}
	}

	/**
	 * Runs after a map loads. The player stands idle, the HUD slides in, the pet is respawned if
	 * learned, and popup 7 shows the area name.
	 */
	public final void endLoading() {
		TileMapScene.player.setSpeed(0);
		TileMapScene.player.setAction(0, false);
		showPanel();
		spawnPet();
		setPopup((byte) 7, 0);
		// mini map for the Map tab: one pixel a tile, light where the player can walk, dark where blocked
		int[] tiles = new int[TileMapScene.mapCols * TileMapScene.mapRows];
		// For example, a 20 by 15 map gives 300 pixels, with pixel i covering column i % 20 and
		// row i / 20. Collision value 1 gets the first colour and anything else the second.
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = TileMapScene.getCollision(0, i % TileMapScene.mapCols, i / TileMapScene.mapCols) == 1 ? 8085572 : 15852240;
		}
		miniMap = Image.createRGBImage(tiles, TileMapScene.mapCols, TileMapScene.mapRows, false);
		// Map 0 has its own looping track 2; leaving for any other map releases that player.
		if (TileMapScene.mapId == 0) {
			playSound(2, true);
			return;
		}
		releaseSound(2);
	}

	public final void drawFrame(Graphics g, int x, int y, int width, int height) {
		super.drawFrame(g, x, y, width, height);
	}

	/**
	 * Draws the label twice, first one pixel down-right in the shadow colour and then in place,
	 * which gives a drop shadow.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(12294502);
		GameBase.drawLabel(g, text, x + 1, y + 1, anchor, false);
		g.setColor(5583616);
		GameBase.drawLabel(g, text, x, y, anchor, true);
	}

	/**
	 * The y offset cycles through 0, 1 and 2 with the global frame counter, so the arrow bobs.
	 */
	public final void drawNextArrow(Graphics g) {
		drawArrow(g, GameData.screenWidth - 10, GameData.screenHeight - 5 - GameBase.frameCounter % 3, 4, 13277762, 15185501);
	}

	/**
	 * Side 0 puts the portrait at the left edge with the name box to its right; side 1 puts both
	 * against the right edge. The name box is 20 pixels tall and ends at y, and the portrait's
	 * bottom sits one pixel below y.
	 */
	public final void drawPortrait(Graphics g, byte side, int y, byte speaker) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int x = 0;
		if (side == 1) {
			x = GameData.screenWidth;
		}
		if (GameData.characterIndexes[speaker] != -1) {
			// The portrait is reloaded only when the speaker changes. A failed load leaves
			// images[25] null, and then only the name box is drawn.
			if (speaker != headIndex) {
				images[25] = ResourceLoader.loadImage("head_" + GameData.characterIndexes[speaker] + ".png",
						false, 0, 0);
				headIndex = speaker;
			}
			if (images[25] != null) {
				if (side == 0) {
					g.drawImage(images[25], x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(4795926);
					x += images[25].getWidth();
				} else {
					x = GameData.screenWidth - images[25].getWidth();
					g.drawImage(images[25], x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(4795926);
				}
			}
		}
		String name = GameData.characterNames[speaker];
		// Speaker 0 is the player, whose name can be changed in the menu, so playerName replaces
		// the table entry.
		if (speaker == 0) {
			name = GameBase.playerName;
		}
		// The width is the text plus 5 pixels of padding on each side. For side 1 the box moves
		// left by this width, so it ends where the portrait starts.
		int width = UiHelper.defaultFont.stringWidth(name) + 10;
		if (side == 1) {
			x = x - width;
		}
		int top = y - 20;
		g.setClip(x, top, width, 20);
		g.setColor(221, 204, 153);
		g.fillRect(x, top, width, 20);
		g.setColor(4795926);
		g.drawRect(x, top, width - 1, 20);
		x = x + 5;
		// (20 - fontHeight) >> 1 centres the text in the 20-pixel box. With a 12-pixel font the
		// text starts 1 + 4 = 5 pixels below the box top.
		UiHelper.drawOutlinedString(g, name, x, top + 1 + (20 - UiHelper.fontHeight >> 1),
				Graphics.TOP | Graphics.LEFT, 12294502, 5583616, 0);
	}

	/**
	 * The text appears only once UiHelper reports the fully black state, so it never shows over a
	 * fading scene.
	 */
	public final void drawLoading(Graphics g) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(16777215);
		if (UiHelper.getState() == UiHelper.STATE_BLACK) {
			g.drawString("\u0110ang ta\u0309i...", GameData.screenWidth >> 1,
					(GameData.screenHeight >> 1) - (UiHelper.spacing + UiHelper.fontHeight), Graphics.HCENTER | Graphics.TOP);
			g.setColor(16776960);
			g.drawString("M\u1eb9o: quy\u1ec1n m\u1ec1m tr\u1ecdng \u0111i\u1ec3m", GameData.screenWidth >> 1,
					GameData.screenHeight - UiHelper.fontHeight * 2 - 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u0110\u1ec3 m\u1edf game cheats", GameData.screenWidth >> 1,
					GameData.screenHeight - UiHelper.fontHeight - 2, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Runs one scripted step and is called again each frame until it returns true. Dialog cases
	 * open their text on the first call and then advance it on each call until drawDialog clears
	 * dialogActive. Menu cases open a panel and finish at once.
	 */
	public final boolean checkCondition(byte script) {
		switch (script) {
			case 9:
				if (!dialogShown) {
					showDialog("");
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			case 8:
				if (!dialogShown) {
					showDialog("N\u1eb7ng c\u01a1 th\u1ec3 ph\u1ea3i thu\u1ed9c trong c\u01a1 th\u1ec3 c\u1ee7a con t\u00e0u");
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			// Menu cases return true at once; the opened screen then takes over through subScreen.
			case 7:
				setMode((byte) 1);
				menuPanel.setScreen((byte) 21);
				return true;
			case 6:
				if (!dialogShown) {
					showDialog("");
					menuFlag = 0;
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			case 5:
				if (!dialogShown) {
					showDialog("");
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			case 4:
				setMode((byte) 1);
				menuPanel.setScreen((byte) 16);
				return true;
			case 3:
				if (!dialogShown) {
					showDialog("Ng\u00e0y h\u00f4m sau, Sofia \u0111\u1ec3 l\u00ean \u0111\u01b0\u1eddng");
					menuFlag = 0;
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			case 2:
				if (!dialogShown) {
					showDialog("Kh\u00e1c \u0111\u1ec3 con d\u1ea5u thanh g\u01b0\u01a1m th\u00e1nh cu\u1ed1i c\u00f9ng l\u00e0 g\u00ec?");
					menuFlag = 0;
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			case 1:
				if (!dialogShown) {
					showDialog("");
					dialogShown = true;
				} else {
					dialogShown = advanceDialog();
					if (!dialogShown) {
						return true;
					}
				}
				break;
			// Ends the chapter. Progress moves on, pendingEvent 5 makes the next resume start from
			// the opening map, both records are saved and the foreword scene is queued. This case
			// returns false.
			case 0:
				GameBase.progress++;
				pendingEvent = 5;
				saveGame();
				saveOptions();
				setNextState((byte) 10);
				break;
			default:
				System.out.println("call my script does not define");
				break;
		}
		return false;
	}

	/**
	 * Resets the crawl to scroll 0; drawDialog then draws the wrapped lines from
	 * UiHelper.lastLines.
	 */
	private static void showDialog(String text) {
		dialogActive = true;
		textScroll = 0;
		UiHelper.wrapText(text, null, GameData.screenWidth - 10);
	}

	/**
	 * Moves the crawl one pixel per call, or five while the attack key, up, down or the soft key
	 * chosen by handedness is held. The result is dialogActive, which only drawDialog clears once
	 * the last line has passed.
	 */
	private static boolean advanceDialog() {
		textScroll++;
		if (GameBase.isHeld(1048576) || GameBase.isHeld(2) || GameBase.isHeld(1)
				|| (GameBase.leftHanded && GameBase.isHeld(65536))
				|| (!GameBase.leftHanded && GameBase.isHeld(131072))) {
			textScroll += 4;
		}
		return dialogActive;
	}

	/**
	 * Line i is drawn at ty - textScroll + i * incrementY, so the lines rise as textScroll grows.
	 * For example, with a 160-pixel screen, a 12-pixel font and 2 pixels of spacing, incrementY is
	 * 14, the clip starts at top 50 and the first line starts at ty 108.
	 */
	private static void drawDialog(Graphics g) {
		if (!dialogActive) {
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		int half = GameData.screenHeight / 2;
		int top = 10 + (GameData.screenHeight - half >> 1);
		int incrementY = UiHelper.fontHeight + UiHelper.spacing;
		g.setClip(0, top, GameData.screenWidth, GameData.screenHeight - top);
		int ty = GameData.screenHeight - UiHelper.fontHeight - (GameData.screenHeight - half >> 1);
		int shift = textScroll;
		for (int i = 0; i < UiHelper.lastLines.length; i++) {
			int color1;
			int color2;
			int step;
			// lines reaching the top edge fade out
			if (ty - shift < top + incrementY) {
				// A line inside the band just below top changes colour as it keeps rising, which
				// fades it at the upper edge. Other lines take their colour from their own scroll
				// distance over their first incrementY pixels.
				color1 = 0;
				color2 = 16777215;
				step = shift - (ty - (top + incrementY));
			} else {
				color1 = 16777215;
				color2 = 0;
				step = shift;
			}
			g.setColor(UiHelper.blendColor(color1, color2, step, incrementY));
			g.drawString(UiHelper.lastLines[i], GameData.screenWidth >> 1, ty - shift, Graphics.HCENTER | Graphics.TOP);
			shift -= incrementY;
		}
		// Ends once the last line has crossed the fade band. With the numbers above and 3 lines,
		// the limit is 3 * 14 + 58 - 14 = 86 pixels of scroll.
		if (textScroll > UiHelper.lastLines.length * incrementY + (ty - top) - incrementY) {
			dialogActive = false;
		}
		drawSoftKeys(g, 0, -1, GameData.drawSoftKeyText);
	}

	/**
	 * Clips to a w by h window at (x, y) and shifts the whole image so its pixel (ix, iy) lands
	 * there, which draws one cell of a sprite sheet.
	 */
	public static void drawClipped(Graphics g, Image img, int x, int y, int ix, int iy, int iw, int ih) {
		g.setClip(x, y, iw, ih);
		g.drawImage(img, x - ix, y - iy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Icon mode takes cells from images[11]. leftKey 2 draws the cell at row 17 and rightKey 3
	 * stops after that, while leftKey 0 and rightKey 1 swap screen sides when leftHanded is false.
	 * Text mode draws confirmMenuItems labels, where -1 leaves a side empty, again mirrored by
	 * handedness.
	 */
	public static void drawSoftKeys(Graphics g, int leftKey, int rightKey, boolean textMode) {
		if (!textMode) {
			if (leftKey == 2) {
				drawClipped(g, images[11], 0, GameData.screenHeight - 11, 0, 17, 10, 11);
			}
			if (rightKey == 3) {
				return;
			}
			if (GameBase.leftHanded) {
				if (leftKey == 0) {
					drawClipped(g, images[11], 0, GameData.screenHeight - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, images[11], GameData.screenWidth - 9, GameData.screenHeight - 10, 0, 8, 9, 9);
				}
			} else {
				if (leftKey == 0) {
					drawClipped(g, images[11], GameData.screenWidth - 10, GameData.screenHeight - 10, 0, 0, 10, 8);
				}
				if (rightKey == 1) {
					drawClipped(g, images[11], 0, GameData.screenHeight - 10, 0, 8, 9, 9);
				}
			}
		} else {
			g.setColor(16777215);
			if (GameBase.leftHanded) {
				if (leftKey != -1) {
					g.drawString(GameData.confirmMenuItems[leftKey], 2, GameData.screenHeight - UiHelper.fontHeight - 2,
							Graphics.TOP | Graphics.LEFT);
				}
				if (rightKey == -1) {
					return;
				}
				g.drawString(GameData.confirmMenuItems[rightKey],
						GameData.screenWidth - g.getFont().stringWidth(GameData.confirmMenuItems[rightKey]) - 2,
						GameData.screenHeight - UiHelper.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				if (rightKey != -1) {
					g.drawString(GameData.confirmMenuItems[rightKey], 2, GameData.screenHeight - UiHelper.fontHeight - 2,
							Graphics.TOP | Graphics.LEFT);
				}
				if (leftKey == -1) {
					return;
				}
				g.drawString(GameData.confirmMenuItems[leftKey],
						GameData.screenWidth - g.getFont().stringWidth(GameData.confirmMenuItems[leftKey]) - 2,
						GameData.screenHeight - UiHelper.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Sets the scene to switch to on the next update.
	 */
	public static final void setNextState(byte s) {
		nextState = s;
	}

	/**
	 * Each scene id loads its assets here, and exitState mirrors it. Scenes 1 and 7 have nothing
	 * to free because they only drive loaders.
	 */
	private void enterState() {
		frameCount = 0;
		switch (state) {
			case 0:
				loadSplash();
				break;
			case 1:
				initMenuAssets();
				break;
			case 2:
				loadMenuAssets();
				break;
			case 7:
				initGameAssets();
				break;
			case 8:
				loadMap();
				break;
			case 9:
				loadGameOver();
				break;
			case 10:
				loadForeword();
				break;
			default:
				break;
		}
	}

	private void exitState() {
		switch (state) {
			case 0:
				unloadSplash();
				break;
			case 1:
				break;
			case 2:
				unloadMenuAssets();
				break;
			case 7:
				break;
			case 8:
				unloadMap();
				break;
			case 9:
				unloadGameOver();
				break;
			case 10:
				unloadForeword();
				break;
			default:
				break;
		}
	}

	/**
	 * The first createImage call sets a 5-second countdown. If it fails, the code falls back to
	 * sp.png with 3 seconds, then cp.png with 1 second, then straight to the sound question.
	 * updateSplash swaps to the later logos at the 3-second and 1-second marks. With 10 frames a
	 * second, the countdown starts at 50, sp.png appears at 30 and cp.png at 10.
	 */
	private static void loadSplash() {
		splashPhase = 0;
		GameBase.playerName = "Sofia";
		resetRoster();
		loadStep = GameBase.framesPerSecond * 2;
		boolean ok = true;
		try {
			images[0] = Image.createImage("");
			loadStep = GameBase.framesPerSecond * 5;
		} catch (Exception ex) {
			ok = false;
		}
		if (!ok) {
			try {
				images[0] = Image.createImage("/sp.png");
				loadStep = GameBase.framesPerSecond * 3;
			} catch (Exception ex) {
				try {
					images[0] = Image.createImage("/cp.png");
					loadStep = GameBase.framesPerSecond * 1;
				} catch (Exception exx) {
					splashPhase = 1;
				}
			}
		}
		// Options are read here, so the sound question can restore the saved volume and later
		// scenes see the bought flags.
		loadOptions();
	}

	private static void unloadSplash() {
		images[0] = null;
	}

	/**
	 * Counts frames down and swaps images at the marks; a cp.png that fails to load ends the logo
	 * phase early.
	 */
	private static void updateSplash() {
		if (splashPhase == 0) {
			if (loadStep > 0) {
				loadStep--;
				if (loadStep == GameBase.framesPerSecond * 3) {
					try {
						images[0] = null;
						images[0] = Image.createImage("/sp.png");
					} catch (Exception ex) {
					}
				} else if (loadStep == GameBase.framesPerSecond * 1) {
					try {
						images[0] = null;
						images[0] = Image.createImage("/cp.png");
					} catch (Exception ex) {
						splashPhase = 1;
					}
				}
			} else {
				splashPhase = 1;
			}
		} else if (splashPhase == 1) {
			// sound on / sound off question
			if (GameBase.isConfirmPressed()) {
				// Confirm turns sound on, restoring 50 only if the saved volume was 0; cancel
				// mutes. Either answer moves to the loading scene.
				if (volume == 0) {
					volume = 50;
				}
				setNextState((byte) 1);
			} else if (GameBase.isCancelPressed()) {
				volume = 0;
				setNextState((byte) 1);
			}
		}
	}

	/**
	 * Logos are centred on white. The question is drawn on black, with the two answers placed on
	 * the sides chosen by handedness.
	 */
	private static void drawSplash(Graphics g) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (splashPhase == 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			if (images[0] != null) {
				g.drawImage(images[0], GameData.screenWidth - images[0].getWidth() >> 1,
						GameData.screenHeight - images[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			}
		} else if (splashPhase == 1) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(16777215);
			g.drawString(GameData.confirmPrompts[0], GameData.screenWidth >> 1, GameData.screenHeight - UiHelper.fontHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			if (GameBase.leftHanded) {
				g.drawString(GameData.confirmMenuItems[4], 2, GameData.screenHeight - UiHelper.fontHeight - 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.confirmMenuItems[5], GameData.screenWidth - UiHelper.charWidth - 2,
						GameData.screenHeight - UiHelper.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(GameData.confirmMenuItems[5], 2, GameData.screenHeight - UiHelper.fontHeight - 2,
						Graphics.TOP | Graphics.LEFT);
				g.drawString(GameData.confirmMenuItems[4], GameData.screenWidth - UiHelper.charWidth - 2,
						GameData.screenHeight - UiHelper.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
			drawSoftKeys(g, 4, 5, true);
		}
	}

	private static void initMenuAssets() {
		// updateLoadingScreen adds 1 before checking, so starting at 8 gives one idle frame. Work
		// then runs at 10, 20, 30 and 40 on consecutive frames, because each step adds 9 and the
		// next increment lands on the next ten. The scene switch comes at 50.
		loadStep = 8;
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = null;
		}
	}

	/**
	 * Spreads one-time setup over several frames, so the bar redraws between the heavy steps: data
	 * tables, the object pool and the player, then the sound players. The menu panel is created
	 * once and reused afterwards.
	 */
	private void updateLoadingScreen() {
		loadStep++;
		switch (loadStep) {
			case 10:
				if (menuPanel == null) {
					menuPanel = new MenuScreen(this);
				}
				GameData.loadData("");
				loadStep += 9;
				break;
			case 20:
				// Every object slot gets a BattleUnit, which lets the casts of
				// TileMapScene.objects entries and the player to BattleUnit hold elsewhere.
				BattleUnit[] units = new BattleUnit[TileMapScene.maxObjects];
				for (int i = 0; i < TileMapScene.maxObjects; i++) {
					units[i] = new BattleUnit();
				}
				TileMapScene.init(GameData.animationFiles, units);
				clearSkills();
				clearItemSlots();
				setupPlayer();
				TileMapScene.setCameraTarget(TileMapScene.player, -1, -1, true);
				loadStep += 9;
				break;
			case 30:
				loadStep += 9;
				break;
			case 40:
				loadSounds(GameData.soundFiles);
				loadStep += 9;
				break;
			case 50:
				setNextState((byte) 2);
				break;
			default:
				break;
		}
	}

	/**
	 * The bar is built from 50 cells of dx pixels each. For example, a 50-pixel text gives w 80
	 * and dx 1, so the bar is 50 pixels wide at x = (128 - 80) / 2 + 30 / 2 = 39, centred at 64.
	 * loadStep 30 fills 30 of those cells.
	 */
	private static void drawLoadingBar(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		int elementY = GameData.screenHeight >> 1;
		g.setColor(16777215);
		g.drawString("\u0110ang ta\u0309i...", GameData.screenWidth >> 1, elementY - (UiHelper.spacing + UiHelper.fontHeight),
				Graphics.HCENTER | Graphics.TOP);
		int w = UiHelper.defaultFont.stringWidth("\u0110ang ta\u0309i...") + 30;
		int dx = w / 50;
		int filled = loadStep * dx;
		int x = (GameData.screenWidth - w >> 1) + (w % 50 >> 1);
		g.setColor(16777215);
		g.drawRect(x, elementY, dx * 50, 3);
		g.fillRect(x, elementY, filled, 3);
		g.drawRect(x - 15, elementY - 30, dx * 50 + 30, 40);
		drawSoftKeys(g, -1, -1, GameData.drawSoftKeyText);
	}

	/**
	 * Resets the menu to its first page and starts the looping title track 0. A failed image load
	 * stops the remaining loads, and drawMenu checks the images it draws for null.
	 */
	private static void loadMenuAssets() {
		subState = 0;
		menuIndex = 0;
		dialogScroll = 0;
		resumeSaved = false;
		try {
			images[11] = ResourceLoader.loadImage("softkey" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[0] = ResourceLoader.loadImage("menu_bg" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[5] = ResourceLoader.loadImage("foreword" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[6] = ResourceLoader.loadImage("foreword_1" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[7] = ResourceLoader.loadImage("foreword_2" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[8] = ResourceLoader.loadImage("foreword_3" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[4] = ResourceLoader.loadImage("menu_string" + GameData.imageExtension, GameData.packed, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		playSound(0, true);
	}

	/**
	 * Frees the title music and the menu images before the next scene loads its own.
	 */
	private static void unloadMenuAssets() {
		releaseSound(0);
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Runs the page chosen by subState. The list wraps over six items (0 to 5), confirm runs the
	 * chosen item, and each sub page returns to the list on cancel.
	 */
	private void updateMenu() {
		if (subState == 0) {
			if (GameBase.isPressed(4)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 5;
				}
			} else if (GameBase.isPressed(8)) {
				menuIndex++;
				if (menuIndex > 5) {
					menuIndex = 0;
				}
			}
			if (GameBase.isConfirmPressed()) {
				if (menuIndex == 0) {
					GameBase.playerName = "Sofia";
					menuPanel.showDialog(GameBase.playerName, GameData.confirmPrompts[2]);
					subState = 4;
				} else if (menuIndex == 1) {
					// A failed or absent save shows confirmPrompts[1] in subState 5. A loaded save
					// sets resumeSaved and goes to the game loader.
					if (!loadGame()) {
						menuPanel.showMessage(GameData.confirmPrompts[1]);
						subState = 5;
					} else {
						resumeSaved = true;
						setNextState((byte) 7);
					}
				} else if (menuIndex == 2) {
					subState = 2;
				} else if (menuIndex == 3) {
					showText("Ph\u00edm m\u0169i t\u00ean: \u0111i|Ph\u00edm gi\u1eefa: t\u1ea5n c\u00f4ng, n\u00f3i chuy\u1ec7n|Ph\u00edm 1, 3, 7, 9: k\u1ef9 n\u0103ng|Ph\u00edm *, #: v\u1eadt ph\u1ea9m|Ph\u00edm m\u1ec1m tr\u00e1i: menu|Ph\u00edm m\u1ec1m ph\u1ea3i: c\u1eeda h\u00e0ng", GameData.screenWidth - 8);
					subState = 1;
				} else if (menuIndex == 4) {
					showText("Huy\u00ea\u0301t Ki\u1ebfm VH by Translator download game va\u0300 \u01b0\u0301ng du\u0323ng VH ta\u0323i http://portal.example/wap va\u0300 http://store.example",
							GameData.screenWidth - 8);
					subState = 3;
				} else if (menuIndex == 5) {
					GameBase.exitGame();
				} else if (menuIndex == 6) {
					try {
						GameBase.exitGame();
						GameBase.midlet.platformRequest("http://games.example/game/idx.do?");
					} catch (Exception e) {
					}
				}
			}
			// Cheat code input
			if (cheatPos < cheatCode.length && GameBase.isPressed(cheatCode[cheatPos])) {
				cheatPos++;
				if (cheatPos == cheatCode.length) {
					System.out.println("cheat");
					cheatOn = true;
					if (cheatOn) {
						GameBase.playerName = "";
					}
					cheatPos = 0;
				}
			} else if (GameBase.isAnyKeyPressed()) {
				cheatPos = 0;
			}
		} else if (subState == 1) {
			scrollText();
			if (GameBase.isCancelPressed()) {
				subState = 0;
			}
		} else if (subState == 2) {
			updateVolume();
			if (GameBase.isCancelPressed()) {
				saveOptions();
				subState = 0;
			}
		} else if (subState == 3) {
			scrollText();
			if (GameBase.isCancelPressed()) {
				subState = 0;
			}
		} else if (subState == 4) {
			// name input
			if (dialogScroll == 0) {
				// Phase 0 runs the confirm dialog. Result 0 starts the story crawl, 1 opens the
				// TextBox for the name, and anything else returns to the list.
				menuPanel.updateDialog();
				if (MenuScreen.getDialogPhase() == 0) {
					int ret = MenuScreen.getDialogResult();
					if (ret == 0) {
						resumeSaved = false;
						UiHelper.wrapText(
								"M\u1ed9t th\u1eddi gian d\u00e0i tr\u01b0\u1edbc \u0111\u00e2y, Satan s\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt cho to\u00e0n th\u1ebf gi\u1edbi \u0111\u1ea7y nh\u1eefng sinh v\u1eadt l\u1ea1, \u0111i\u1ec1u \u00e1c, ch\u1ec9 c\u1ea7n t\u1ea5t c\u1ea3 v\u1ec1 th\u1eddi \u0111i\u1ec3m tuy\u1ec7t v\u1ecdng, m\u1ed9t chi\u1ebfn binh b\u1eb1ng c\u00e1ch s\u1eed d\u1ee5ng quy\u1ec1n h\u1ea1n si\u00eau c\u1ee7a \u00f4ng th\u1eeba h\u01b0\u1edfng m\u00e1u s\u1ebd ni\u00eam phong ma qu\u1ec9, c\u1ee7a th\u1ebf gi\u1edbi kh\u00f4i ph\u1ee5c l\u1ea1i b\u00ecnh t\u0129nh v\u00e0 thanh b\u00ecnh.",
								null, GameData.screenWidth - 10);
						subState = 6;
					} else if (ret == 1) {
						showTextBox(GameData.confirmPrompts[3], GameBase.playerName, 10, 0);
						dialogScroll = 1;
					} else {
						subState = 0;
					}
				}
			} else if (dialogScroll == 1) {
				// Waits for commandAction. An empty or blank entry keeps the previous name, and
				// then the dialog is shown again.
				if (inputText != null) {
					if (inputText.trim().length() > 0) {
						GameBase.playerName = inputText;
					}
					menuPanel.showDialog(GameBase.playerName, GameData.confirmPrompts[2]);
					dialogScroll = 0;
				}
			}
		} else if (subState == 6) {
			// Story
			dialogScroll++;
			// Story pages crawl one pixel per frame, or five while a fast key is held. Cancel
			// jumps to the next page, and drawMenu also moves on when a page has scrolled out.
			// Either way, page 12 ends at the game loader.
			if (GameBase.isHeld(1048576) || GameBase.isHeld(2) || GameBase.isHeld(1)
					|| (GameBase.leftHanded && GameBase.isHeld(65536))
					|| (!GameBase.leftHanded && GameBase.isHeld(131072))) {
				dialogScroll += 4;
			} else if (GameBase.isCancelPressed()) {
				UiHelper.wrapText("Trong 20 n\u0103m qua, Monster ch\u1ed1ng b\u1ea1o \u0111\u1ed9ng l\u00ean m\u1ed9t l\u1ea7n n\u1eefa. ",
						null, GameData.screenWidth - 10);
				subState = 11;
				dialogScroll = 0;
			}
		} else if (subState == 11) {
			dialogScroll++;
			if (GameBase.isHeld(1048576) || GameBase.isHeld(2) || GameBase.isHeld(1)
					|| (GameBase.leftHanded && GameBase.isHeld(65536))
					|| (!GameBase.leftHanded && GameBase.isHeld(131072))) {
				dialogScroll += 4;
			} else if (GameBase.isCancelPressed()) {
				UiHelper.wrapText("",
						null, GameData.screenWidth - 10);
				subState = 12;
				dialogScroll = 0;
			}
		} else if (subState == 12) {
			dialogScroll++;
			if (GameBase.isHeld(1048576) || GameBase.isHeld(2) || GameBase.isHeld(1)
					|| (GameBase.leftHanded && GameBase.isHeld(65536))
					|| (!GameBase.leftHanded && GameBase.isHeld(131072))) {
				dialogScroll += 4;
			} else if (GameBase.isCancelPressed()) {
				setNextState((byte) 7);
			}
		} else if (subState == 5) {
			menuPanel.updateDialog();
			if (MenuScreen.getDialogPhase() == 0) {
				subState = 0;
			}
		} else if (subState == 7) {
			menuPanel.updateDialog();
			if (MenuScreen.getDialogPhase() == 0) {
				subState = 0;
			}
		} else if (subState == 10) {
			scrollText();
			if (GameBase.isCancelPressed()) {
				subState = 0;
			}
		}
	}

	/**
	 * Renders the page chosen by subState. Drawing the story pages also advances them, because the
	 * end-of-crawl checks live here rather than in updateMenu.
	 */
	private static void drawMenu(Graphics g) {
		if (subState == 0 || subState == 5) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			if (menuImages[0] != null) {
				g.drawImage(menuImages[0], GameData.screenWidth - menuImages[0].getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (menuImages[3] != null) {
				// Tiles 36 pixels wide scroll by frameCounter * 3 % 37. amount covers the width
				// plus one tile, so a 128-pixel screen draws 5 tiles. The second row, drawn
				// through drawRegion with transform 1 at the top, moves the other way.
				int amount = (GameData.screenWidth + 36) / 36 + 1;
				int value = GameBase.frameCounter * 3 % 37;
				for (int i = 0; i < amount; i++) {
					g.drawImage(menuImages[3], -36 + i * 36 + value, GameData.screenHeight - 44, Graphics.TOP | Graphics.LEFT);
				}
				for (int i = 0; i < amount; i++) {
					GameBase.drawRegion(g, menuImages[3], 0, 0, 36, 44, 1, i * 36 - value, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (menuImages[1] != null) {
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.drawImage(menuImages[1], GameData.screenWidth - menuImages[1].getWidth() >> 1,
						GameData.screenHeight - menuImages[1].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
			}
			// sparkle animation
			if (menuImages[2] != null) {
				if (animStep == 0) {
					// A new random spot is picked each time the cycle restarts. Steps 2 and 3 show
					// the first cell, step 4 the second and step 1 nothing, which gives a short
					// twinkle.
					sparkX = (short) UiHelper.randomRange(111, 241);
					sparkY = (short) UiHelper.randomRange(166, 206);
					animStep = 1;
				} else {
					animStep++;
					if (animStep > 4) {
						animStep = 0;
					}
					if (animStep == 2 || animStep == 3) {
						drawClipped(g, menuImages[2], sparkX, sparkY, 0, 0, 11, 11);
					} else if (animStep == 4) {
						drawClipped(g, menuImages[2], sparkX, sparkY, 11, 0, 11, 11);
					}
				}
			}
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(16777215);
			int curX = GameData.screenWidth >> 1;
			UiHelper.drawOutlinedString(g, GameData.mainMenuItems[menuIndex], curX, 133, Graphics.HCENTER | Graphics.TOP,
					0, 16777215, 1);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			// The arrows on both sides of the item name bob by 0 to 3 pixels with the frame
			// counter.
			UiHelper.drawArrow(g, curX - 63 + 10 - (GameBase.frameCounter & 3), 133 + (UiHelper.fontHeight >> 1) - 3, 6, 0, 16777215);
			UiHelper.drawArrow(g, curX + 55 + (GameBase.frameCounter & 3), 133 + (UiHelper.fontHeight >> 1) - 3, 2, 0, 16777215);
			drawSoftKeys(g, 0, -1, GameData.drawSoftKeyText);
			if (subState == 5) {
				menuPanel.renderDialog(g);
			}
		} else if (subState == 1) {
			// Help
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int x = 0, y = 0, w = GameData.screenWidth - 8, h = GameData.screenHeight - 8;
			UiHelper.drawRoundedBox(g, x + 4, y + 4, w, h);
			drawText(g, GameData.mainMenuItems[3], GameData.screenWidth >> 1, y + 4 + UiHelper.spacing,
					Graphics.HCENTER | Graphics.TOP, false);
			drawScrollText(g, x + 4, y + 4 + (UiHelper.fontHeight + (UiHelper.spacing << 1)), w,
					h - (UiHelper.fontHeight + (UiHelper.spacing << 1) + 10));
			drawSoftKeys(g, -1, 1, GameData.drawSoftKeyText);
		} else if (subState == 2) {
			// Sound volume
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int x = 0, y = 0;
			UiHelper.drawRoundedBox(g, x + 4, y + 4, GameData.screenWidth - 8, GameData.screenHeight - 8);
			drawText(g, GameData.mainMenuItems[2], GameData.screenWidth >> 1, y + 4 + UiHelper.spacing,
					Graphics.HCENTER | Graphics.TOP, false);
			drawVolumeBars(g, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
			drawSoftKeys(g, -1, 1, GameData.drawSoftKeyText);
		} else if (subState == 3) {
			// About
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int x = 0, y = 0, w = GameData.screenWidth - 8, h = GameData.screenHeight - 8;
			UiHelper.drawRoundedBox(g, x + 4, y + 4, w, h);
			drawText(g, GameData.mainMenuItems[4], GameData.screenWidth >> 1, y + 4 + UiHelper.spacing,
					Graphics.HCENTER | Graphics.TOP, false);
			drawScrollText(g, x + 4, y + 4 + (UiHelper.fontHeight + (UiHelper.spacing << 1)), w,
					h - (UiHelper.fontHeight + (UiHelper.spacing << 1)));
			drawSoftKeys(g, -1, 1, GameData.drawSoftKeyText);
		} else if (subState == 4) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			menuPanel.renderDialog(g);
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		} else if (subState == 6) {
			// Story
			g.setColor(0);
			// The story pages reuse the drawDialog crawl with top 0, so text fades right at the
			// screen top. With a 160-pixel screen and a 12-pixel font, ty is 160 - 12 - 40 = 108.
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int imgH = GameData.screenHeight / 2;
			int top = 0;
			int incrementY = UiHelper.fontHeight + UiHelper.spacing;
			g.setClip(0, top, GameData.screenWidth, GameData.screenHeight - top);
			int ty = GameData.screenHeight - UiHelper.fontHeight - (GameData.screenHeight - imgH >> 1);
			int shift = dialogScroll;
			for (int i = 0; i < UiHelper.lastLines.length; i++) {
				int color1;
				int color2;
				int step;
				if (ty - shift < top + incrementY) {
					color1 = 0;
					color2 = 16777215;
					step = shift - (ty - (top + incrementY));
				} else {
					color1 = 16777215;
					color2 = 0;
					step = shift;
				}
				g.setColor(UiHelper.blendColor(color1, color2, step, incrementY));
				g.drawString(UiHelper.lastLines[i], GameData.screenWidth >> 1, ty - shift, Graphics.HCENTER | Graphics.TOP);
				shift -= incrementY;
			}
			// This end check runs inside render, so the switch to the next page happens in the
			// draw call after the crawl passes its limit.
			if (dialogScroll > UiHelper.lastLines.length * incrementY + (ty - top) - incrementY) {
				UiHelper.wrapText("Trong 20 n\u0103m qua, Monster ch\u1ed1ng b\u1ea1o \u0111\u1ed9ng l\u00ean m\u1ed9t l\u1ea7n n\u1eefa. ",
						null, GameData.screenWidth - 10);
				subState = 11;
				dialogScroll = 0;
			}
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		} else if (subState == 11) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int imgH = GameData.screenHeight / 2;
			int top = 0;
			int incrementY = UiHelper.fontHeight + UiHelper.spacing;
			g.setClip(0, top, GameData.screenWidth, GameData.screenHeight - top);
			int ty = GameData.screenHeight - UiHelper.fontHeight - (GameData.screenHeight - imgH >> 1);
			int shift = dialogScroll;
			for (int i = 0; i < UiHelper.lastLines.length; i++) {
				int color1;
				int color2;
				int step;
				if (ty - shift < top + incrementY) {
					color1 = 0;
					color2 = 16777215;
					step = shift - (ty - (top + incrementY));
				} else {
					color1 = 16777215;
					color2 = 0;
					step = shift;
				}
				g.setColor(UiHelper.blendColor(color1, color2, step, incrementY));
				g.drawString(UiHelper.lastLines[i], GameData.screenWidth >> 1, ty - shift, Graphics.HCENTER | Graphics.TOP);
				shift -= incrementY;
			}
			if (dialogScroll > UiHelper.lastLines.length * incrementY + (ty - top) - incrementY) {
				UiHelper.wrapText("",
						null, GameData.screenWidth - 10);
				subState = 12;
				dialogScroll = 0;
			}
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		} else if (subState == 12) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int imgH = GameData.screenHeight / 2;
			int top = 0;
			int incrementY = UiHelper.fontHeight + UiHelper.spacing;
			g.setClip(0, top, GameData.screenWidth, GameData.screenHeight - top);
			int ty = GameData.screenHeight - UiHelper.fontHeight - (GameData.screenHeight - imgH >> 1);
			int shift = dialogScroll;
			for (int i = 0; i < UiHelper.lastLines.length; i++) {
				int color1;
				int color2;
				int step;
				if (ty - shift < top + incrementY) {
					color1 = 0;
					color2 = 16777215;
					step = shift - (ty - (top + incrementY));
				} else {
					color1 = 16777215;
					color2 = 0;
					step = shift;
				}
				g.setColor(UiHelper.blendColor(color1, color2, step, incrementY));
				g.drawString(UiHelper.lastLines[i], GameData.screenWidth >> 1, ty - shift, Graphics.HCENTER | Graphics.TOP);
				shift -= incrementY;
			}
			if (dialogScroll > UiHelper.lastLines.length * incrementY + (ty - top) - incrementY) {
				setNextState((byte) 7);
			}
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		} else if (subState == 10) {
			g.setColor(168, 136, 64);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int x = 0, y = 0, w = GameData.screenWidth - 8, h = GameData.screenHeight - 8;
			UiHelper.drawRoundedBox(g, x + 4, y + 4, w, h);
			g.setColor(16777215);
			drawScrollText(g, x + 4, y + 4 + (UiHelper.fontHeight + (UiHelper.spacing << 1)), w,
					h - (UiHelper.fontHeight + (UiHelper.spacing << 1)));
			drawSoftKeys(g, -1, 1, false);
		} else if (subState == 7) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(16777215);
			g.drawString("", GameData.screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
			menuPanel.renderDialog(g);
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		} else if (subState == 8) {
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			menuPanel.renderDialog(g);
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		}
	}

	/**
	 * Uses the same step scheme as initMenuAssets: work at 10, 20, 30 and 40 and the scene switch
	 * at 50.
	 */
	private static void initGameAssets() {
		loadStep = 8;
	}

	/**
	 * Loads the HUD and item sheets, makes sure actor frames are present, then starts or resumes
	 * the game before switching to map play. A failing image load is printed, and the steps
	 * continue.
	 */
	private void updateGameAssets() {
		loadStep++;
		switch (loadStep) {
			case 10:
				try {
					images[1] = ResourceLoader.loadImage("num" + GameData.imageExtension, GameData.packed, 0, 0);
					images[30] = ResourceLoader.loadImage("uinum" + GameData.imageExtension, GameData.packed, 0, 0);
					images[2] = ResourceLoader.loadImage("english" + GameData.imageExtension, GameData.packed, 0, 0);
					images[3] = ResourceLoader.loadImage("item_0" + GameData.imageExtension, GameData.packed, 0, 0);
					images[4] = ResourceLoader.loadImage("item_1" + GameData.imageExtension, GameData.packed, 0, 0);
					images[26] = ResourceLoader.loadImage("item_2" + GameData.imageExtension, GameData.packed, 0, 0);
					images[33] = ResourceLoader.loadImage("item_3" + GameData.imageExtension, GameData.packed, 0, 0);
					images[6] = ResourceLoader.loadImage("item_num" + GameData.imageExtension, GameData.packed, 0, 0);
					images[7] = ResourceLoader.loadImage("shadow_0" + GameData.imageExtension, GameData.packed, 0, 0);
					images[8] = ResourceLoader.loadImage("statusbar" + GameData.imageExtension, GameData.packed, 0, 0);
					images[27] = ResourceLoader.loadImage("statuslife" + GameData.imageExtension, GameData.packed, 0, 0);
					images[29] = ResourceLoader.loadImage("exp_st" + GameData.imageExtension, GameData.packed, 0, 0);
					images[28] = ResourceLoader.loadImage("shortkey_num" + GameData.imageExtension, GameData.packed, 0, 0);
					images[9] = ResourceLoader.loadImage("status_num" + GameData.imageExtension, GameData.packed, 0, 0);
					images[21] = ResourceLoader.loadImage("pointtip" + GameData.imageExtension, GameData.packed, 0, 0);
					images[17] = ResourceLoader.loadImage("hitnum" + GameData.imageExtension, GameData.packed, 0, 0);
					images[19] = ResourceLoader.loadImage("hitnum_1" + GameData.imageExtension, GameData.packed, 0, 0);
					images[18] = ResourceLoader.loadImage("hitnumeffect" + GameData.imageExtension, GameData.packed, 0, 0);
					images[20] = ResourceLoader.loadImage("critical" + GameData.imageExtension, GameData.packed, 0, 0);
					images[5] = ResourceLoader.loadImage("skills" + GameData.imageExtension, GameData.packed, 0, 0);
					images[12] = ResourceLoader.loadImage("equip_0" + GameData.imageExtension, GameData.packed, 0, 0);
					images[13] = ResourceLoader.loadImage("equip_1" + GameData.imageExtension, GameData.packed, 0, 0);
					images[14] = ResourceLoader.loadImage("equip_2" + GameData.imageExtension, GameData.packed, 0, 0);
					images[15] = ResourceLoader.loadImage("equip_3" + GameData.imageExtension, GameData.packed, 0, 0);
					images[16] = ResourceLoader.loadImage("equip_4" + GameData.imageExtension, GameData.packed, 0, 0);
					images[22] = ResourceLoader.loadImage("status_hit" + GameData.imageExtension, GameData.packed, 0, 0);
					images[23] = ResourceLoader.loadImage("status_hitnum" + GameData.imageExtension, GameData.packed, 0, 0);
					images[24] = ResourceLoader.loadImage("topic_frame" + GameData.imageExtension, GameData.packed, 0, 0);
					images[31] = ResourceLoader.loadImage("topic_frame_1" + GameData.imageExtension, GameData.packed, 0, 0);
					images[32] = ResourceLoader.loadImage("topic_frame_2" + GameData.imageExtension, GameData.packed, 0, 0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				loadStep += 9;
				break;
			case 20:
				for (int i = 0; i < GameData.animationFiles.length; i++) {
					if (TileMapScene.anims[i] != null) {
						TileMapScene.anims[i].ensureImages();
					}
				}
				loadStep += 9;
				break;
			// resumeSaved decides between the loaded save and a fresh start; both end in
			// TileMapScene.changeMap.
			case 30:
				if (resumeSaved) {
					resumeGame();
				} else {
					newGame();
				}
				loadStep += 9;
				break;
			case 40:
				loadStep += 9;
				break;
			case 50:
				setNextState((byte) 8);
				break;
			default:
				break;
		}
	}

	private void drawGameAssets(Graphics g) {
		drawLoadingBar(g);
	}

	/**
	 * Rebuilds every derived stat in a fixed order. Level and base attributes come first, then
	 * worn equipment and its sockets, then passive skills, and last the active buff as a
	 * percentage of the totals so far. Callers must run it after any change to level, attributes,
	 * equipment, skill levels or the buff.
	 */
	public static void recalcStats() {
		maxMp = 1;
		totalAttack = 0;
		totalDefense = 0;
		totalSpeed = 0;
		critRate = 20;
		critDamage = 100;
		expBonus = 0;
		dropBonus = 0;
		drainPercent = 0;
		// For example, level 3 with baseDef 8 starts at 300 + 60 + 160 = 520 HP and 240 MP before
		// gear.
		int maxHP = 300 + 30 * (level - 1);
		maxMp = (short) (200 + 20 * (level - 1));
		totalAttack = baseStr;
		totalDefense = baseDef;
		maxHP += (short) (baseDef * 20);
		totalSpeed = baseAgi;
		critRate += baseLuck;
		critDamage += baseLuck;
		// equipment and its attribute entries
		for (int i = 0; i < equipped.length; i++) {
			// equipData holds 9 values per equipment id. Offsets 1 to 7 are attack, defence,
			// speed, crit (multiplied by 10 here), crit damage, HP and MP. Offset 8 is the socket
			// count that drawEquipSlot reads.
			int itemId = equipped[i][0];
			if (itemId != -1) {
				totalAttack += GameData.equipData[itemId * 9 + 1];
				totalDefense += GameData.equipData[itemId * 9 + 2];
				totalSpeed += GameData.equipData[itemId * 9 + 3];
				critRate += GameData.equipData[itemId * 9 + 4] * 10;
				critDamage += GameData.equipData[itemId * 9 + 5];
				maxHP += GameData.equipData[itemId * 9 + 6];
				maxMp += GameData.equipData[itemId * 9 + 7];
				// Columns 1 to 3 hold socket attributes. itemData holds 3 values per item with the
				// bonus at offset 1, and type 9 adds the same bonus to attack, defence and speed.
				for (int j = 1; j < 4; j++) {
					int attrId = equipped[i][j];
					if (attrId != -1) {
						int type = GameData.getItemType(attrId);
						if (type == 2) {
							maxHP += GameData.itemData[attrId * 3 + 1];
						} else if (type == 3) {
							maxMp += GameData.itemData[attrId * 3 + 1];
						} else if (type == 4) {
							totalAttack += GameData.itemData[attrId * 3 + 1];
						} else if (type == 5) {
							totalDefense += GameData.itemData[attrId * 3 + 1];
						} else if (type == 6) {
							totalSpeed += GameData.itemData[attrId * 3 + 1];
						} else if (type == 7) {
							critRate += GameData.itemData[attrId * 3 + 1] * 10;
						} else if (type == 8) {
							critDamage += GameData.itemData[attrId * 3 + 1];
						} else if (type == 9) {
							totalAttack += GameData.itemData[attrId * 3 + 1];
							totalDefense += GameData.itemData[attrId * 3 + 1];
							totalSpeed += GameData.itemData[attrId * 3 + 1];
						} else if (type == 10) {
							dropBonus += GameData.itemData[attrId * 3 + 1];
						} else if (type == 11) {
							expBonus += GameData.itemData[attrId * 3 + 1];
						} else if (type == 12) {
							drainPercent += GameData.itemData[attrId * 3 + 1];
						}
					}
				}
			}
		}
		// passive skills
		if (GameData.skillLevels[0] > 0) {
			// skillValues holds 9 values per skill, one per skill level, so skill s at level L
			// reads index s * 9 + L - 1. For example, skill 5 at level 1 reads index 45.
			maxHP += GameData.skillValues[0 + (GameData.skillLevels[0] - 1)];
		}
		if (GameData.skillLevels[1] > 0) {
			maxMp += GameData.skillValues[9 + (GameData.skillLevels[1] - 1)];
		}
		if (GameData.skillLevels[5] > 0) {
			totalAttack += GameData.skillValues[45 + (GameData.skillLevels[5] - 1)];
		}
		if (GameData.skillLevels[6] > 0) {
			totalDefense += GameData.skillValues[54 + (GameData.skillLevels[6] - 1)];
		}
		if (GameData.skillLevels[7] > 0) {
			totalSpeed += GameData.skillValues[63 + (GameData.skillLevels[7] - 1)];
		}
		// active buff skills
		BattleUnit player = (BattleUnit) TileMapScene.player;
		// Buffs run last, so their percentage also scales gear and passives. A buff skill at level
		// 0 adds nothing even while the timer runs. For example, attack 50 with a 20 percent buff
		// becomes 60.
		if (player.buffTimer != -1) {
			if (GameData.skillLevels[8] > 0 && player.buffSkill == 8) {
				totalAttack += totalAttack * GameData.skillValues[72 + (GameData.skillLevels[8] - 1)] / 100;
			}
			if (GameData.skillLevels[9] > 0 && player.buffSkill == 9) {
				totalDefense += totalDefense * GameData.skillValues[81 + (GameData.skillLevels[9] - 1)] / 100;
			}
			if (GameData.skillLevels[10] > 0 && player.buffSkill == 10) {
				totalSpeed += totalSpeed * GameData.skillValues[90 + (GameData.skillLevels[10] - 1)] / 100;
			}
			if (GameData.skillLevels[11] > 0 && player.buffSkill == 11) {
				critRate += GameData.skillValues[99 + (GameData.skillLevels[11] - 1)] * 10;
			}
		}
		// HP is clamped to the new maximum, so removing gear can lower current HP.
		TileMapScene.player.maxHp = maxHP;
		if (TileMapScene.player.hp > maxHP) {
			TileMapScene.player.hp = maxHP;
		}
		// Dodge uses the same curve as damage reduction, applied to speed: speed 25 gives 2500 /
		// 125 = 20.
		dodgeRate = (short) damageReduction(totalSpeed);
	}

	/**
	 * Level 1 needs 100 experience, level 2 needs 200, level 3 needs 400 and level 4 needs 700.
	 */
	private static void computeNextExp() {
		nextExp = 100 + 50 * level * (level - 1);
	}

	/**
	 * Returns roughly 100 * d / (d + 100), a percentage that stays below 100. Defence 100 gives
	 * 50, and defence 3 gives 2 after integer truncation.
	 */
	private static int damageReduction(int defense) {
		return defense * 10000 * 100 / (defense + 100) / 10000;
	}

	/**
	 * At most one level is gained per call, and exp restarts at 0 instead of carrying the
	 * remainder.
	 */
	private static void gainExp(int value) {
		exp += value;
		if (exp >= nextExp) {
			level++;
			// Stats are rebuilt before HP and MP are refilled, so the refill uses the new maxima.
			// The two spawns place level-up effects at the player.
			exp = 0;
			computeNextExp();
			recalcStats();
			TileMapScene.spawnObjectDirect(-1, -1, -4, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			skillPoints++;
			attributePoints += 3;
			TileMapScene.player.hp = TileMapScene.player.maxHp;
			mp = maxMp;
			TileMapScene.spawnObjectDirect(-1, -1, 7, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			flashScreen = true;
		}
	}

	/**
	 * Uses the current maxima, so recalcStats must already reflect any gear change.
	 */
	public static void restoreHpMp() {
		TileMapScene.player.hp = TileMapScene.player.maxHp;
		mp = maxMp;
	}

	/**
	 * (x, y) is the slot centre. The icon is drawn 8 pixels up and left of it, and the count,
	 * shown only above 1, ends at the lower-right corner.
	 */
	public static void drawItemSlot(Graphics g, int x, int y, int index) {
		int id = bag.getItemId(index);
		int amount = bag.getCount(index);
		if (id != -1) {
			drawItemIcon(g, x - 8, y - 8, id);
			if (amount > 1) {
				drawNumber(g, x + 8, y + 8, amount);
			}
		}
	}

	/**
	 * The item type picks the sheet. Types 0 and 1, which applyItem treats as HP and MP items,
	 * share images[3]; types 13 and 14 have their own sheets; all other types use images[4].
	 */
	public static void drawItemIcon(Graphics g, int x, int y, int id) {
		g.setClip(x, y, 16, 16);
		int type = GameData.getItemType(id);
		Image image;
		if (type == 0 || type == 1) {
			image = images[3];
		} else if (type == 13) {
			image = images[26];
		} else if (type == 14) {
			image = images[33];
		} else {
			image = images[4];
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Digits come from images[6] as 5 by 7 cells, right-aligned so that (x, y) is the lower-right
	 * corner. For example, 23 draws '2' in the cell just left of x - 5 and '3' at x - 5.
	 */
	private static void drawNumber(Graphics g, int x, int y, int number) {
		int h = 7;
		int w = 5;
		x -= w;
		y -= h;
		if (number < 10) {
			g.setClip(x, y, w, h);
			g.drawImage(images[6], x - number * w, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(x - w, y, w, h);
			g.drawImage(images[6], x - w - (number / 10) * w, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(x, y, w, h);
			g.drawImage(images[6], x - (number % 10) * w, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The item is removed only when applyItem used it. Quick slots are refreshed afterwards so
	 * their cached counts and emptied slots match the bag.
	 */
	public static void useItem(int index) {
		int id = bag.getItemId(index);
		if (id != -1) {
			if (applyItem(id)) {
				bag.removeOne(index);
			}
		}
		refreshQuickItems();
	}

	/**
	 * Type 0 heals the player by the item's value, and type 1 restores MP up to maxMp. Any other
	 * type is refused with false, so useItem keeps the item.
	 */
	private static boolean applyItem(int id) {
		if (GameData.getItemType(id) == 0) {
			short value = GameData.itemData[id * 3 + 1];
			if (value != 0) {
				TileMapScene.player.addHp(value);
			}
		} else if (GameData.getItemType(id) == 1) {
			short value = GameData.itemData[id * 3 + 1];
			if (value != 0) {
				mp += value;
				if (mp > maxMp) {
					mp = maxMp;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	private static void clearSlots() {
		for (int i = 0; i < items.length; i++) {
			items[i][0] = -1;
			items[i][1] = -1;
			items[i][2] = -1;
			items[i][3] = -1;
		}
	}

	// Returns true if the item was added, false when there is no free slot.
	public static boolean addItem(int id) {
		// Only the first equipCapacity rows count as free space, so buying the larger capacity in
		// applyPurchase opens more rows.
		for (int i = 0; i < GameData.equipCapacity; i++) {
			if (items[i][0] == -1) {
				items[i][0] = id;
				items[i][1] = -1;
				items[i][2] = -1;
				items[i][3] = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Bubble-sorts whole rows by equipment id, so socket columns move with their item. Empty rows
	 * count as Integer.MAX_VALUE, which puts them after all real items.
	 */
	public static void sortEquipment() {
		int id0 = 0;
		int id1 = 0;
		int tmp0 = 0;
		int tmp1 = 0;
		int tmp2 = 0;
		int tmp3 = 0;
		for (int i = 0; i < items.length; i++) {
			for (int j = 0; j < items.length - i - 1; j++) {
				id0 = items[j][0];
				id1 = items[j + 1][0];
				if (id0 == -1) {
					id0 = Integer.MAX_VALUE;
				}
				if (id1 == -1) {
					id1 = Integer.MAX_VALUE;
				}
				if (id0 > id1) {
					tmp0 = items[j][0];
					tmp1 = items[j][1];
					tmp2 = items[j][2];
					tmp3 = items[j][3];
					items[j][0] = items[j + 1][0];
					items[j][1] = items[j + 1][1];
					items[j][2] = items[j + 1][2];
					items[j][3] = items[j + 1][3];
					items[j + 1][0] = tmp0;
					items[j + 1][1] = tmp1;
					items[j + 1][2] = tmp2;
					items[j + 1][3] = tmp3;
				}
			}
		}
	}

	/**
	 * (x, y) is the slot centre. Socket squares are 4 pixels wide with a 1-pixel gap,
	 * right-aligned on the bottom edge. With 2 sockets they start 6 and 11 pixels from the left,
	 * and a square's centre is red when its socket column holds an id.
	 */
	public static void drawEquipSlot(Graphics g, int x, int y, int[] data) {
		if (data[0] == -1) {
			return;
		}
		drawEquipIcon(g, x, y, data[0]);
		x -= 8;
		y -= 8;
		// socket markers: red when filled
		int holes = GameData.equipData[data[0] * 9 + 8];
		if (holes > 0) {
			for (int k = 0; k < holes; k++) {
				g.setColor(16777215);
				g.fillRect(x + 16 - (holes - k) * 5, y + 16 - 5, 4, 4);
				g.setColor(data[1 + k] >= 0 ? 16711680 : 0);
				g.fillRect(x + 16 - (holes - k) * 5 + 1, y + 16 - 5 + 1, 2, 2);
			}
		}
	}

	/**
	 * Picks the sheet for the equipment's slot and draws it as a 16 by 16 icon around the given
	 * centre.
	 */
	public static void drawEquipIcon(Graphics g, int x, int y, int index) {
		int type = GameData.getEquipSlot(index);
		Image image = null;
		if (type == 0) {
			image = images[12];
		} else if (type == 1) {
			image = images[13];
		} else if (type == 2) {
			image = images[14];
		} else if (type == 3) {
			image = images[15];
		} else if (type == 4) {
			image = images[16];
		}
		x -= 8;
		y -= 8;
		g.setClip(x, y, 16, 16);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void clearEquipped() {
		for (int i = 0; i < equipped.length; i++) {
			equipped[i][0] = -1;
			equipped[i][1] = -1;
			equipped[i][2] = -1;
			equipped[i][3] = -1;
		}
	}

	/**
	 * Moves a held item into its slot. If the slot is taken, the worn row goes back into the first
	 * empty row. Such a row exists because the source row has just been cleared, so at worst the
	 * two items swap places.
	 */
	public static void equipFromBag(int index) {
		int id = items[index][0];
		if (id != -1) {
			int type = GameData.getEquipSlot(id);
			if (equipped[type][0] != -1) {
				int id0 = 0;
				int id1 = 0;
				int id2 = 0;
				int id3 = 0;
				id0 = equipped[type][0];
				id1 = equipped[type][1];
				id2 = equipped[type][2];
				id3 = equipped[type][3];
				equipped[type][0] = id;
				equipped[type][1] = items[index][1];
				equipped[type][2] = items[index][2];
				equipped[type][3] = items[index][3];
				items[index][0] = -1;
				items[index][1] = -1;
				items[index][2] = -1;
				items[index][3] = -1;
				// The loop finds a free row at index at the latest, so the return inside it is
				// taken whenever an item was already worn.
				for (int i = 0; i < items.length; i++) {
					if (items[i][0] == -1) {
						items[i][0] = id0;
						items[i][1] = id1;
						items[i][2] = id2;
						items[i][3] = id3;
						recalcStats();
						refreshWeaponImage();
						return;
					}
				}
			} else {
				equipped[type][0] = id;
				equipped[type][1] = items[index][1];
				equipped[type][2] = items[index][2];
				equipped[type][3] = items[index][3];
				items[index][0] = -1;
				items[index][1] = -1;
				items[index][2] = -1;
				items[index][3] = -1;
			}
		}
		recalcStats();
		refreshWeaponImage();
	}

	/**
	 * Returns false and changes nothing when no empty row is left.
	 */
	public static boolean unequip(int index) {
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == -1) {
				items[i][0] = equipped[index][0];
				items[i][1] = equipped[index][1];
				items[i][2] = equipped[index][2];
				items[i][3] = equipped[index][3];
				equipped[index][0] = -1;
				equipped[index][1] = -1;
				equipped[index][2] = -1;
				equipped[index][3] = -1;
				recalcStats();
				return true;
			}
		}
		return false;
	}

	/**
	 * Weapon ids in groups of three share one image, since killEnemy builds equipment ids as base
	 * * 3 + grade, so the file name uses the id divided by 3. Nothing changes when no weapon is
	 * worn or the load fails.
	 */
	private static void refreshWeaponImage() {
		Image img;
		if (equipped[0][0] >= 0 && (img = ResourceLoader.loadImage("" + equipped[0][0] / 3 + GameData.imageExtension,
				GameData.packed, 0, 0)) != null) {
			SpriteAnimation.setImage("", img);
		}
	}

	private static void resetRoster() {
		GameBase.pageData = new byte[][]{};
	}

	/**
	 * Resets the player to a first-level start. Base attributes are 10, 8, 3 and 0; the bag holds
	 * three of item 0 and two of item 4; equipment 0 is worn; skills 12 to 15 sit at level 1 on
	 * the four keys; and the player starts at the opening spot on map 19.
	 */
	private static void newGame() {
		level = 1;
		gold = 0;
		computeNextExp();
		exp = 0;
		skillPoints = 0;
		attributePoints = 0;
		baseStr = 10;
		baseDef = 8;
		baseAgi = 3;
		baseLuck = 0;
		bag.setCapacity(GameData.itemCapacity);
		bag.clear();
		bag.add(0);
		bag.add(0);
		bag.add(0);
		bag.add(4);
		bag.add(4);
		clearEquipped();
		clearSlots();
		// addItem puts the equipment into row 0 of the cleared list, and equipFromBag(0) then
		// wears it.
		addItem(0);
		equipFromBag(0);
		for (int i = 0; i < GameData.skillLevels.length; i++) {
			GameData.skillLevels[i] = 0;
		}
		GameData.skillLevels[12] = 1;
		GameData.skillLevels[13] = 1;
		GameData.skillLevels[14] = 1;
		GameData.skillLevels[15] = 1;
		clearSkills();
		clearItemSlots();
		setSkill(0, 12);
		setSkill(1, 13);
		setSkill(2, 14);
		setSkill(3, 15);
		setQuickItem(0, 0);
		setQuickItem(1, 4);
		// Stats are computed before the HP refill, so addHp fills up to the new maximum.
		recalcStats();
		refreshWeaponImage();
		TileMapScene.player.addHp(TileMapScene.player.maxHp);
		mp = maxMp;
		TileMapScene.player.setAction(0, false);
		GameBase.progress = 0;
		TileMapScene.spawnX = 16;
		TileMapScene.spawnY = 12;
		TileMapScene.mapId = 19;
		TileMapScene.subMapId = 1;
		TileMapScene.spawnLayer = 0;
		TileMapScene.eventId = 0;
		TileMapScene.spawnDir = 2;
		TileMapScene.changeMap(TileMapScene.mapId, TileMapScene.subMapId, TileMapScene.spawnX, TileMapScene.spawnY,
				TileMapScene.spawnDir, TileMapScene.spawnLayer, true, TileMapScene.eventId);
	}

	/**
	 * Rebuilds the scene from the loaded position. A saved event is dropped when the saved scene
	 * index no longer matches progress, so an outdated event does not start again.
	 */
	private static void resumeGame() {
		TileMapScene.player.setAction(0, false);
		TileMapScene.setCameraTarget(TileMapScene.player, -1, -1, true);
		refreshWeaponImage();
		if (TileMapScene.eventId >= 0 && TileMapScene.sceneIndex != GameBase.progress) {
			TileMapScene.eventId = -1;
		}
		// pendingEvent 5 keeps the character but moves it to the opening map. It then clears the
		// flag and saves both records, so the restart happens once.
		if (pendingEvent == 0) {
			TileMapScene.changeMap(TileMapScene.mapId, TileMapScene.subMapId, TileMapScene.spawnX, TileMapScene.spawnY,
					TileMapScene.spawnDir, TileMapScene.spawnLayer, true, TileMapScene.eventId);
		} else if (pendingEvent == 5) {
			// restart from the opening map
			GameBase.progress = 0;
			TileMapScene.spawnX = 16;
			TileMapScene.spawnY = 12;
			TileMapScene.mapId = 19;
			TileMapScene.subMapId = 1;
			TileMapScene.spawnLayer = 0;
			TileMapScene.spawnDir = 2;
			TileMapScene.eventId = 0;
			TileMapScene.changeMap(TileMapScene.mapId, TileMapScene.subMapId, TileMapScene.spawnX, TileMapScene.spawnY,
					TileMapScene.spawnDir, TileMapScene.spawnLayer, true, TileMapScene.eventId);
			pendingEvent = 0;
			saveGame();
			saveOptions();
		}
		// Starts the wipe that reveals the new map.
		UiHelper.setState(UiHelper.STATE_WIPE_OUT);
	}

	private static void clearSkills() {
		System.out.println("SKILL");
		for (int i = 0; i < skillIds.length; i++) {
			skillIds[i] = -1;
			skillTimers[i] = -1;
		}
	}

	/**
	 * Any slot already holding this id is emptied first, so a skill occupies one slot at most. The
	 * target slot's cooldown is cleared.
	 */
	public static void setSkill(int index, int id) {
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] == id) {
				skillIds[i] = -1;
				skillTimers[i] = -1;
			}
		}
		skillIds[index] = id;
		skillTimers[index] = -1;
	}

	/**
	 * Called from handlePlayerInput only while the player is idle. A slot in cooldown shows popup
	 * 5 and too little MP shows popup 6. Otherwise the skill fires, its cooldown starts and its
	 * cost is paid.
	 */
	private static void useSkill(int index) {
		selectedSkill = index;
		int id = skillIds[index];
		if (id == -1) {
			return;
		}
		// skillFlags holds 4 bytes per skill. Offset 1 is the cooldown in tens of frames, read by
		// drawSkillSlot, and offset 2 is the MP cost.
		byte cost = GameData.skillFlags[id * 4 + 2];
		if (skillTimers[index] > 0) {
			setPopup((byte) 5, 0);
		} else if (mp < cost) {
			setPopup((byte) 6, 0);
		}
		if (skillTimers[index] == -1 && mp >= cost) {
			// Skill 4 heals by its level value, and skills 8 to 11 are timed buffs that
			// recalcStats reads through buffSkill. The other skills start an attack action whose
			// effects handlePlayerInput runs frame by frame.
			if (id == 4) {
				if (GameData.skillLevels[4] > 0) {
					TileMapScene.player.addHp(GameData.skillValues[36 + (GameData.skillLevels[4] - 1)]);
				}
				TileMapScene.spawnObjectDirect(-1, -1, 10, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY + 1);
			} else if (id == 8 || id == 9 || id == 10 || id == 11) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(15, false);
				}
				BattleUnit player = (BattleUnit) TileMapScene.player;
				player.buffSkill = id;
				player.buffTimer = 0;
				recalcStats();
			} else if (id == 12) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(18, false);
				}
			} else if (id == 13) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(48, false);
				}
			} else if (id == 14) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(24, false);
				}
			} else if (id == 15) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(27, false);
				}
			} else if (id == 16) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(30, false);
				}
			} else if (id == 20) {
				if (TileMapScene.player.actionId == 0) {
					TileMapScene.player.setAction(33, false);
				}
			}
			skillTimers[index] = 0;
			mp -= cost;
		}
	}

	/**
	 * Empty quick slots have id -1 and count 0.
	 */
	private static void clearItemSlots() {
		System.out.println("ITEM");
		for (int i = 0; i < quickItems.length; i++) {
			quickItems[i][0] = -1;
			quickItems[i][1] = 0;
		}
	}

	/**
	 * Removes the id from the other slot first, so one item is never bound twice, then refreshes
	 * the counts.
	 */
	public static void setQuickItem(int index, int id) {
		for (int i = 0; i < quickItems.length; i++) {
			if (quickItems[i][0] == id) {
				quickItems[i][0] = -1;
				quickItems[i][1] = 0;
			}
		}
		quickItems[index][0] = id;
		refreshQuickItems();
	}

	/**
	 * Clears slots whose item is no longer in the bag; the others copy the bag count for the HUD.
	 */
	public static void refreshQuickItems() {
		for (int i = 0; i < quickItems.length; i++) {
			if (quickItems[i][0] != -1) {
				int index = bag.findItem(quickItems[i][0]);
				if (index == -1) {
					quickItems[i][0] = -1;
					quickItems[i][1] = 0;
				} else {
					quickItems[i][1] = bag.getCount(index);
				}
			}
		}
	}

	/**
	 * Looks the item up by id each time, since bag positions can change.
	 */
	private static void useQuickItem(int index) {
		int i = bag.findItem(quickItems[index][0]);
		if (i != -1) {
			useItem(i);
		}
	}

	/**
	 * Enters map play with no overlay, gives the player the shadow from images[7], and spawns the
	 * pet if it has been learned.
	 */
	private static void loadMap() {
		subScreen = 0;
		TileMapScene.player.setShadow(images[7], -12566456);
		spawnPet();
	}

	/**
	 * Frees every actor animation, the map and some HUD images; updateGameAssets loads them again
	 * next time.
	 */
	private static void unloadMap() {
		for (int i = 0; i < TileMapScene.anims.length; i++) {
			if (TileMapScene.anims[i] != null) {
				TileMapScene.anims[i].release();
			}
		}
		TileMapScene.unloadMap();
		images[1] = null;
		images[2] = null;
		images[3] = null;
		images[10] = null;
		images[12] = null;
	}

	public static void setMode(byte type) {
		subScreen = type;
	}

	/**
	 * With an overlay open, only menuPanel runs, and a true result from it closes the overlay.
	 * Otherwise the order is actor animations, player input, scene update and HUD slide. Errors
	 * are printed, so one bad frame does not end the loop.
	 */
	private void updateMap() {
		if (subScreen != 0) {
			if (menuPanel.update()) {
				setMode((byte) 0);
			}
			return;
		}
		try {
			TileMapScene.runAnimations();
			handlePlayerInput();
			TileMapScene.update();
			tickPanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TileMapScene.isSceneActive()) {
			// periodic regeneration
			if (GameBase.frameCounter % 50 == 0) {
				// Every 50 frames, HP and MP each regenerate by their skill's value, or by 1
				// without the skill; MP is clamped to maxMp here.
				if (GameData.skillLevels[2] > 0) {
					TileMapScene.player.addHp(GameData.skillValues[18 + (GameData.skillLevels[2] - 1)]);
				} else {
					TileMapScene.player.addHp(1);
				}
				short regen;
				if (GameData.skillLevels[3] > 0) {
					regen = GameData.skillValues[27 + (GameData.skillLevels[3] - 1)];
				} else {
					regen = 1;
				}
				mp = (short) (mp + regen);
				if (mp > maxMp) {
					mp = maxMp;
				}
			}
			// Menu keys are ignored while the player is dying, and the soft keys open the panel
			// only when no screen transition is running.
			if (TileMapScene.player.actionId != 42) {
				if (GameBase.isPressed(65536) && UiHelper.getState() == UiHelper.STATE_NONE) {
					setMode((byte) 1);
					menuPanel.setScreen((byte) 0);
				} else if (GameBase.isPressed(16384)) {
					useQuickItem(0);
				} else if (GameBase.isPressed(32768)) {
					useQuickItem(1);
				} else if (GameBase.isPressed(16)) {
					gold += 10000;
				} else if (GameBase.isPressed(131072) && UiHelper.getState() == UiHelper.STATE_NONE) {
					setMode((byte) 1);
					menuPanel.setScreen((byte) 14);
				}
			}
		}
	}

	/**
	 * An open overlay is drawn over the scene without the HUD. Otherwise the HUD and dialog
	 * follow, and soft-key icons show only outside scripts and transitions.
	 */
	private void drawMap(Graphics g) {
		if (subScreen != 0) {
			TileMapScene.paint(g);
			menuPanel.render(g);
			drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
			return;
		}
		TileMapScene.paint(g);
		drawHud(g);
		drawDialog(g);
		if (!TileMapScene.isInScript() && UiHelper.getState() == UiHelper.STATE_NONE) {
			drawSoftKeys(g, 2, 3, false);
		} else {
			drawSoftKeys(g, -1, -1, false);
		}
		// white flash for one frame
		if (flashScreen) {
			// Cleared after one draw, so the flash lasts a single frame.
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(16777215);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			flashScreen = false;
		}
	}

	/**
	 * Binds the player to animation group 0 and puts it into the idle action.
	 */
	private static void setupPlayer() {
		System.out.println("PLAYER");
		TileMapScene.player.active = true;
		TileMapScene.player.animGroup = 0;
		TileMapScene.player.anim = TileMapScene.anims[TileMapScene.player.animGroup];
		TileMapScene.player.screenFixed = true;
		TileMapScene.player.setSpeed(0);
		TileMapScene.player.setAction(0, true);
		TileMapScene.player.flags = 14;
	}

	/**
	 * Facing codes used throughout are 0 up, 2 right, 4 down and 6 left, so (f + 4) & 7 is the
	 * opposite facing. Up wins over down, then left, then right.
	 */
	private static byte getHeldDirection() {
		if (GameBase.isHeld(1)) {
			return 0;
		}
		if (GameBase.isHeld(2)) {
			return 4;
		}
		if (GameBase.isHeld(4)) {
			return 6;
		}
		if (GameBase.isHeld(8)) {
			return 2;
		}
		return -1;
	}

	/**
	 * Same mapping, but only for keys pressed this frame; walking uses it to skip the turn logic
	 * on a fresh press.
	 */
	private static byte getKeyDownDirection() {
		if (GameBase.isPressed(1)) {
			return 0;
		}
		if (GameBase.isPressed(2)) {
			return 4;
		}
		if (GameBase.isPressed(4)) {
			return 6;
		}
		if (GameBase.isPressed(8)) {
			return 2;
		}
		return -1;
	}

	/**
	 * Drives the player by actionId, with one branch per action. Each branch reads the current
	 * frame and tick to time hits, lunges and effects, and most return to idle (action 0) once the
	 * action reports actionDone.
	 */
	private void handlePlayerInput() {
		if (!TileMapScene.isSceneActive()) {
			return;
		}
		byte dir = getHeldDirection();
		if (TileMapScene.player.actionId == 0) {
			// idle
			if (dir != -1) {
				// Idle priority is movement, then attack, then the four skill keys; only one of
				// them is handled per frame.
				TileMapScene.player.setFacing(dir);
				TileMapScene.player.setAction(3, false);
				TileMapScene.player.setSpeed(2048);
				return;
			}
			// Holding attack starts the chain 6, 9, 12. Each step moves on to the next only if the
			// key is still held when the step ends.
			if (GameBase.isHeld(1048576)) {
				TileMapScene.player.setAction(6, false);
				return;
			}
			if (GameBase.isPressed(32)) {
				useSkill(0);
				return;
			}
			if (GameBase.isPressed(128)) {
				useSkill(1);
				return;
			}
			if (GameBase.isPressed(2048)) {
				useSkill(2);
				return;
			}
			if (GameBase.isPressed(8192)) {
				useSkill(3);
				return;
			}
		} else if (TileMapScene.player.actionId == 3) {
			// walking
			if (getKeyDownDirection() == -1) {
				// With no key freshly pressed, releasing every direction stops the walk, a changed
				// direction turns the player, and a held direction keeps speed 2048.
				if (dir == -1) {
					TileMapScene.player.setSpeed(0);
					TileMapScene.player.setAction(0, false);
				} else if (lastDir != dir) {
					TileMapScene.player.setFacing(dir);
					TileMapScene.player.setSpeed(2048);
					lastDir = dir;
				} else {
					TileMapScene.player.setSpeed(2048);
				}
			}
			// On collision value 13, a splash object spawns every other frame, raised 10 pixels.
			if (TileMapScene.getCollision(0, TileMapScene.player.posX / GameData.tileSize,
					TileMapScene.player.posY / GameData.tileSize) == 13 && GameBase.frameCounter % 2 == 0) {
				BattleUnit splash;
				if ((splash = (BattleUnit) TileMapScene.spawnObjectDirect(-1, -1, 86, 0, TileMapScene.player.getFacing(), 16, 0,
						TileMapScene.player.posX, TileMapScene.player.posY)) != null) {
					splash.screenOffsetY = -10;
				}
				return;
			}
		} else if (TileMapScene.player.actionId == 45) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setSpeed(2048);
				TileMapScene.player.setAction(3, false);
				return;
			}
		} else if (TileMapScene.player.actionId == 6) {
			if (TileMapScene.player.actionDone) {
				if (GameBase.isHeld(1048576)) {
					TileMapScene.player.setAction(9, false);
				} else {
					TileMapScene.player.setAction(0, false);
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			// Attack-step timing: on frame 1 tick 0 the hit lands and the player lunges at 512,
			// frame 2 slows to 256, and other frames stand still, so each swing hits once.
			if (TileMapScene.player.actionFrame != 1) {
				if (TileMapScene.player.actionFrame == 2) {
					TileMapScene.player.setSpeed(256);
					return;
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			if (TileMapScene.player.frameTick == 0) {
				attackInRange(TileMapScene.player.actionId);
				TileMapScene.player.setSpeed(512);
				return;
			}
		} else if (TileMapScene.player.actionId == 9) {
			if (TileMapScene.player.actionDone) {
				if (GameBase.isHeld(1048576)) {
					TileMapScene.player.setAction(12, false);
				} else {
					TileMapScene.player.setAction(0, false);
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			if (TileMapScene.player.actionFrame != 1) {
				if (TileMapScene.player.actionFrame == 2) {
					TileMapScene.player.setSpeed(256);
					return;
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			if (TileMapScene.player.frameTick == 0) {
				TileMapScene.player.setSpeed(512);
				attackInRange(TileMapScene.player.actionId);
				return;
			}
		} else if (TileMapScene.player.actionId == 12) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setAction(0, false);
				TileMapScene.player.setSpeed(0);
				return;
			}
			// The third step lunges harder: 768 on the hit, then 512 and 256 on frames 2 and 3.
			if (TileMapScene.player.actionFrame != 1) {
				if (TileMapScene.player.actionFrame == 2) {
					TileMapScene.player.setSpeed(512);
					return;
				}
				if (TileMapScene.player.actionFrame == 3) {
					TileMapScene.player.setSpeed(256);
					return;
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			if (TileMapScene.player.frameTick == 0) {
				TileMapScene.player.setSpeed(768);
				attackInRange(TileMapScene.player.actionId);
				return;
			}
		} else if (TileMapScene.player.actionId == 18) {
			// This action comes from skill 12. An effect spawns on frame 1, and from frame 2 on
			// attackInRange runs every frame, so enemies in front are hit again and again until
			// the action ends.
			if (TileMapScene.player.actionDone) {
				TileMapScene.setWander(false);
				TileMapScene.player.setAction(0, false);
				return;
			}
			if (TileMapScene.player.actionFrame == 1) {
				if (TileMapScene.player.frameTick == 2) {
					TileMapScene.spawnObjectDirect(-1, -1, 41, 0, TileMapScene.player.getFacing(), -32752, 0,
							TileMapScene.player.posX, TileMapScene.player.posY);
					return;
				}
			} else if (TileMapScene.player.actionFrame >= 2) {
				TileMapScene.setWander(true);
				attackInRange(TileMapScene.player.actionId);
				return;
			}
		} else if (TileMapScene.player.actionId == 48) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setSpeed(0);
				TileMapScene.player.setAction(0, false);
				return;
			}
			// If the frame-2 strike hits anything, the follow-up action 21 starts.
			if (TileMapScene.player.actionFrame == 2) {
				if (attackInRange(TileMapScene.player.actionId)) {
					TileMapScene.player.setAction(21, false);
				}
				return;
			}
		} else if (TileMapScene.player.actionId == 21) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.setWander(false);
				TileMapScene.setFrozen(false);
				TileMapScene.player.setSpeed(0);
				TileMapScene.player.setAction(0, false);
				return;
			}
			// While action 21 runs, the scene is frozen and wander is set; both are reset when the
			// action ends or the player is hurt.
			TileMapScene.setFrozen(true);
			TileMapScene.setWander(true);
			if (TileMapScene.player.actionFrame == 1) {
				if (TileMapScene.player.frameTick == 3) {
					TileMapScene.spawnObjectDirect(-1, -1, 41, 0, TileMapScene.player.getFacing(), -32752, 0,
							TileMapScene.player.posX, TileMapScene.player.posY);
					return;
				}
			} else if (TileMapScene.player.actionFrame > 1) {
				attackInRange(TileMapScene.player.actionId);
				return;
			}
		} else if (TileMapScene.player.actionId == 24) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setAction(0, false);
				return;
			}
			if (TileMapScene.player.actionFrame >= 1) {
				attackInRange(TileMapScene.player.actionId);
				return;
			}
		} else if (TileMapScene.player.actionId == 27) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setSpeed(0);
				TileMapScene.player.setAction(0, false);
				return;
			}
			// Spawns projectile 13 once, offset by facing: 20 pixels below for down, 10 to the
			// side and 10 down for left and right, and no offset for up.
			if (TileMapScene.player.actionFrame == 1 && TileMapScene.player.frameTick == 1) {
				int dx = 0;
				int dy = 0;
				if (TileMapScene.player.getFacing() == 0) {
					dx = 0;
					dy = 0;
				} else if (TileMapScene.player.getFacing() == 4) {
					dx = 0;
					dy = 20;
				} else if (TileMapScene.player.getFacing() == 6) {
					dx = -10;
					dy = 10;
				} else if (TileMapScene.player.getFacing() == 2) {
					dx = 10;
					dy = 10;
				}
				TileMapScene.spawnObjectDirect(-1, -1, 13, 0, TileMapScene.player.getFacing(), 16, 0,
						TileMapScene.player.posX + dx, TileMapScene.player.posY + dy);
				return;
			}
		} else if (TileMapScene.player.actionId == 30) {
			// charged skill: keeps going while its key is held and mana lasts
			int key = 0;
			// Action 30 comes from skill 16. Its per-frame cost is skillFlags[66], where 66 = 16 *
			// 4 + 2, the same offset useSkill reads for the starting cost.
			if (selectedSkill == 0) {
				key = 32;
			} else if (selectedSkill == 1) {
				key = 128;
			} else if (selectedSkill == 2) {
				key = 2048;
			} else if (selectedSkill == 3) {
				key = 8192;
			}
			byte cost = GameData.skillFlags[66];
			if (TileMapScene.player.actionFrame >= 0) {
				// Every frame deals skill-12 damage to hittable units within range 42; hits with
				// that code never trigger killEnemy.
				for (int i = 1; i < TileMapScene.maxObjects; i++) {
					if (TileMapScene.objects[i].active) {
						BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
						if (unit.isHittable() && TileMapScene.player.isNear(TileMapScene.objects[i], 42)) {
							unit.faceSprite(TileMapScene.player);
							damageEnemy(unit, 12);
						}
					}
				}
				// Releasing the key or running out of MP ends the charge with one more skill-12
				// burst within range 50.
				if (!GameBase.isHeld(key) || mp < cost) {
					for (int i = 1; i < TileMapScene.maxObjects; i++) {
						if (TileMapScene.objects[i].active) {
							BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
							if (unit.isHittable() && TileMapScene.player.isNear(TileMapScene.objects[i], 50)) {
								unit.faceSprite(TileMapScene.player);
								damageEnemy(unit, 12);
							}
						}
					}
					TileMapScene.setWander(false);
					TileMapScene.player.setAction(0, false);
					return;
				}
				TileMapScene.setWander(true);
				mp -= cost;
				// While charging, MP is paid every frame, and frames 1, 3 and 5 add an effect and
				// a skill-30 hit within range 50, which can kill.
				if (TileMapScene.player.actionFrame == 1 || TileMapScene.player.actionFrame == 3
						|| TileMapScene.player.actionFrame == 5) {
					TileMapScene.spawnObjectDirect(-1, -1, 14, 0, TileMapScene.player.getFacing(), 0, 0,
							TileMapScene.player.posX, TileMapScene.player.posY);
					for (int i = 1; i < TileMapScene.maxObjects; i++) {
						if (TileMapScene.objects[i].active) {
							BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
							if (unit.isHittable() && TileMapScene.player.isNear(TileMapScene.objects[i], 50)) {
								unit.faceSprite(TileMapScene.player);
								damageEnemy(unit, 30);
							}
						}
					}
				}
			}
			return;
		} else if (TileMapScene.player.actionId == 33) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.setWander(false);
				TileMapScene.player.setSpeed(0);
				TileMapScene.player.setAction(0, false);
				return;
			}
			// Frames 1 and 2 spawn effect 41. Odd frames scatter three effects within 60, 70 and
			// 40 pixels of the player and hit units within range 60 with skill 33.
			if (TileMapScene.player.actionFrame == 1 || TileMapScene.player.actionFrame == 2) {
				TileMapScene.spawnObjectDirect(-1, -1, 41, 0, TileMapScene.player.getFacing(), -32752, 0,
						TileMapScene.player.posX, TileMapScene.player.posY);
			}
			if ((TileMapScene.player.actionFrame & 1) == 1) {
				TileMapScene.setWander(true);
				int x1 = UiHelper.randomRange(TileMapScene.player.posX - 60, TileMapScene.player.posX + 60);
				int y1 = UiHelper.randomRange(TileMapScene.player.posY - 60, TileMapScene.player.posY + 60);
				int x2 = UiHelper.randomRange(TileMapScene.player.posX - 70, TileMapScene.player.posX + 70);
				int y2 = UiHelper.randomRange(TileMapScene.player.posY - 70, TileMapScene.player.posY + 70);
				int x3 = UiHelper.randomRange(TileMapScene.player.posX - 40, TileMapScene.player.posX + 40);
				int y3 = UiHelper.randomRange(TileMapScene.player.posY - 40, TileMapScene.player.posY + 40);
				TileMapScene.spawnObjectDirect(-1, -1, 15, 0, 0, 16, 0, x1, y1);
				TileMapScene.spawnObjectDirect(-1, -1, 16, 0, 0, 16, 0, x2, y2);
				TileMapScene.spawnObjectDirect(-1, -1, 17, 0, 0, 16, 0, x3, y3);
				for (int i = 1; i < TileMapScene.maxObjects; i++) {
					if (TileMapScene.objects[i].active) {
						BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
						if (unit.isHittable() && TileMapScene.player.isNear(TileMapScene.objects[i], 60)) {
							unit.faceSprite(TileMapScene.player);
							damageEnemy(unit, 33);
						}
					}
				}
				return;
			}
		} else if (TileMapScene.player.actionId == 36) {
			// knocked back
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setSpeed(0);
				TileMapScene.player.setAction(0, false);
				return;
			}
			// Knockback. On frame 0, ticks 1 to 3 push the player back at falling speeds 768, 512
			// and 256, and any freeze or wander from a skill is cancelled.
			if (TileMapScene.player.actionFrame == 0) {
				if (TileMapScene.isFrozen()) {
					TileMapScene.setFrozen(false);
				}
				TileMapScene.setWander(false);
				if (TileMapScene.player.frameTick == 1) {
					TileMapScene.player.moveOpposite(768);
					return;
				}
				if (TileMapScene.player.frameTick == 2) {
					TileMapScene.player.moveOpposite(512);
					return;
				}
				if (TileMapScene.player.frameTick == 3) {
					TileMapScene.player.moveOpposite(256);
					return;
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
		} else if (TileMapScene.player.actionId == 42) {
			// dying
			if (!TileMapScene.player.actionDone) {
				// While dying, frame 1 tick 0 offers purchase 6. Buying it runs applyPurchase(6),
				// which revives the player and sets action 0, so this branch is left.
				if (TileMapScene.player.actionFrame == 0) {
					return;
				}
				if (TileMapScene.player.actionFrame == 1 && TileMapScene.player.frameTick == 0) {
					System.out.println("");
					SmsPurchase.start(6);
				}
				TileMapScene.player.setSpeed(0);
				return;
			}
			// After the death animation the player holds the last frame, the HUD slides out and a
			// wipe to black runs. Once the screen is black, the game-over scene is queued.
			TileMapScene.player.setSpeed(0);
			TileMapScene.player.seekLastFrame();
			hidePanel(false);
			if (UiHelper.getState() != UiHelper.STATE_WIPE_IN && UiHelper.getState() != UiHelper.STATE_BLACK) {
				UiHelper.setState(UiHelper.STATE_WIPE_IN);
			}
			if (UiHelper.getState() == UiHelper.STATE_BLACK) {
				setNextState((byte) 9);
				return;
			}
		} else if (TileMapScene.player.actionId == 15) {
			if (TileMapScene.player.actionDone) {
				TileMapScene.player.setAction(0, false);
				return;
			}
			// Buff cast: one white flash on frame 2.
			if (TileMapScene.player.actionFrame == 2 && TileMapScene.player.frameTick == 0) {
				flashScreen = true;
			}
		}
	}

	/**
	 * Hits every active, hittable unit inside the front box from isInFront, which is 33 wide, or
	 * 45 for action 48, and turns each unit to face the player. The result tells action 48 whether
	 * to chain into its follow-up.
	 */
	private static boolean attackInRange(int action) {
		int rangeX = 33;
		int rangeY = 33;
		if (action == 48) {
			rangeX = 45;
			rangeY = 45;
		}
		boolean hit = false;
		for (int i = 1; i < TileMapScene.maxObjects; i++) {
			if (TileMapScene.objects[i].active && ((BattleUnit) TileMapScene.objects[i]).isHittable()
					&& TileMapScene.player.isInFront(TileMapScene.objects[i], rangeX, 15, rangeY, 15)
					&& TileMapScene.player.isInFront(TileMapScene.objects[i], rangeX, 15, rangeY, 15)) {
				TileMapScene.objects[i].setFacing(TileMapScene.player.getFacing() + 4 & 7);
				damageEnemy((BattleUnit) TileMapScene.objects[i], action);
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * Applies one player hit. The skill code selects the hit reaction, the damage multiplier and
	 * whether the hit can kill.
	 */
	public static void damageEnemy(BattleUnit unit, int skill) {
		UiHelper.randomRange(0, 10);
		// Units for which isEnemy is false only react: an idle one plays action 1 and drops a
		// random item on a roll below 200 out of 1000.
		if (!unit.isEnemy()) {
			if (unit.actionId == 0) {
				unit.setAction(1, false);
				if (UiHelper.randomRange(0, 1000) < 200) {
					int itemId = UiHelper.randomRange(0, 8);
					if (itemId != -1) {
						TileMapScene.spawnObjectDirect(-1, -1, -6, itemId, 0, 0, 0, unit.posX, unit.posY);
					}
				}
			}
			return;
		}
		if (unit.hp <= 0) {
			return;
		}
		TileMapScene.spawnObjectDirect(-1, -1, 6, 0, 0, -32752, 0, unit.posX, unit.posY);
		unit.flags &= ~0x80;
		unit.setSpeed(0);
		// Enemies already in mode 9 keep it, and others get a hit reaction chosen by skill. Skill
		// 24 on a unit not yet in mode 9 only sets that mode and returns without damage, so its
		// damage lands on later hits.
		if (unit.mode != 9) {
			if (skill == 6) {
				unit.setMode((byte) 5);
				unit.playAction(6);
			} else if (skill == 9) {
				unit.setMode((byte) 6);
				unit.playAction(7);
			} else if (skill == 24) {
				unit.setMode((byte) 9);
				unit.stunState = 0;
				unit.stunTimer = 0;
				return;
			} else if (skill == 30) {
				unit.setMode((byte) 5);
				unit.playAction(6);
			} else {
				unit.setMode((byte) 7);
				unit.playAction(8);
			}
		}
		int damage = 0;
		boolean critical = false;
		if (unit.isEnemy()) {
			byte monster = unit.animSet;
			// The crit roll is made before the damage. Attack skills scale the damage by the skill
			// level's percent from skillValues, and a result of 0 or less becomes a small random
			// value.
			if (UiHelper.randomRange(1, 101) <= critRate / 10) {
				critical = true;
			}
			damage = calcPlayerDamage(monster);
			if (skill == 18) {
				if (GameData.skillLevels[12] > 0) {
					damage = damage * GameData.skillValues[108 + (GameData.skillLevels[12] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 48) {
				if (GameData.skillLevels[13] > 0) {
					damage = damage * GameData.skillValues[117 + (GameData.skillLevels[13] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 21) {
				if (GameData.skillLevels[13] > 0) {
					damage = damage * GameData.skillValues[117 + (GameData.skillLevels[13] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 24) {
				if (GameData.skillLevels[14] > 0) {
					damage = damage * GameData.skillValues[126 + (GameData.skillLevels[14] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 27) {
				if (GameData.skillLevels[15] > 0) {
					damage = damage * GameData.skillValues[135 + (GameData.skillLevels[15] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 30) {
				if (GameData.skillLevels[16] > 0) {
					damage = damage * GameData.skillValues[144 + (GameData.skillLevels[16] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			} else if (skill == 33) {
				if (GameData.skillLevels[20] > 0) {
					damage = damage * GameData.skillValues[180 + (GameData.skillLevels[20] - 1)] / 100;
				}
				if (damage <= 0) {
					damage = UiHelper.randomRange(0, 2);
				}
			}
			// For example, base 40 with a 150 percent skill gives 60, and a crit with critDamage
			// 100 adds another 60 for 120 and shakes the screen.
			if (critical) {
				damage += damage * critDamage / 100;
			}
			if (critical) {
				TileMapScene.setShake(8, false);
			}
		}
		// Skill 100 comes from the revive purchase and takes away any amount of HP.
		if (skill == 100) {
			damage = 99999;
		}
		unit.addHp(-damage);
		// drainPercent heals the player by that share of the damage: 120 damage at 5 percent heals
		// 6.
		int drain = damage * drainPercent / 100;
		TileMapScene.player.addHp(drain);
		playSound(1, false);
		comboTimer = 0;
		comboCount++;
		unit.healthBarTimer = 0;
		BattleUnit number;
		if ((number = (BattleUnit) TileMapScene.spawnObjectDirect(-1, -1, -2, damage, 0, -32752, 0, unit.posX, unit.posY)) != null) {
			number.isCritical = critical;
		}
		// Hits with skill code 12 can bring HP to 0 without calling killEnemy.
		if (unit.hp <= 0 && skill != 12) {
			if (unit.leader != null) {
				unit.leader.reset();
				unit.leader = null;
			}
			killEnemy(unit);
		}
	}

	/**
	 * Grants experience, rolls drops and removes the enemy. For example, monster level 3 gives 20
	 * + 30 = 50. A level-5 player is 2 above it, which halves that to 25; expBonus 20 makes 30,
	 * and expMultiplier 3 makes 90.
	 */
	public static void killEnemy(BattleUnit unit) {
		byte monster = unit.animSet;
		short monsterLevel = GameData.monsterData[monster * 10 + 5];
		int gained = 20 + 10 * monsterLevel;
		int gap;
		// Only a player above the monster's level is penalised, and the divisor stops at 6.
		if ((gap = level - monsterLevel) > 0) {
			if (gap > 6) {
				gap = 6;
			}
			gained /= gap;
		}
		gainExp((gained + gained * expBonus / 100) * expMultiplier);
		// drops: equipment, item or money
		int roll = UiHelper.randomRange(0, 1000);
		// One roll from 0 to 1000 picks the drop, and each point of dropBonus lowers every
		// threshold by 10. Without a bonus, a roll above 900 drops equipment, above 800 the
		// monster's item and above 100 gold.
		if (roll > 900 - dropBonus * 10) {
			short equipBase;
			if ((equipBase = GameData.monsterData[monster * 10 + 9]) != -1) {
				// Equipment grade: below 700 gives grade 0, below 990 grade 1, otherwise grade 2,
				// and the id is base * 3 + grade. drawPopup colours the drop by id % 3.
				int grade = UiHelper.randomRange(0, 1000);
				int equipId;
				if (grade < 700) {
					equipId = equipBase * 3;
				} else if (grade < 990) {
					equipId = equipBase * 3 + 1;
				} else {
					equipId = equipBase * 3 + 2;
				}
				TileMapScene.spawnObjectDirect(-1, -1, -7, equipId, 0, 0, 0, unit.posX, unit.posY);
			}
		} else if (roll > 800 - dropBonus * 10) {
			short itemId;
			if ((itemId = GameData.monsterData[monster * 10 + 8]) != -1) {
				TileMapScene.spawnObjectDirect(-1, -1, -6, itemId, 0, 0, 0, unit.posX, unit.posY);
			}
		} else if (roll > 100 - dropBonus * 10) {
			// Gold is a random amount between half and all of the monster's money value, shown
			// with popup 0.
			short money = GameData.monsterData[monster * 10 + 7];
			int amount = UiHelper.randomRange(money >> 1, money);
			setPopup((byte) 0, amount);
			gold += amount;
		}
		// Flag 0x40 is set and flag 2 cleared before the slot is released.
		TileMapScene.spawnObjectDirect(-1, -1, 5, 0, 0, 0, 0, unit.posX, unit.posY);
		unit.flags |= 0x40;
		unit.flags &= ~2;
		TileMapScene.releaseObject(unit);
	}

	/**
	 * Computes base = attack * (100 - reduction) / 100 with the defence curve from
	 * damageReduction. For example, attack 40 against defence 100 gives 20, and the spread 20 >> 3
	 * = 2 sets the range of the random delta that is added or subtracted.
	 */
	private static int calcPlayerDamage(int monster) {
		short defense = GameData.monsterData[monster * 10 + 2];
		short attack = totalAttack;
		int base = (attack * 100 - attack * (short) (defense * 10000 * 100 / (defense + 100) / 10000)) / 100;
		boolean add = UiHelper.randomRange(0, 2) == 0;
		int spread;
		// Small hits get a spread of at least 2, so they still vary.
		if ((spread = base >> 3) <= 1) {
			spread = 2;
		}
		int delta = UiHelper.randomRange(0, spread);
		return base <= 0 ? UiHelper.randomRange(0, 2) : add ? base + delta : base - delta;
	}

	private static int calcEnemyDamage(int monster) {
		short attack = GameData.monsterData[monster * 10 + 1];
		short element = GameData.monsterData[monster * 10 + 4];
		short defense = totalDefense;
		int base = (attack * 100 - attack * (short) (defense * 10000 * 100 / (defense + 100) / 10000)) / 100;
		boolean add = UiHelper.randomRange(0, 2) == 0;
		int spread;
		if ((spread = base >> 3) <= 1) {
			spread = 2;
		}
		int delta = UiHelper.randomRange(0, spread);
		int damage = base <= 0 ? UiHelper.randomRange(0, 2) : add ? base + delta : base - delta;
		// elemental resistances
		if (element != 0) {
			// Elements 1 to 3 are reduced by the matching resistance skill's percent; other values
			// get no reduction.
			if (element == 1) {
				if (GameData.skillLevels[17] > 0) {
					damage -= damage * GameData.skillValues[153 + (GameData.skillLevels[17] - 1)] / 100;
				}
			} else if (element == 2) {
				if (GameData.skillLevels[18] > 0) {
					damage -= damage * GameData.skillValues[162 + (GameData.skillLevels[18] - 1)] / 100;
				}
			} else if (element == 3 && GameData.skillLevels[19] > 0) {
				damage -= damage * GameData.skillValues[171 + (GameData.skillLevels[19] - 1)] / 100;
			}
		}
		return damage;
	}

	/**
	 * dodgeRate comes from speed and accuracy from monsterData, and a roll below their difference
	 * dodges the attack. For example, dodge 20 and accuracy 5 leave a threshold of 15.
	 */
	public static void tryEnemyAttack(BattleUnit unit) {
		if (TileMapScene.player.actionId != 42) {
			int roll = UiHelper.randomRange(1, 101);
			byte monster = unit.animSet;
			short accuracy = GameData.monsterData[monster * 10 + 3];
			if (roll < dodgeRate - accuracy) {
				// dodged
				TileMapScene.spawnObjectDirect(-1, -1, -5, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				return;
			}
			// Turns the player toward the attacker, opposite to its facing, and starts knockback
			// action 36.
			TileMapScene.player.setFacing(unit.getFacing() + 4 & 7);
			TileMapScene.player.setAction(36, false);
			TileMapScene.spawnObjectDirect(-1, -1, 6, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			hurtPlayer(unit.animSet);
		}
	}

	/**
	 * Reaching 0 HP starts death action 42. Any freeze or wander from a running skill is cancelled
	 * so enemies act normally again.
	 */
	private static void hurtPlayer(int monster) {
		if (cheatOn) {
			return;
		}
		int damage = calcEnemyDamage(monster);
		TileMapScene.player.addHp(-damage);
		BattleUnit player = (BattleUnit) TileMapScene.player;
		player.healthBarTimer = 0;
		TileMapScene.spawnObjectDirect(-1, -1, -3, damage, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
		if (TileMapScene.player.hp <= 0) {
			TileMapScene.player.setAction(42, true);
			TileMapScene.player.setSpeed(0);
		}
		if (TileMapScene.isFrozen()) {
			TileMapScene.setFrozen(false);
		}
		TileMapScene.setWander(false);
	}

	/**
	 * Returns null without spawning when the pet skill has not been learned or an active group-12
	 * object already exists, so repeated calls keep a single pet.
	 */
	public static BattleUnit spawnPet() {
		BattleUnit pet = null;
		if (GameData.skillLevels[21] > 0) {
			for (int i = 1; i < TileMapScene.maxObjects; i++) {
				if (TileMapScene.objects[i].active && TileMapScene.objects[i].animGroup == 12) {
					return null;
				}
			}
			if ((pet = (BattleUnit) TileMapScene.spawnObjectDirect(-1, -1, 12, 0, 0, 2, 0, TileMapScene.player.posX,
					TileMapScene.player.posY)) != null) {
				pet.setShadow(images[7], -12566456);
			}
		}
		return pet;
	}

	/**
	 * Restarts the timer, so a new popup replaces the old one.
	 */
	public static void setPopup(byte type, int number) {
		popupType = type;
		popupNumber = number;
		popupTimer = 0;
	}

	/**
	 * The timer advances inside the draw, so a popup lasts about 21 drawn frames and does not
	 * count down while the HUD is hidden.
	 */
	private static void drawPopup(Graphics g) {
		if (popupTimer != -1) {
			popupTimer++;
			if (popupTimer > 20) {
				popupTimer = -1;
			}
			String text;
			if (popupType == 0) {
				text = GameData.popupTexts[0] + popupNumber + GameData.popupTexts[1];
			} else if (popupType == 1) {
				text = GameData.popupTexts[0] + GameData.stringTable[popupNumber << 1];
			} else if (popupType == 2) {
				text = GameData.popupTexts[0] + GameData.equipNames[popupNumber];
			} else if (popupType == 3) {
				text = GameData.popupTexts[2];
			} else if (popupType == 4) {
				text = GameData.popupTexts[3];
			} else if (popupType == 5) {
				text = GameData.popupTexts[4];
			} else if (popupType == 6) {
				text = GameData.popupTexts[5];
			} else {
				if (popupType != 7) {
					return;
				}
				// Type 7 shows the current map's area name, falling back to a fixed text when
				// mapId is outside areaNames.
				String area = "Kh\u00f4ng r\u00f5 khu v\u1ef1c";
				if (TileMapScene.mapId >= 0 && TileMapScene.mapId < GameData.areaNames.length) {
					area = GameData.areaNames[TileMapScene.mapId];
				}
				text = area;
			}
			int w = UiHelper.defaultFont.stringWidth(text) + 6;
			int h = UiHelper.fontHeight + UiHelper.spacing;
			int x = GameData.screenWidth - w >> 1;
			int y = GameData.screenHeight - 65;
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			UiHelper.drawRoundedBox(g, x, y, w, h);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			int textX = GameData.screenWidth >> 1;
			int textY = y + (UiHelper.spacing >> 1);
			int color = 5781512;
			if (popupType == 2) {
				// item quality colour
				if (popupNumber % 3 == 0) {
					// Colours by grade id % 3, matching how killEnemy builds equipment ids.
					color = 16777215;
				} else if (popupNumber % 3 == 1) {
					color = 21670;
				} else if (popupNumber % 3 == 2) {
					color = 16711935;
				}
			}
			UiHelper.drawOutlinedString(g, text, textX, textY, Graphics.HCENTER | Graphics.TOP, 12097640, color, 0);
		}
	}

	/**
	 * Starts a slide-in (2) unless the panel is already shown or sliding in; tickPanel finishes
	 * the slide after 8 frames.
	 */
	private static void showPanel() {
		if (panelSlide != 1 && panelSlide != 2) {
			panelSlide = 2;
			panelTick = 0;
		}
	}

	/**
	 * With immediate set, the panel hides at once. Otherwise it slides out (3) unless it is
	 * already hidden or sliding out.
	 */
	private static void hidePanel(boolean immediate) {
		if (immediate) {
			if (panelSlide != 0) {
				panelSlide = 0;
			}
		} else if (panelSlide != 0 && panelSlide != 3) {
			panelSlide = 3;
			panelTick = 0;
		}
	}

	/**
	 * After 8 frames, a slide-in ends as shown (1) and a slide-out as hidden (0).
	 */
	private static void tickPanel() {
		if (panelTick != -1) {
			panelTick++;
			if (panelTick >= 8) {
				panelTick = -1;
				panelSlide = panelSlide == 2 ? 1 : 0;
			}
		}
	}

	/**
	 * Draws the bars, level, skill and quick slots, combo, point tips and popup. The top part
	 * slides by 12 pixels a frame and the bottom slots by 3.
	 */
	private static void drawHud(Graphics g) {
		if (TileMapScene.isInScript()) {
			return;
		}
		if (panelSlide != 0) {
			int offsetY = 0;
			// A slide-in starts 98 pixels above and moves down, reaching -14 at frame 7 before
			// snapping to 0; a slide-out moves up from 0.
			if (panelSlide == 2) {
				offsetY = -98;
			}
			if (panelSlide == 2 || panelSlide == 3) {
				int slide = 12 * panelTick;
				offsetY = panelSlide == 3 ? offsetY - slide : offsetY + slide;
			} else if (panelSlide == 1) {
				offsetY = 0;
			}
			// Bars are 80 pixels wide for HP, 65 for MP and 50 for exp, stacked 7 pixels apart.
			drawStatBar(g, 0, offsetY, 80, TileMapScene.player.hp, TileMapScene.player.maxHp, 0);
			drawStatBar(g, 0, offsetY + 7, 65, mp, maxMp, 1);
			drawStatBar(g, 0, offsetY + 14, 50, exp, nextExp, 2);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			offsetY += 15;
			drawLetters(g, 52, offsetY, "");
			drawDigits(g, 72, offsetY + 1, String.valueOf(level), 1, 0);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			int slotY = GameData.screenHeight - 26;
			if (panelSlide == 2 || panelSlide == 3) {
				int slide = 3 * panelTick;
				if (panelSlide == 3) {
					slotY = slotY + slide;
				} else {
					slotY += 24;
					slotY = slotY - slide;
				}
			}
			drawSkillSlot(g, 10, slotY, 0);
			drawSkillSlot(g, 35, slotY, 1);
			drawSkillSlot(g, 60, slotY, 2);
			drawSkillSlot(g, 85, slotY, 3);
			int itemX = GameData.screenWidth - 21 - 21;
			drawQuickItemSlot(g, itemX, 0, 0);
			drawQuickItemSlot(g, itemX + 21, 0, 1);
			// hit combo counter
			if (images[22] != null && comboCount > 0) {
				// The combo number jumps on the hit frame (rise 5, shake 2) and settles over the
				// next two frames. Counts of 100 or more draw only the frame.
				int comboX = GameData.screenWidth - images[22].getWidth() - 10;
				int rise = 0;
				int shake = 0;
				if (comboTimer == 0) {
					rise = 5;
					shake = 2;
				} else if (comboTimer == 1) {
					rise = 3;
				} else if (comboTimer == 2) {
					rise = 1;
				}
				drawClipped(g, images[22], comboX + shake, 30, 0, 0, images[22].getWidth(), images[22].getHeight());
				comboX += 4;
				if (comboCount < 10) {
					drawClipped(g, images[23], comboX, 29 - rise, comboCount * 11, 0, 11, 17);
				} else if (comboCount < 100) {
					drawClipped(g, images[23], comboX, 29 - rise, comboCount % 10 * 11, 0, 11, 17);
					drawClipped(g, images[23], comboX - 12, 29 - rise, comboCount / 10 * 11, 0, 11, 17);
				}
				// The combo ends 10 frames after the last hit, because damageEnemy sets comboTimer
				// back to 0 on each hit.
				comboTimer++;
				if (comboTimer > 10) {
					comboTimer = 0;
					comboCount = 0;
				}
			}
			if (images[21] != null) {
				// The tips blink by switching between two cell rows 24 pixels apart on alternate
				// frames.
				if (attributePoints > 0) {
					drawClipped(g, images[21], GameData.screenWidth - 40, GameData.screenHeight - 80, 0,
							0 + 24 * (GameBase.frameCounter & 1), 39, 12);
				}
				if (skillPoints > 0) {
					drawClipped(g, images[21], GameData.screenWidth - 40, GameData.screenHeight - 65, 0,
							12 + 24 * (GameBase.frameCounter & 1), 39, 12);
				}
			}
			drawPopup(g);
		}
	}

	/**
	 * Draws a 24-pixel slot box, the skill icon, the cooldown sweep and the key label. The
	 * cooldown counter advances here, one step per drawn frame.
	 */
	private static void drawSkillSlot(Graphics g, int x, int y, int slot) {
		int id = skillIds[slot];
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(16777215);
		g.drawRect(x, y, 23, 23);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, 21, 21);
		// red background when there is not enough mana
		if (id != -1 && mp < GameData.skillFlags[id * 4 + 2]) {
			g.setColor(157, 8, 13);
		} else {
			g.setColor(53, 55, 68);
		}
		g.fillRect(x + 2, y + 2, 20, 20);
		x += 2;
		y += 2;
		if (id != -1) {
			drawSkillIcon(g, x + 2, y + 2, id);
		}
		g.setClip(x, y, 20, 20);
		// cooldown sweep
		if (id != -1 && skillTimers[slot] != -1) {
			// For example, a cooldown byte of 3 gives 30 frames. After 15 frames the dark arc
			// covers 180 degrees, and past 30 the slot is ready again.
			skillTimers[slot]++;
			int cooldown = GameData.skillFlags[id * 4 + 1] * 10;
			if (skillTimers[slot] > cooldown) {
				skillTimers[slot] = -1;
			} else {
				int angle = 360 - 360 * skillTimers[slot] / cooldown;
				g.setColor(0);
				if (angle > 0) {
					g.fillArc(x - 5, y - 5, 30, 30, 90, angle);
				}
			}
		}
		// Slots map to keys 1, 3, 7 and 9, drawn from images[9] as 6-pixel glyphs.
		int key = 1;
		if (slot == 0) {
			key = 1;
		} else if (slot == 1) {
			key = 3;
		} else if (slot == 2) {
			key = 7;
		} else if (slot == 3) {
			key = 9;
		}
		x -= 2;
		y -= 2;
		g.setClip(x, y, 6, 7);
		g.drawImage(images[9], x - 6 * key, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the icon frame from images[5], with the 8-pixel cell id from images[2] on top.
	 */
	public static void drawSkillIcon(Graphics g, int x, int y, int id) {
		g.setClip(x, y, 16, 16);
		g.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y, 8, 8);
		g.drawImage(images[2], x - id * 8, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Uses the same box as a skill slot; the key labels come from images[9] at fixed offsets 60
	 * and 67.
	 */
	private static void drawQuickItemSlot(Graphics g, int x, int y, int slot) {
		int id = quickItems[slot][0];
		int count = quickItems[slot][1];
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(16777215);
		g.drawRect(x, y, 23, 23);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, 21, 21);
		g.setColor(53, 55, 68);
		g.fillRect(x + 2, y + 2, 20, 20);
		x += 2;
		y += 2;
		g.setClip(x, y, 20, 20);
		if (id != -1) {
			drawItemIcon(g, x + 2, y + 2, id);
			if (count > 1) {
				drawNumber(g, x + 2 + 16, y + 2 + 16, count);
			}
		}
		x -= 2;
		y -= 2;
		if (slot == 0) {
			g.setClip(x, y, 7, 7);
			g.drawImage(images[9], x - 60, y, Graphics.TOP | Graphics.LEFT);
		} else if (slot == 1) {
			g.setClip(x, y, 7, 7);
			g.drawImage(images[9], x - 67, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawSmallScrollBar(Graphics g, int x, int y, int w, int h, int visible, int total, int pos) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(8997198);
		g.fillRect(x, y, w, h);
		g.setColor(14001480);
		h -= 2;
		if (total <= 0) {
			total = 1;
		}
		int thumb;
		if ((thumb = visible * h / total) > h) {
			thumb = h;
		}
		// 22.10 fixed point step per scrolled line
		int step = 0;
		int extra = 0;
		if (visible < total) {
			step = (h - thumb << 10) / (total - visible);
			extra = h - thumb - (step * (total - visible) >> 10);
		}
		// extra applies only when the last line is visible, so the thumb reaches the bottom only
		// at the end.
		if (pos + visible < total) {
			extra = 0;
		}
		g.fillRect(x + 1, y + 1 + (step * pos >> 10) + extra, w - 2, thumb);
	}

	/**
	 * Uses the same thumb maths as drawSmallScrollBar, inside a bar with 7-pixel arrow boxes at
	 * both ends that take 15 pixels from the track.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int w, int h, int visible, int total, int pos) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(13021844);
		g.fillRect(x, y, w, h);
		g.setColor(5652520);
		w--;
		h--;
		g.drawRect(x, y, w, h);
		g.drawRect(x, y, w, 6);
		g.drawRect(x, y + h - 6, w, 6);
		g.drawLine(x + 1 + (w - 3 >> 1), y + 3, x + (w - 3 >> 1) + 3, y + 3);
		g.drawLine(x + 1 + (w - 3 >> 1) + 1, y + 2, x + 1 + (w - 3 >> 1) + 1, y + 4);
		g.drawLine(x + 1 + (w - 3 >> 1), y + h - 6 + 3, x + (w - 3 >> 1) + 3, y + h - 6 + 3);
		g.drawLine(x + 1 + (w - 3 >> 1) + 1, y + h - 6 + 2, x + 1 + (w - 3 >> 1) + 1, y + h - 6 + 4);
		h -= 15;
		g.setColor(10652016);
		if (total <= 0) {
			total = 1;
		}
		int thumb;
		if ((thumb = visible * h / total) > h) {
			thumb = h;
		}
		int step = 0;
		int extra = 0;
		if (visible < total) {
			step = (h - thumb << 10) / (total - visible);
			extra = h - thumb - (step * (total - visible) >> 10);
		}
		if (pos + visible < total) {
			extra = 0;
		}
		g.fillRect(x + 2, y + 8 + (step * pos >> 10) + extra, w - 3, thumb);
	}

	/**
	 * Plain label for menu pages, drawn in a darker colour or a highlight colour.
	 */
	private static void drawText(Graphics g, String text, int x, int y, int anchor, boolean highlight) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int color = 5781512;
		if (highlight) {
			color = 10518600;
		}
		g.setColor(color);
		GameBase.drawLabel(g, text, x, y, anchor, true);
	}

	/**
	 * Glyphs are 7-pixel cells from images[1], drawn right to left 8 pixels apart, and row selects
	 * a 7-pixel row of the sheet. align -1 ends at x, 0 centres on x and 1 starts at x; for
	 * example, "12" with align 1 puts '1' at x and '2' at x + 8.
	 */
	public static void drawDigits(Graphics g, int x, int y, String text, int align, int row) {
		int length = text.length();
		int drawX = align == -1 ? x - 8 : align == 0 ? (x << 1) - 8 + 8 * (length - 1) >> 1 : x + 8 * (length - 1);
		for (int i = length - 1; i >= 0; i--) {
			char ch = text.charAt(i);
			int index;
			// Digits map to cells 0 to 9, and '/', '*', '+', '-' and '%' to cells 10 to 14; a
			// space only advances.
			if (ch == '/') {
				index = 10;
			} else if (ch == '*') {
				index = 11;
			} else if (ch == '+') {
				index = 12;
			} else if (ch == '-') {
				index = 13;
			} else if (ch == '%') {
				index = 14;
			} else if (ch == ' ') {
				index = -1;
			} else {
				index = ch - 48;
			}
			if (index >= 0) {
				g.setClip(drawX, y, 7, 7);
				g.drawImage(images[1], drawX - index * 7, y - row * 7, Graphics.TOP | Graphics.LEFT);
			}
			drawX -= 8;
		}
	}

	/**
	 * Maps letters A to Z to 8-pixel cells of images[2] after upper-casing.
	 */
	public static void drawLetters(Graphics g, int x, int y, String text) {
		int length = text.length();
		String upper = text.toUpperCase();
		for (int i = 0; i < length; i++) {
			int index = upper.charAt(i) - 65;
			g.setClip(x, y, 8, 8);
			g.drawImage(images[2], x - index * 8, y, Graphics.TOP | Graphics.LEFT);
			x += 8;
		}
	}

	/**
	 * A missing image is printed, and drawGameOver then centres only the text.
	 */
	private static void loadGameOver() {
		try {
			gameOverImage = ResourceLoader.loadImage("gameover" + GameData.imageExtension, GameData.packed, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void unloadGameOver() {
		gameOverImage = null;
	}

	/**
	 * Any key returns to the title.
	 */
	private static void updateGameOver() {
		if (GameBase.isAnyKeyPressed()) {
			setNextState((byte) 2);
		}
	}

	private static void drawGameOver(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (gameOverImage != null) {
			int y = GameData.screenHeight - gameOverImage.getHeight() >> 1;
			g.drawImage(gameOverImage, GameData.screenWidth - gameOverImage.getWidth() >> 1, y, Graphics.TOP | Graphics.LEFT);
			gameOverImage.getHeight();
			UiHelper.drawOutlinedString(g, "Game tr\u00ean", GameData.screenWidth >> 1, GameData.screenHeight - UiHelper.fontHeight - 10,
					Graphics.HCENTER | Graphics.TOP, 16711680, 16777215, 0);
		} else {
			UiHelper.drawOutlinedString(g, "Game tr\u00ean", GameData.screenWidth >> 1, GameData.screenHeight - UiHelper.fontHeight >> 1,
					Graphics.HCENTER | Graphics.TOP, 16711680, 16777215, 0);
		}
		drawSoftKeys(g, -1, 1, false);
	}

	/**
	 * Shown after the chapter-ending script, with the crawl restarting from 0.
	 */
	private static void loadForeword() {
		try {
			menuImages[5] = ResourceLoader.loadImage("foreword" + GameData.imageExtension, GameData.packed, 0, 0);
			menuImages[6] = ResourceLoader.loadImage("foreword_1" + GameData.imageExtension, GameData.packed, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		UiHelper.wrapText("",
				null, GameData.screenWidth - 10);
		dialogScroll = 0;
	}

	private static void unloadForeword() {
		menuImages[5] = null;
		menuImages[6] = null;
	}

	/**
	 * Scrolls five pixels a frame while a fast key is held, one otherwise.
	 */
	private static void tickForeword() {
		dialogScroll++;
		if (GameBase.isHeld(1048576) || GameBase.isHeld(2) || GameBase.isHeld(1)) {
			dialogScroll += 4;
		}
	}

	/**
	 * Crawls as in drawDialog, but starts at the screen bottom and is clipped below the title
	 * image. Once the text has scrolled out, the title scene is queued.
	 */
	private static void drawForeword(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		int top = 0;
		int incrementY = UiHelper.fontHeight + UiHelper.spacing;
		if (menuImages[5] != null) {
			g.drawImage(menuImages[5], GameData.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			top = menuImages[5].getHeight() + 2;
		}
		g.setClip(0, top, GameData.screenWidth, GameData.screenHeight - top);
		int ty = GameData.screenHeight - UiHelper.fontHeight;
		int shift = dialogScroll;
		for (int i = 0; i < UiHelper.lastLines.length; i++) {
			int color1;
			int color2;
			int step;
			if (ty - shift < top + incrementY) {
				color1 = 0;
				color2 = 16777215;
				step = shift - (ty - (top + incrementY));
			} else {
				color1 = 16777215;
				color2 = 0;
				step = shift;
			}
			g.setColor(UiHelper.blendColor(color1, color2, step, incrementY));
			g.drawString(UiHelper.lastLines[i], GameData.screenWidth >> 1, ty - shift, Graphics.HCENTER | Graphics.TOP);
			shift -= incrementY;
		}
		if (dialogScroll > UiHelper.lastLines.length * incrementY + (ty - top) - incrementY) {
			setNextState((byte) 2);
		}
	}

	/**
	 * Wraps the text into textLines, leaving room for the scroll bar and a margin, and resets
	 * scrolling; drawScrollText sets the scroll flags on its first draw.
	 */
	public static void showText(String text, int width) {
		textLines = UiHelper.wrapText(text, null, width - 6 - UiHelper.charWidth);
		textTopLine = 0;
		canScrollDown = false;
		canScrollUp = false;
	}

	/**
	 * Uses the flags from the last drawScrollText call, so scrolling works only after the page has
	 * been drawn once.
	 */
	public static void scrollText() {
		if (GameBase.isPressed(2)) {
			if (canScrollDown) {
				textTopLine = (short) (textTopLine + 1);
			}
		} else if (GameBase.isPressed(1) && canScrollUp) {
			textTopLine--;
			if (textTopLine < 0) {
				textTopLine = 0;
			}
		}
	}

	/**
	 * visibleLines is the number of full rows that fit, and the remainder is split between the top
	 * and bottom margins. For example, h 100 with 14-pixel rows gives 7 lines and a margin of 1.
	 */
	public static void drawScrollText(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		short visibleLines = (short) (h / (UiHelper.fontHeight + UiHelper.spacing));
		short margin = (short) (h % (UiHelper.fontHeight + UiHelper.spacing) >> 1);
		int textX = x + (UiHelper.charWidth >> 1);
		int textY = y + margin;
		canScrollDown = false;
		for (int line = textTopLine; line < textLines.length; line++) {
			if (line - textTopLine >= visibleLines) {
				canScrollDown = true;
				break;
			}
			drawText(g, textLines[line], textX, textY, Graphics.TOP | Graphics.LEFT, false);
			textY += UiHelper.fontHeight + UiHelper.spacing;
		}
		// The bar appears only when the text is longer than the box or has been scrolled.
		canScrollUp = textTopLine > 0;
		if (canScrollDown || canScrollUp) {
			drawSmallScrollBar(g, x + w - 6, y + margin, 4, h - (margin << 1), visibleLines, textLines.length, textTopLine);
		}
	}

	/**
	 * Directions follow the facing codes: 0 points up, 2 right, 4 down and 6 left. Each arrow is a
	 * 6-pixel triangle with a 4-pixel inner fill when the two colours differ.
	 */
	private static void drawArrow(Graphics g, int x, int y, int direction, int color, int innerColor) {
		g.setColor(color);
		switch (direction) {
			case 0:
				for (int i = 0; i < 6; i++) {
					g.drawLine(x - i, y + i, x + i, y + i);
				}
				if (color != innerColor) {
					g.setColor(innerColor);
					for (int i = 0; i < 4; i++) {
						g.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
					}
				}
				break;
			case 2:
				for (int i = 0; i < 6; i++) {
					g.drawLine(x - i, y - i, x - i, y + i);
				}
				if (color != innerColor) {
					g.setColor(innerColor);
					for (int i = 0; i < 4; i++) {
						g.drawLine(x - 1 - i, y - i, x - 1 - i, y + i);
					}
				}
				break;
			case 4:
				for (int i = 0; i < 6; i++) {
					g.drawLine(x - i, y - i, x + i, y - i);
				}
				if (color != innerColor) {
					g.setColor(innerColor);
					for (int i = 0; i < 4; i++) {
						g.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
					}
				}
				break;
			case 6:
				for (int i = 0; i < 6; i++) {
					g.drawLine(x + i, y - i, x + i, y + i);
				}
				if (color != innerColor) {
					g.setColor(innerColor);
					for (int i = 0; i < 4; i++) {
						g.drawLine(x + 1 + i, y - i, x + 1 + i, y + i);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Left and right change the volume in steps of 10 within 0 to 100 and apply it at once.
	 */
	public static void updateVolume() {
		if (GameBase.isPressed(4)) {
			volume -= 10;
			if (volume < 0) {
				volume = 0;
			}
		} else {
			if (!GameBase.isPressed(8)) {
				return;
			}
			volume += 10;
			if (volume > 100) {
				volume = 100;
			}
		}
		setVolume(volume);
	}

	/**
	 * Bar i is filled when volume is above i * 10, so volume 50 fills five bars. Each bar sits 7
	 * pixels right of the previous one and is 2 pixels taller.
	 */
	public static void drawVolumeBars(Graphics g, int x, int y) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(61440);
		int barX = x - 36;
		int barY = y;
		int barH = 3;
		int step = 0;
		// ten volume bars of increasing height
		for (int i = 0; i < 10; i++) {
			if (step < volume) {
				g.setColor(61440);
				g.fillRect(barX, barY, 5, barH);
			}
			g.setColor(0);
			g.drawRect(barX, barY, 5, barH);
			barX += 7;
			barY -= 2;
			barH += 2;
			step += 10;
		}
		drawArrow(g, x - 35 - 20, y - 5, 6, 0, 11571280);
		drawArrow(g, x + 35 + 20, y - 5, 2, 0, 11571280);
	}

	/**
	 * Restarts the current looping track when it reaches its end; errors are ignored.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		try {
			if (event.equals("endOfMedia") && loopMusic) {
				playSound(currentSound, loopMusic);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Creates one player per sound file. createPlayer leaves a slot null when creation fails, and
	 * playSound tries again later.
	 */
	private static void loadSounds(String[] paths) {
		soundPaths = paths;
		players = new Player[soundPaths.length];
		for (int i = 0; i < players.length; i++) {
			createPlayer(i, soundPaths[i]);
		}
	}

	/**
	 * Closes one player and forgets it as the current or paused track. volumeControl is dropped
	 * because it may belong to that player.
	 */
	private static void releaseSound(int index) {
		stopSound(index);
		if (players[index] != null) {
			try {
				players[index].close();
			} catch (Exception e) {
			}
		}
		players[index] = null;
		if (index == currentSound) {
			currentSound = -1;
		}
		if (index == pausedSound) {
			pausedSound = -1;
		}
		volumeControl = null;
	}

	/**
	 * Runs on shutdown: stops and closes every player.
	 */
	private static void releaseAllSounds() {
		stopAllPlaying();
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].close();
				} catch (Exception e) {
				}
			}
			players[i] = null;
		}
		currentSound = -1;
		pausedSound = -1;
		volumeControl = null;
		System.gc();
	}

	/**
	 * The text after the first dot picks MIDI for "mid" and WAV otherwise. A prefetched player is
	 * deallocated so idle tracks do not hold audio resources, and instance receives its events.
	 */
	private static void createPlayer(int index, String path) {
		try {
			String type = path.substring(path.indexOf(".") + 1);
			System.out.println("sound type = " + type);
			players[index] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readEntry(path, GameData.packed)),
					type.equals("mid") ? "audio/midi" : "audio/x-wav");
			if (players[index].getState() == Player.PREFETCHED) {
				players[index].deallocate();
			}
			players[index].addPlayerListener(instance);
		} catch (Exception e) {
		}
	}

	/**
	 * At volume 0 a looping track is only remembered, so setVolume can start it when sound comes
	 * back.
	 */
	private static void playSound(int index, boolean loop) {
		if (volume == 0) {
			// remember the track so it resumes when sound is turned on
			if (loop) {
				currentSound = index;
				pausedSound = currentSound;
			}
			return;
		}
		if (index < 0) {
			return;
		}
		if (loop) {
			loopMusic = loop;
		}
		try {
			if (players[index] == null) {
				createPlayer(index, soundPaths[index]);
			}
			// An unrealized player falls through from realize into prefetch, and a player already
			// started is left running.
			switch (players[index].getState()) {
				case Player.UNREALIZED:
					players[index].realize();
				case Player.REALIZED:
					players[index].prefetch();
					break;
				case Player.PREFETCHED:
					break;
				case Player.STARTED:
					return;
				default:
					return;
			}
			// The volume level is set only when switching to a different track; replaying the same
			// track keeps its control.
			if (currentSound != index && volume > 0) {
				volumeControl = null;
				volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
				volumeControl.setLevel(volume);
			}
			players[index].start();
			if (loop) {
				currentSound = index;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clamps the value and applies it. At 0 it remembers the playing looping track in pausedSound
	 * and stops all players; a non-zero value resumes that track.
	 */
	private static void setVolume(int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 100) {
			value = 100;
		}
		volume = value;
		if (volumeControl != null) {
			volumeControl.setLevel(volume);
		}
		if (volume == 0) {
			if (pausedSound == -1 && currentSound != -1) {
				pausedSound = players[currentSound].getState() == Player.STARTED ? currentSound : -1;
			}
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					try {
						players[i].stop();
					} catch (Exception e) {
					}
				}
			}
			return;
		}
		if (pausedSound != -1) {
			System.out.println("sndPauseIdx" + pausedSound);
			playSound(pausedSound, true);
			pausedSound = -1;
		}
	}

	/**
	 * At volume 0, setVolume has already stopped the players, so nothing is done.
	 */
	private static void stopSound(int index) {
		if (volume == 0) {
			return;
		}
		if (players[index] != null) {
			try {
				players[index].stop();
			} catch (Exception e) {
			}
		}
	}

	private static void stopAllPlaying() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				stopSound(i);
			}
		}
	}

	/**
	 * Writes twelve bytes in a fixed order that loadOptions reads back. Both methods must change
	 * together, since a record written with a different layout would be misread.
	 */
	public static void saveOptions() {
		byte[] data = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeByte(volume);
			out.writeByte(expMultiplier);
			out.writeByte(skipIntro ? 1 : 0);
			out.writeByte(SmsPurchase.buyCount);
			out.writeByte(pendingEvent);
			out.writeByte(autoSave ? 1 : 0);
			out.writeByte(fastText ? 1 : 0);
			out.writeByte(showHints ? 1 : 0);
			out.writeByte(SmsPurchase.smsCount);
			out.writeByte(GameData.equipCapacity);
			out.writeByte(GameData.itemCapacity);
			out.writeByte(extraSkill ? 1 : 0);
			data = bytes.toByteArray();
			out.close();
			bytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				bytes.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GameBase.saveRecord(data, "zenoption");
	}

	/**
	 * Reads the twelve bytes in saveOptions order. A short record throws, and fields read before
	 * the failure keep their new values.
	 */
	private static void loadOptions() {
		byte[] data;
		if ((data = GameBase.loadRecord("zenoption")) != null) {
			ByteArrayInputStream bytes = null;
			DataInputStream in = null;
			try {
				bytes = new ByteArrayInputStream(data);
				in = new DataInputStream(bytes);
				volume = in.readByte();
				expMultiplier = in.readByte();
				skipIntro = in.readByte() == 1;
				SmsPurchase.buyCount = in.readByte();
				pendingEvent = in.readByte();
				autoSave = in.readByte() == 1;
				fastText = in.readByte() == 1;
				showHints = in.readByte() == 1;
				SmsPurchase.smsCount = in.readByte();
				GameData.equipCapacity = in.readByte();
				GameData.itemCapacity = in.readByte();
				extraSkill = in.readByte() == 1;
				in.close();
				bytes.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
					bytes.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the player, position, bag, equipment, skills, quick slots and chest flags, and
	 * loadGame must read them in exactly this order. Map position fields are written as single
	 * bytes.
	 */
	public static void saveGame() {
		byte[] data = null;
		ByteArrayOutputStream bytes = null;
		DataOutputStream out = null;
		try {
			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);
			out.writeShort(level);
			out.writeShort(baseStr);
			out.writeShort(baseDef);
			out.writeShort(baseAgi);
			out.writeShort(baseLuck);
			out.writeInt(gold);
			out.writeShort(TileMapScene.player.hp);
			out.writeShort(mp);
			out.writeInt(exp);
			out.writeShort(skillPoints);
			out.writeShort(attributePoints);
			for (int i = 0; i < GameData.skillLevels.length; i++) {
				out.writeByte(GameData.skillLevels[i]);
			}
			out.writeInt(GameBase.progress);
			out.writeByte(TileMapScene.mapId);
			out.writeByte(TileMapScene.subMapId);
			out.writeByte(TileMapScene.spawnLayer);
			out.writeByte(TileMapScene.spawnX);
			out.writeByte(TileMapScene.spawnY);
			out.writeByte(TileMapScene.spawnDir);
			out.writeByte(TileMapScene.eventId);
			out.writeShort(TileMapScene.sceneIndex);
			out.writeUTF(GameBase.playerName);
			// The bag is length-prefixed, so loadGame knows how many bytes to pass to fromBytes.
			byte[] bagData = bag.toBytes();
			out.writeInt(bagData.length);
			out.write(bagData);
			for (int i = 0; i < items.length; i++) {
				out.writeShort(items[i][0]);
				out.writeByte(items[i][1]);
				out.writeByte(items[i][2]);
				out.writeByte(items[i][3]);
			}
			for (int i = 0; i < equipped.length; i++) {
				out.writeShort(equipped[i][0]);
				out.writeByte(equipped[i][1]);
				out.writeByte(equipped[i][2]);
				out.writeByte(equipped[i][3]);
			}
			for (int i = 0; i < skillIds.length; i++) {
				out.writeByte(skillIds[i]);
				out.writeShort(skillTimers[i]);
			}
			// An empty quick slot (-1) is written as the byte 255; loadGame reads it unsigned and
			// maps 255 back to -1.
			for (int i = 0; i < quickItems.length; i++) {
				out.writeByte(quickItems[i][0]);
			}
			for (int i = 0; i < GameData.chestOpened.length; i++) {
				out.writeByte(GameData.chestOpened[i] ? 1 : 0);
			}
			data = bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				bytes.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GameBase.saveRecord(data, "zensave");
		System.out.println("");
	}

	/**
	 * Returns false when there is no record or reading fails. After a read, the derived values are
	 * rebuilt from the loaded data.
	 */
	private static boolean loadGame() {
		byte[] data;
		if ((data = GameBase.loadRecord("zensave")) != null) {
			ByteArrayInputStream bytes = null;
			DataInputStream in = null;
			try {
				bytes = new ByteArrayInputStream(data);
				in = new DataInputStream(bytes);
				level = in.readShort();
				baseStr = in.readShort();
				baseDef = in.readShort();
				baseAgi = in.readShort();
				baseLuck = in.readShort();
				gold = in.readInt();
				TileMapScene.player.hp = in.readShort();
				mp = in.readShort();
				exp = in.readInt();
				skillPoints = in.readShort();
				attributePoints = in.readShort();
				for (int i = 0; i < GameData.skillLevels.length; i++) {
					GameData.skillLevels[i] = in.readByte();
				}
				GameBase.progress = in.readInt();
				TileMapScene.mapId = in.readByte();
				TileMapScene.subMapId = in.readByte();
				TileMapScene.spawnLayer = in.readByte();
				TileMapScene.spawnX = in.readByte();
				TileMapScene.spawnY = in.readByte();
				TileMapScene.spawnDir = in.readByte();
				TileMapScene.eventId = in.readByte();
				TileMapScene.sceneIndex = in.readShort();
				GameBase.playerName = in.readUTF();
				// The bag capacity comes from the options before the bag is restored, so
				// loadOptions must run first, as loadSplash does.
				bag.setCapacity(GameData.itemCapacity);
				int length = in.readInt();
				byte[] bagData = new byte[length];
				in.read(bagData);
				bag.fromBytes(bagData);
				for (int i = 0; i < items.length; i++) {
					items[i][0] = in.readShort();
					items[i][1] = in.readByte();
					items[i][2] = in.readByte();
					items[i][3] = in.readByte();
				}
				for (int i = 0; i < equipped.length; i++) {
					equipped[i][0] = in.readShort();
					equipped[i][1] = in.readByte();
					equipped[i][2] = in.readByte();
					equipped[i][3] = in.readByte();
				}
				for (int i = 0; i < skillIds.length; i++) {
					skillIds[i] = in.readByte();
					skillTimers[i] = in.readShort();
				}
				for (int i = 0; i < quickItems.length; i++) {
					int id = in.readUnsignedByte();
					quickItems[i][0] = id == 255 ? -1 : id;
				}
				for (int i = 0; i < GameData.chestOpened.length; i++) {
					GameData.chestOpened[i] = in.readByte() == 1;
				}
				// refreshQuickItems drops quick slots whose item is gone, and then nextExp and all
				// stats are rebuilt.
				refreshQuickItems();
				computeNextExp();
				recalcStats();
				System.out.println("");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					in.close();
					bytes.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces the canvas with a TextBox. inputText stays null until commandAction stores the
	 * result and brings the canvas back.
	 */
	private void showTextBox(String title, String text, int maxSize, int constraints) {
		inputText = null;
		textBox = new TextBox(title, text, maxSize, constraints);
		textBox.addCommand(new Command(GameData.confirmMenuItems[0], Command.OK, 1));
		textBox.addCommand(new Command(GameData.confirmMenuItems[1], Command.BACK, 1));
		textBox.setCommandListener(this);
		Display.getDisplay(GameBase.midlet).setCurrent(textBox);
	}

	/**
	 * Handles OK and back from the TextBox, told apart by comparing command labels. Both return to
	 * the canvas and set inputText.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (Display.getDisplay(GameBase.midlet).getCurrent() != this) {
			if (command.getLabel().compareTo(GameData.confirmMenuItems[0]) == 0) {
				if (textBox.getString() != null && textBox.getString().length() != 0) {
					// Text is taken as typed unless the constraints ask for numbers, in which case
					// it must parse as an int. Entries longer than 6 characters are parsed in two
					// parts so that each part stays within int range.
					if ((textBox.getConstraints() & 2) == 0 && (textBox.getConstraints() & 3) == 0) {
						inputText = textBox.getString();
					} else {
						// numeric input must parse as a number
						try {
							String value;
							if ((value = textBox.getString()).length() > 6) {
								Integer.valueOf(value.substring(5));
								Integer.valueOf(value.substring(0, 5));
							} else {
								Integer.valueOf(value);
							}
							inputText = textBox.getString();
						} catch (Exception e) {
							inputText = "";
						}
					}
				} else {
					// Empty text and back both give "", which updateMenu treats as keeping the old
					// name.
					inputText = "";
				}
				Display.getDisplay(GameBase.midlet).setCurrent(this);
			}
			if (command.getLabel().compareTo(GameData.confirmMenuItems[1]) == 0) {
				inputText = "";
				Display.getDisplay(GameBase.midlet).setCurrent(this);
			}
		}
	}

	/**
	 * Applies purchase id and returns its result text. Most ids also add four of item 52 to the
	 * bag, dropping them at the player when the bag is full, and every purchase ends by saving
	 * both records.
	 */
	public static String applyPurchase(int id) {
		String text = SmsPurchase.resultTexts[id];
		if (id == 0) {
			skillPoints += 5;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 1) {
			// Ids 1 and 2 raise equipment and bag capacity to 30. The bag capacity is applied
			// here, and the equipment limit takes effect through addItem.
			GameData.equipCapacity = 30;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 2) {
			GameData.itemCapacity = 30;
			bag.setCapacity(GameData.itemCapacity);
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 3) {
			gold += 30000;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 4) {
			// reset attribute points
			attributePoints = (short) ((level - 1) * 3);
			// Resets attributes to their starting values and refunds points at 3 per level gained,
			// the same rate gainExp grants.
			baseStr = 10;
			baseDef = 8;
			baseAgi = 3;
			baseLuck = 0;
			recalcStats();
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 5) {
			// The multiplier steps from 1 to 3, then to 6 and 9, and stays at 9.
			if (expMultiplier < 3) {
				expMultiplier = 3;
			} else if (expMultiplier < 9) {
				expMultiplier = (short) (expMultiplier + 3);
			}
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 6) {
			// revive with full health and clear nearby enemies
			TileMapScene.player.addHp(TileMapScene.player.maxHp);
			// Revives the player with full HP and MP, the idle action and a flash, and hits every
			// enemy within range 20 with skill 100. The transition state is cleared so the death
			// wipe stops.
			mp = maxMp;
			TileMapScene.player.setAction(0, true);
			TileMapScene.spawnObjectDirect(-1, -1, 7, 0, 0, -32752, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			flashScreen = true;
			for (int i = 1; i < TileMapScene.maxObjects; i++) {
				if (TileMapScene.objects[i].active && TileMapScene.objects[i].isEnemy()
						&& TileMapScene.player.isInRange(TileMapScene.objects[i], 20)) {
					damageEnemy((BattleUnit) TileMapScene.objects[i], 100);
				}
			}
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
			UiHelper.setState(UiHelper.STATE_NONE);
		} else if (id == 7) {
			skipIntro = true;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 8) {
			fastText = true;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 26) {
			showHints = true;
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id >= 9 && id <= 13) {
			// Ids 9 to 13 give equipment from equipList and ids 14 to 24 give a bag item from
			// skillShopItems; when the list or bag is full, the reward is dropped at the player.
			short equipId = GameData.equipList[id - 9];
			if (!addItem(equipId)) {
				TileMapScene.spawnObjectDirect(-1, -1, -7, equipId, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			}
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id >= 14 && id <= 24) {
			byte itemId = GameData.skillShopItems[id - 14];
			if (!bag.add(itemId)) {
				TileMapScene.spawnObjectDirect(-1, -1, -6, itemId, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
			}
			for (int n = 0; n < 4; n++) {
				if (!bag.add(52)) {
					TileMapScene.spawnObjectDirect(-1, -1, -6, 52, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
				}
			}
		} else if (id == 25) {
			extraSkill = true;
		}
		saveGame();
		saveOptions();
		return text;
	}

	/**
	 * Purchases 8 and 26 are the ones offered on maps 33 and 40; closing them returns to the
	 * title.
	 */
	public static void onPurchaseClosed(int id) {
		if (id == 8 || id == 26) {
			setNextState((byte) 2);
		}
	}

	/**
	 * Returns true when no object slot after the first reports isEnemy.
	 */
	public static boolean allDead() {
		byte count = 0;
		for (int i = 1; i < TileMapScene.maxObjects; i++) {
			if (TileMapScene.objects[i].isEnemy()) {
				count++;
			}
		}
		if (count == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads a UTF-8 resource, skipping the byte order mark.
	 */
	public static String readUtf8Resource(String path) {
		// Decodes UTF-8 by hand. Three-byte and two-byte sequences are rebuilt, single bytes are
		// copied, and U+FEFF is dropped wherever it occurs. Lead bytes of four-byte sequences and
		// stray continuation bytes match no branch and are skipped, and the result is null if
		// reading fails.
		DataInputStream in = new DataInputStream(GameBase.midlet.getClass().getResourceAsStream(path));
		StringBuffer buffer = new StringBuffer();
		String text = null;
		try {
			int read;
			while ((read = in.read()) != -1) {
				byte b = (byte) read;
				if ((b & 0xf0) == 224) {
					// For example, the bytes E1 BA A1 give (((1 << 6) + 0x3A) << 6) + 0x21 =
					// 0x1EA1.
					int ch = ((((b & 0xf) << 6) + (in.readByte() & 0x3f)) << 6) + (in.readByte() & 0x3f);
					if (ch != 65279) {
						buffer.append((char) ch);
					}
					continue;
				}
				if ((b & 0xe0) == 192) {
					int ch = ((b & 0x1f) << 6) + (in.readByte() & 0x3f);
					if (ch != 65279) {
						buffer.append((char) ch);
					}
					continue;
				}
				if ((b & 0x80) == 0) {
					buffer.append((char) (b & 0xff));
				}
			}
			text = new String(buffer);
			System.out.println(text);
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return text;
	}

	/**
	 * The fill width is value * width / max, so HP 230 of 460 on an 80-pixel bar fills 40 pixels.
	 */
	private static void drawStatBar(Graphics g, int x, int y, int width, int value, int max, int type) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(13225215);
		g.drawRect(x - 2, y - 1, width + 3, 7);
		g.setColor(0);
		g.drawRect(x - 1, y, width + 1, 5);
		int color = 0;
		if (type == 0) {
			color = 16776960;
		} else if (type == 1) {
			color = 48370;
		} else if (type == 2) {
			color = 22565;
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(color);
		g.fillRect(x, y + 1, value * width / max, 4);
	}

	/**
	 * Draws two jagged lines from (x1, y1) to (x2, y2), first white and then a second colour, each
	 * with its own random jitter and shifted by the camera offset. Points are interpolated in 8.8
	 * fixed point: with 3 segments, t is 64, 128 and 192, which is a quarter, half and three
	 * quarters of the way.
	 */
	public static void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int offsetX, int offsetY, int segments) {
		System.out.println("");
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int lastX = x1;
		int lastY = y1;
		g.setColor(16777215);
		for (int i = 0; i < segments; i++) {
			int t = toFixed(i + 1) / (segments + 1);
			int px = fromFixed(t * x2 + (toFixed(1) - t) * x1) + randomOffset(13) - 6;
			int py = fromFixed(t * y2 + (toFixed(1) - t) * y1) + randomOffset(13) - 6;
			g.drawLine(lastX - offsetX, lastY - offsetY, px - offsetX, py - offsetY);
			lastX = px;
			lastY = py;
		}
		g.drawLine(lastX - offsetX, lastY - offsetY, x2 - offsetX, y2 - offsetY);
		lastX = x1;
		lastY = y1;
		g.setColor(9223400);
		for (int i = 0; i < segments; i++) {
			int t = toFixed(i + 1) / (segments + 1);
			int px = fromFixed(t * x2 + (toFixed(1) - t) * x1) + randomOffset(13) - 6;
			int py = fromFixed(t * y2 + (toFixed(1) - t) * y1) + randomOffset(13) - 6;
			g.drawLine(lastX - offsetX, lastY - offsetY, px - offsetX, py - offsetY);
			lastX = px;
			lastY = py;
		}
		g.drawLine(lastX - offsetX, lastY - offsetY, x2 - offsetX, y2 - offsetY);
	}

	/**
	 * In 8.8 fixed point 1 becomes 256, and fromFixed drops the fraction.
	 */
	private static int toFixed(int value) {
		return value << 8;
	}

	private static int fromFixed(int value) {
		return value >> 8;
	}

	/**
	 * drawLightning subtracts 6 from randomOffset(13) to centre the jitter around 0.
	 */
	private static int randomOffset(int range) {
		return UiHelper.randomRange(0, range);
	}
}
