/*
 * Runs an in-game menu as a two-level state machine: state picks the screen and subState the step
 * within it. Screens 0 to 6 are tabs inside one 128-pixel panel, and 8 to 21 are standalone shop,
 * list and dialog screens. Each update call reads keys through GameBase, changes GameScreen and
 * GameData values and returns true once the menu should close. render then draws the current
 * screen. changeState moves between screens. Every confirmation, list and quantity picker uses one
 * static dialog whose phase callers poll until it reads 0 before they read dialogResult.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything except done, statPoints and detailLines is static, so every instance shares it. It
 * keeps its values between openings until setScreen and changeState reset the cursors.
 */
public final class MenuScreen {
	/**
	 * Screen passed to the constructor. The menu logic in this class reads and writes game values
	 * through GameScreen's static members instead.
	 */
	GameScreen game = null;

	/**
	 * Top padding that centres one line of text in a 15-pixel row: (15 - fontHeight) >> 1, or 0
	 * when the font is taller than 15. The shift binds more loosely than the minus, so a
	 * fontHeight of 11 gives 4 >> 1 = 2.
	 */
	public static final int textOffset = 15 - UiHelper.fontHeight < 0 ? 0 : 15 - UiHelper.fontHeight >> 1;
	/**
	 * Loaded lazily by the constructor and shared by all instances. Index 1 is the pointing hand
	 * drawn by drawHand and index 2 the corner ornament drawn by render. An entry stays null when
	 * its load throws.
	 */
	public static Image[] menuImages = new Image[4];
	
	/**
	 * state 0 to 6 are the tab panels (stats, items, equipment, skills, map, quest, system). 8 to
	 * 21 are standalone screens that update and render dispatch directly. subState is the step
	 * inside the current screen, and changeState resets it to 0.
	 */
	public static byte state = 0, subState = 0;
	/**
	 * True while the tab bar has focus. Left and right then switch tabs instead of moving inside
	 * the panel, and the panels hide their cell and row highlights.
	 */
	public static boolean onTabBar = true;
	/**
	 * Tab index 0 to 6. Content screens call changeState(selection) to go back to the tab bar with
	 * fresh cursors.
	 */
	public static byte selection = 0;
	/**
	 * Cursor whose meaning depends on the screen. It can be a cell 0 to 9 of a five-column,
	 * two-row grid window, an equipment slot 0 to 4, a stat or menu row, a skill-tree row 0 to 3,
	 * or a cell 0 to 4 of a scrolling strip.
	 */
	public static byte cursorX = 0;
	/**
	 * Works together with cursorX. It is the top visible grid row (slot = scrollRow * 5 +
	 * cursorX), the offset of the item and skill strips, or the skill-tree column. During the save
	 * and lottery waits it is a frame counter.
	 */
	public static byte scrollRow = 0;
	/**
	 * Equipment slot chosen while inserting a crystal from the bag (item subStates 6 to 10), using
	 * the same five-slot layout as the equipment panel.
	 */
	public static byte slotIndex = 0;
	/**
	 * Frame counter of the crystal insertion animation. It counts 1 to 15 in subState 9 and is
	 * reset to 0 only when the result message closes.
	 */
	public static byte animTimer = 0;
	/**
	 * Set by markFinished and returned by update. setScreen clears it.
	 */
	public boolean done = false;
	
	/**
	 * Attribute points taken from GameScreen.attributePoints but not yet committed, one entry each
	 * for strength, defence, agility and luck. The stats panel previews them and adds them to the
	 * base stats on confirmation.
	 */
	public short[] statPoints = new short[4];
	/**
	 * Description of the selected item wrapped to 122 pixels, or null for an empty cell. The grid
	 * renderers read it only when the selected cell holds an item.
	 */
	public String[] detailLines = null;
	
	/**
	 * Current origin of the skill-tree view. renderSkillTree eases it towards the selected node
	 * every frame.
	 */
	public static int scrollX = 0, scrollY = 0;
	/**
	 * 0 is a message, 1 is text plus a two-answer question, 3 is a vertical list, and 4, 5 and 6
	 * are quantity pickers (buy, sell and a third mode). renderDialog also has a layout for type
	 * 2.
	 */
	public static byte dialogType = 0;
	public static byte dialogPhase = 0; // 0=hidden, 1=opening, 2=waiting for input, 3=confirmed, 4=closing
	/**
	 * Frames spent in the current dialogPhase. updateDialog increments it and zeroes it on every
	 * phase change. renderDialog uses it for the grow and shrink animation and for the blink after
	 * a confirmation.
	 */
	public static int dialogTimer = 0;
	/**
	 * Body lines of a message or question, or the entries of a list dialog. It is cleared together
	 * with dialogOptions when the closing phase ends.
	 */
	public static String[] dialogLines = null;
	/**
	 * Wrapped question text of a type 1 dialog. renderDialog draws the two answers below it.
	 */
	public static String[] dialogOptions = null;
	/**
	 * Box width in pixels: 120 for messages, questions and pickers, and the caller's value for
	 * lists.
	 */
	public static short dialogWidth = 150;
	/**
	 * Highlighted choice: the list index for type 3, 0 or 1 for the two answers of type 1, or the
	 * amount for pickers, from 1 up to the computed maximum.
	 */
	public static byte dialogCursor = 0;
	/**
	 * -1 while the dialog is open or after a cancel, otherwise the value of dialogCursor at
	 * confirmation. Type 0 messages close without setting it, so they always report -1.
	 */
	public static int dialogResult = -1;
	/**
	 * Item whose price, icon and bag count the quantity picker uses.
	 */
	public static int dialogItem = 0;

	
	/**
	 * setScreen(0) resets the shared cursors before the images load. Each image loads only while
	 * its slot is still null, so later instances reuse the first ones. An exception skips the
	 * remaining loads silently and leaves those slots null.
	 */
	public MenuScreen(GameScreen game) {
		this.game = game;
		setScreen((byte)0);
		try {
			if (menuImages[0] == null) {
				menuImages[0] = ResourceLoader.loadImage("menu_0" + GameData.imageExtension, GameData.packed, 0, 0);
			}
			if (menuImages[1] == null) {
				menuImages[1] = ResourceLoader.loadImage("hand" + GameData.imageExtension, GameData.packed, 0, 0);
			}
			if (menuImages[2] == null) {
				menuImages[2] = ResourceLoader.loadImage("menu_biankuang" + GameData.imageExtension, GameData.packed, 0, 0);
			}
			if (menuImages[3] == null) {
				menuImages[3] = ResourceLoader.loadImage("menu_ingamestring" + GameData.imageExtension, GameData.packed, 0, 0);
			}
		} catch (Exception e) {}
	}

	/**
	 * Switches screens in three steps. First it runs the leave hook of the current state, which
	 * clears detailLines or statPoints. Then it resets the cursors and gives focus to the tab bar.
	 * Last it runs the enter hook, which prepares the new state's first description or text.
	 * Calling it with the current state rebuilds that screen from scratch, and this is how panels
	 * return to the tab bar.
	 */
	private void changeState(int newState) {
		switch (state) {
		case 0:
			resetStatPoints();
			break;
		case 1:
			clearDetail();
			break;
		case 9:
			leaveShopBuy();
			break;
		case 10:
			leaveShopSell();
			break;
		case 11:
			leaveItemInfo();
			break;
		case 17:
			leaveTicket();
			break;
		case 18:
			leaveItemInfo();
			break;
		case 19:
			leaveSkillInfo();
			break;
		default:
			break;
		}

		// The new screen starts with focus on the tab bar and with the cursors, scroll row and
		// animation timer at zero. The enter hooks below may override these values.
		state = (byte) newState;
		onTabBar = true;
		subState = 0;
		cursorX = 0;
		scrollRow = 0;
		slotIndex = 0;
		animTimer = 0;
		
		// Enter hooks: tabs 0, 1, 2 and 5 and screens 9, 10, 12 and 17 to 20 prepare their first
		// view here. The other states need no setup.
		switch (state) {
		case 0:
			clearStatPoints();
			break;
		case 1:
			openInventory();
			break;
		case 2:
			// The equipment tab starts on the top worn slot, 1.
			resetCursorRow();
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			// The quest tab loads its scrolling text on entry so the panel can draw it at once.
			showQuestText();
			break;
		case 6:
			break;
		case 9:
			enterShopBuy();
			break;
		case 10:
			enterShopSell();
			break;
		case 12:
			// enterMarket puts the market straight into subState 1, its bag grid.
			enterMarket();
			break;
		case 17:
			enterTicket();
			break;
		case 18:
			showItemInfo();
			break;
		case 19:
			showSkillInfo();
			break;
		case 20:
			showForgeIntro();
			break;
		default:
			break;
		}
	}

	private static void setSubState(int newSub) {
		subState = (byte) newSub;
	}

	/**
	 * Opens the menu on a given screen. state is assigned before changeState runs, so the leave
	 * step runs the hook of screenId itself rather than of the previous screen. Those hooks only
	 * clear detailLines or statPoints, which the enter step rebuilds where needed.
	 */
	public final void setScreen(byte screenId) {
		state = screenId;
		onTabBar = true;
		selection = 0;
		done = false;
		changeState(state);
	}
	
	/**
	 * From this frame on, update returns true.
	 */
	private void markFinished() {
		done = true;
	}
	
	/**
	 * Runs one frame of input for the current screen and returns done. Standalone screens 8 to 21
	 * each have their own handler. Tab screens 0 to 6 go to the tab bar logic, or to the panel's
	 * handler once focus has left the bar.
	 */
	public final boolean update() {
		
		if (state == 8) {
			updateTownMenu();
		} else if (state == 11) {
			updateEquip();
		} else if (state == 9) {
			updateShopBuy();
		} else if (state == 10) {
			updateShopSell();
		} else if (state == 12) {
			updateMarket();
		} else if (state == 13) {
			updateNotice();
		} else if (state == 14) {
			updateTitle();
		} else if (state == 15) {
			updateOptionMenu();
		} else if (state == 16) {
			updateWarp();
		} else if (state == 21) {
			updateTeleport();
		} else if (state == 17) {
			updateTicket();
		} else if (state == 18) {
			updateItemList();
		} else if (state == 19) {
			updateSkillList();
		} else if (state == 20) {
			updateForge();
		} else 
		if (onTabBar) {
			// tab bar: left/right switches tabs, confirm or down enters the tab
			if (GameBase.isHeld(8)) {
				// Key 8 moves right and key 4 moves left, here and in every grid below; 2 is down
				// and 1 is up. The tab index wraps, so 6 plus one gives 0, and changeState
				// rebuilds the new tab.
				selection++;
				if (selection >= 7) selection = 0;
				changeState(selection);
			} else if (GameBase.isHeld(4)) {
				selection--;
				if (selection < 0) selection = 6;
				changeState(selection);
			} else if (GameBase.isConfirmPressed() || GameBase.isHeld(2)) {
				// Confirm or down only moves focus into the panel. The panel's handler takes over
				// on the next frame.
				onTabBar = false;
			} else if (GameBase.isCancelPressed()) {
				markFinished();
			}
		} else {
			switch (state) {
			case 0:
				updateStatInput();
				break;
			case 1:
				updateInventory();
				break;
			case 2:
				updateEquipPanel();
				break;
			case 3:
				updateSkillTree();
				break;
			case 4:
				// The map tab has no controls. Any frame with panel focus hands focus straight
				// back to the tab bar.
				backToTabs();
				break;
			case 5:
				updateQuestPanel();
				break;
			case 6:
				updateSystemMenu();
				break;
			default:
				break;
			}
		}
		
		return done;
	}

	/**
	 * Tab screens share a centred 128 by 128 panel holding the panel content, arrows at the sides
	 * while the tab bar has focus, and four ornament corners. Standalone screens draw their own
	 * layout.
	 */
	public final void render(Graphics g) {
		
		if (state == 8) {
			renderTownMenu(g);
		} else if (state == 11) {
			renderEquipMenu(g);
		} else if (state == 9) {
			renderShopBuy(g);
		} else if (state == 10) {
			renderShopSell(g);
		} else if (state == 12) {
			renderMarket(g);
		} else if (state == 13) {
			renderNotice(g);
		} else if (state == 14) {
			renderTitle(g);
		} else if (state == 15) {
			renderOptionMenu(g);
		} else if (state == 16) {
			renderWarp(g);
		} else if (state == 21) {
			renderWarp(g);
		} else if (state == 17) {
			renderTicket(g);
		} else if (state == 18) {
			renderItemList(g);
		} else if (state == 19) {
			renderSkillList(g);
		} else if (state == 20) {
			renderForge(g);
		} else {
			// Centres the panel: on a 240-pixel-wide screen panelX is (240 - 128) >> 1 = 56.
			int panelX = GameData.screenWidth - 128 >> 1;
			int panelY = GameData.screenHeight - 128 >> 1;
			// Style 6 is the frame of the tab panel. Each content renderer then draws its own
			// sub-panels inside it.
			drawPanel(g, panelX, panelY, 128, 128, 6);
			switch (state) {
			case 0:
				renderStatsPanel(g, panelX, panelY, 128, 128);
				break;
			case 1:
				renderInventoryPanel(g, panelX, panelY, 128, 128);
				break;
			case 2:
				renderEquipPanel(g, panelX, panelY, 128, 128);
				break;
			case 3:
				renderSkillPanel(g, panelX, panelY, 128, 128);
				break;
			case 4:
				renderMapPanel(g, panelX, panelY, 128, 128);
				break;
			case 5:
				renderQuestPanel(g, panelX, panelY, 128, 128);
				break;
			case 6:
				renderOptionList(g, panelX, panelY, 128, 128);
				break;
			default:
				break;
			}
			
			if (onTabBar) {
				// The arrows sit just outside the left and right panel edges and shift by one
				// pixel on alternate frames (frameCounter & 1).
				UiHelper.drawArrow(g, panelX - 1 + (GameBase.frameCounter & 1), 0, 6, 0xffffff, 0);
				UiHelper.drawArrow(g, panelX + 128 + 1 - (GameBase.frameCounter & 1), 0, 2, 0xffffff, 0);
			}
			
			if (menuImages[2] != null) {
				// The clip is reset because content renderers such as renderSkillTree leave it
				// narrowed. The four corners reuse one 12 by 12 region of the ornament image with
				// a different transform argument each, anchored at 20 (TOP | LEFT).
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				GameBase.drawRegion(g, menuImages[2], 0, 0, 12, 12, 0, panelX - 2, panelY - 15, 20);
				GameBase.drawRegion(g, menuImages[2], 0, 0, 12, 12, 2, panelX + 128 - 10, panelY - 15, 20);
				GameBase.drawRegion(g, menuImages[2], 0, 0, 12, 12, 1, panelX - 2, panelY + 128 - 10, 20);
				GameBase.drawRegion(g, menuImages[2], 0, 0, 12, 12, 3, panelX + 128 - 10, panelY + 128 - 10, 20);
			}
		}
	}

	/**
	 * Enter hook of the stats tab: start with no pending points.
	 */
	private void clearStatPoints() {
		for (int i = 0; i < statPoints.length; i++) {
			statPoints[i] = 0;
		}
	}
	
	/**
	 * Leave hook of the stats tab. It zeroes the pending counts and does not change
	 * GameScreen.attributePoints.
	 */
	private void resetStatPoints() {
		for (int i = 0; i < statPoints.length; i++) {
			statPoints[i] = 0;
		}
	}

	/**
	 * Stats tab. In subState 0, up and down choose one of four stats, and left and right move a
	 * point between the free pool GameScreen.attributePoints and that stat's pending count, so
	 * their sum stays constant. With 3 free points, two presses of right on strength give
	 * statPoints[0] = 2 and a pool of 1. Leaving with pending points asks for confirmation in
	 * subState 1.
	 */
	private void updateStatInput() {
		if (subState == 0) {
			if (GameBase.isHeld(2)) {
				// cursorX stops at 3 because only the four stats take points. The fifth row of the
				// panel shows the pool.
				if (cursorX < 3) {
					cursorX++;
					return;
				}
			} else {
				if (GameBase.isHeld(1) && cursorX > 0) {
					cursorX--;
					return;
				}
				if (GameBase.isHeld(4)) {
					if (statPoints[cursorX] > 0) {
						statPoints[cursorX]--;
						GameScreen.attributePoints++;
						return;
					}
				} else if (GameBase.isHeld(8)) {
					if (GameScreen.attributePoints > 0) {
						GameScreen.attributePoints--;
						statPoints[cursorX]++;
						return;
					}
				} else if (GameBase.isConfirmPressed() || GameBase.isCancelPressed() || (cursorX == 0 && GameBase.isHeld(1))) {
					boolean hasPoints = false;
					for (int i = 0; i < statPoints.length; i++) {
						if (statPoints[i] > 0) {
							hasPoints = true;
						}
					}
					// With nothing pending, re-entering the same tab leaves straight to the tab
					// bar.
					if (!hasPoints) {
						changeState(selection);
						return;
					}
					// Opens a question dialog with no body text. Its answer is read in subState 1
					// after the dialog has fully closed.
					showDialog(null, GameData.mapDialogMessages[1]);
					setSubState(1);
				}
			}
		} else if (subState == 1) {
			// The dialog animates over several frames, so nothing is decided until its phase
			// returns to 0.
			updateDialog();
			
			if (getDialogPhase() == 0) {
				// Answer 0 commits: each pending count is added to its base stat and cleared, then
				// recalcStats refreshes the derived values. Any other answer, or a cancel, keeps
				// the pending points and returns to editing.
				if (getDialogResult() != -1 && getDialogResult() == 0) {
					GameScreen.baseStr += statPoints[0];
					statPoints[0] = 0;
					GameScreen.baseDef += statPoints[1];
					statPoints[1] = 0;
					GameScreen.baseAgi += statPoints[2];
					statPoints[2] = 0;
					GameScreen.baseLuck += statPoints[3];
					statPoints[3] = 0;
					GameScreen.recalcStats();
				}
				setSubState(0);
			}
		}
	}

	/**
	 * Draws three areas: an HP, EN and EXP strip on top, the base stats plus the free pool on the
	 * left, and the derived combat values on the right, all including the pending points. Values
	 * affected by pending points use digit style 1 instead of 0.
	 */
	private void renderStatsPanel(Graphics g, int x, int y, int w, int h) {
		int px = x + w - 128;
		int py = y + 0;
		drawPanel(g, px, py, 128, 64, 3);
		px += 38;
		py += 2;
		// Each pending defence point adds 20 to the previewed max HP. With maxHp 150 and two
		// pending points the line reads hp/190 in style 1.
		int maxHp = TileMapScene.player.maxHp + statPoints[1] * 20;
		GameScreen.drawDigits(g, px + 40, py, new StringBuffer().append(TileMapScene.player.hp).append("/").append(maxHp).toString(), 0, statPoints[1] > 0 ? 1 : 0);
		GameScreen.drawLetters(g, px - 25, py, "HP");
		
		py += 18;
		// Clamps GameScreen.mp down to maxMp while drawing, so this render path writes game state.
		if (GameScreen.mp >= GameScreen.maxMp) {
			GameScreen.mp = GameScreen.maxMp;
		}
		GameScreen.drawDigits(g, px + 40, py, new StringBuffer().append(GameScreen.mp).append("/").append(GameScreen.maxMp).toString(), 0, 0);
		GameScreen.drawLetters(g, px - 25, py, "EN");
		
		py += 18;
		GameScreen.drawDigits(g, px + 40, py, String.valueOf(GameScreen.exp), 0, 0);
		GameScreen.drawLetters(g, px - 25, py, "EXP");

		int leftX = x + 0;
		// Left box: 70 by 75 pixels at the bottom-left of the panel, five 15-pixel rows, with a
		// line at 60 pixels that separates the pool row from the four stats.
		int leftY = y + h - 75 - 0;
		drawPanel(g, leftX, leftY, 70, 75, 1);
		g.setColor(16312520);
		g.drawLine(leftX, leftY + 60, leftX + 70, leftY + 60);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(16777215);
		leftX++;
		int rowY = leftY + textOffset;
		for (int i = 0; i < 5; i++) {
			g.setColor(0);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			// combatLabels 5 to 9 name the left rows. The text is vertically centred in its
			// 15-pixel row.
			g.drawString(GameData.combatLabels[5 + i], leftX, rowY + (15 - UiHelper.fontHeight >> 1), 20);
			// Row 0 starts with strength. The chain below replaces it for rows 1 to 4, and row 4
			// shows the free pool with no pending offset.
			String valStr = String.valueOf(GameScreen.baseStr + statPoints[0]);
			int val;
			if (i == 1) {
				val = GameScreen.baseDef + statPoints[1];
				valStr = String.valueOf(val);
			} else if (i == 2) {
				val = GameScreen.baseAgi + statPoints[2];
				valStr = String.valueOf(val);
			} else if (i == 3) {
				val = GameScreen.baseLuck + statPoints[3];
				valStr = String.valueOf(val);
			} else if (i == 4) {
				val = GameScreen.attributePoints;
				valStr = String.valueOf(val);
			}
			boolean changed = false;
			// Only the four stat rows can be flagged as changed. The pool row always uses style 0.
			if (i < 4 && statPoints[i] > 0) {
				changed = true;
			}
			int rightEdge = leftX + 70 - 24;
			GameScreen.drawDigits(g, rightEdge, rowY + 4, valStr, 0, changed ? 1 : 0);
			
			// The selected stat gets arrows 21 pixels to either side of its value and a yellow
			// frame, both hidden while the tab bar has focus.
			if (cursorX == i && !onTabBar) {
				UiHelper.drawArrow(g, rightEdge - 21 + (GameBase.frameCounter & 1), rowY + 9, 6, 0xffffff, 0);
				UiHelper.drawArrow(g, rightEdge + 21 - (GameBase.frameCounter & 1), rowY + 9, 2, 0xffffff, 0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.setColor(16776960);
				g.drawRect(rightEdge - 21 - 1, rowY + 0 - 1, 43, 15);
			}
			rowY += 15;
		}

		int rightX = x + w - 56 - 0;
		int rightY = y + h - 75 - 0;
		drawPanel(g, rightX, rightY, 56, 75, 2);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(16777215);
		rightX++;
		rowY = rightY + textOffset;
		for (int i = 0; i < 5; i++) {
			g.setColor(0);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			// Right box: combat labels 0 to 4, with values right-aligned (drawDigits alignment -1)
			// at the box edge.
			g.drawString(GameData.combatLabels[i], rightX, rowY + (15 - UiHelper.fontHeight >> 1), 0);
			// Each pending point previews exactly one unit: strength adds to attack, defence to
			// defence, agility to speed, and luck to both crit values. critRate is kept in tenths
			// of a percent, so critRate 125 with 5 pending luck shows (125 + 5) / 10 = 13%.
			String valStr = String.valueOf(GameScreen.totalAttack + statPoints[0] * 1);
			if (i == 1) {
				valStr = String.valueOf(GameScreen.totalDefense + statPoints[1] * 1);
			} else if (i == 2) {
				valStr = String.valueOf(GameScreen.totalSpeed + statPoints[2] * 1);
			} else if (i == 3) {
				valStr = String.valueOf((GameScreen.critRate + statPoints[3] * 1) / 10) + "%";
			} else if (i == 4) {
				valStr = String.valueOf(GameScreen.critDamage + statPoints[3] * 1) + "%";
			}
			
			boolean changed = false;
			// Crit damage in row 4 comes from luck, so statPoints[3] flags it.
			if ((i < 4 && statPoints[i] > 0) || (i == 4 && statPoints[3] > 0)) {
				changed = true;
			}
			
			GameScreen.drawDigits(g, rightX - 1 + 56 - 1, rowY + 4, valStr, -1, changed ? 1 : 0);
			rowY += 15;
		}
		
		// The confirmation dialog is drawn over the panel while subState is 1.
		if (subState == 1) {
			renderDialog(g);
		}
	}
	
	/**
	 * Enter hook of the items tab. It shows the description of bag slot 0, which is the cell under
	 * the reset cursor.
	 */
	private void openInventory() {
		detailLines = null;
		showItemDetail(GameScreen.bag.getItemId(0));
	}
	
	private void clearDetail() {
		detailLines = null;
	}
	
	/**
	 * Wraps the description of itemId to 122 pixels into detailLines. An itemId of -1 (empty cell)
	 * leaves detailLines null. stringTable holds two strings per item, the name at 2 * id and the
	 * description at 2 * id + 1, so item 7 uses entries 14 and 15.
	 */
	private void showItemDetail(int itemId) {
		String[] descLines;
		if (itemId != -1) {
			String desc = GameData.stringTable[(itemId << 1) + 1];
			descLines = UiHelper.wrapText(desc, null, 122);
		} else {
			System.out.println("null");
			descLines = null;
		}
		detailLines = descLines;
	}
	
	/**
	 * Items tab. subState 0 moves a two-row window of five columns over six rows (30 slots) and
	 * opens a menu on confirm. subStates 1 to 5 handle using, quick keys and discarding. subStates
	 * 6 to 10 insert a crystal into a worn item for 1000 gold.
	 */
	private void updateInventory() {
		int itemId;
		if (subState == 0) {
			if (GameBase.isHeld(8)) {
				// Right steps through the 10 visible cells. Past cell 9 it scrolls one row and
				// lands at the start of the lower row, so cursorX 9 with scrollRow 0 (slot 9)
				// becomes cursorX 5 with scrollRow 1 (slot 10). The test cursorX / 5 + scrollRow +
				// 1 < 6 stops scrolling at scrollRow 4, when rows 4 and 5 are visible.
				if (cursorX + 1 < 10) {
					cursorX++;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					cursorX -= 4;
					scrollRow++;
				}
				
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			} else if (GameBase.isHeld(4)) {
				// Left mirrors right: from cell 0 it scrolls up a row and lands on cell 4, so slot
				// 5 * scrollRow becomes 5 * scrollRow - 1.
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					cursorX += 4;
					scrollRow--;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			} else if (GameBase.isHeld(2)) {
				// Down moves to the lower visible row, or scrolls one row when the cursor is
				// already there, keeping the same column.
				if (cursorX + 5 < 10) {
					cursorX += 5;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					scrollRow++;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			} else if (GameBase.isHeld(1)) {
				// Up at the very top of the bag (top row, scrollRow 0) leaves the panel for the
				// tab bar.
				if (cursorX - 5 >= 0) {
					cursorX -= 5;
				} else if (scrollRow > 0) {
					scrollRow--;
				} else {
					changeState(selection);
					return;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			} else if (GameBase.isConfirmPressed()) {
				if ((itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX)) != -1) {
					int type;
					int nextSub;
					// Types 0 and 1 get the use menu (subState 1), and types 13 to 22 open
					// nothing. Every other type gets the summary menu (subState 2), whose first
					// entry starts crystal insertion.
					if ((type = GameData.getItemType(itemId)) == 0 || type == 1) {
						showDialog(GameData.useMenuItems, 64);
						nextSub = 1;
					} else if (type >= 13 && type <= 22) {
						return;
					} else {
						showDialog(GameData.summaryMenuItems, 64);
						nextSub = 2;
					}
					setSubState(nextSub);
				}
				return;
			} else if (GameBase.isCancelPressed()) {
				changeState(selection);
				return;
			}
		} else {
			int nextSub;
			// Use menu: entry 0 asks whether to use the item, entry 1 opens the quick-key list and
			// entry 2 asks whether to discard one unit. A cancel returns to the grid.
			if (subState == 1) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				if (getDialogResult() != -1) {
					itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX);
					int nextSubState;
					if (getDialogResult() == 0) {
						if (GameData.getItemType(itemId) == 0) {
							// The question for type 0 shows the current hp/maxHp and the item's
							// effect value itemData[3 * id + 1]; the type 1 branch shows mp/maxMp
							// instead. Both stay type 1, so answer 0 means use.
							showDialog(new StringBuffer().append(GameData.synthesisLabels[0]).append(GameData.synthesisLabels[1]).append(TileMapScene.player.hp).append("/").append(TileMapScene.player.maxHp).toString(), new StringBuffer().append(GameData.synthesisLabels[2]).append(GameData.itemData[3 * itemId + 1]).append(GameData.synthesisLabels[1]).append(GameData.synthesisLabels[4]).toString());
						} else if (GameData.getItemType(itemId) == 1) {
							this.showDialog(new StringBuffer().append(GameData.synthesisLabels[0]).append(GameData.synthesisLabels[3]).append(GameScreen.mp).append("/").append(GameScreen.maxMp).toString(), new StringBuffer().append(GameData.synthesisLabels[2]).append(GameData.itemData[3 * itemId + 1]).append(GameData.synthesisLabels[3]).append(GameData.synthesisLabels[4]).toString());
						}
						nextSubState = 3;
					} else if (getDialogResult() == 1) {
						showDialog(GameData.keyHints, 64);
						nextSubState = 4;
					} else if (getDialogResult() == 2) {
						showDialog(GameData.stringTable[itemId << 1], GameData.packageMessages[1]);
						nextSubState = 5;
					} else {
						return;
					}
					setSubState(nextSubState);
					return;
				}
				nextSub = 0;
			} else if (subState == 2) {
				updateDialog();
				if (getDialogPhase() == 0) {
					itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX);
					int nextSubState;
					if (getDialogResult() != -1) {
						if (getDialogResult() == 0) {
							slotIndex = 1;
							nextSubState = 6;
						} else if (getDialogResult() == 1) {
							showDialog(GameData.stringTable[itemId << 1], GameData.packageMessages[1]);
							nextSubState = 5;
						} else {
							return;
						}
					} else {
						nextSubState = 0;
					}
					setSubState(nextSubState);
				}
				return;
			} else if (subState == 3) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				// Answer 0 uses the item in its bag slot, then refreshes the description because
				// the slot may now hold nothing.
				if (getDialogResult() == 0) {
					GameScreen.useItem(scrollRow * 5 + cursorX);
					showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				}
				nextSub = 0;
			} else if (subState == 4) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				// The answer from the quick-key list is the key index that setQuickItem receives,
				// together with the selected item id.
				if (getDialogResult() != -1) {
					int slot = scrollRow * 5 + cursorX;
					itemId = GameScreen.bag.getItemId(slot);
					GameScreen.setQuickItem(getDialogResult(), itemId);
				}
				nextSub = 0;
			} else if (subState == 5) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				// Answer 0 removes one unit from the slot and shows the description of whatever is
				// left there.
				if (getDialogResult() == 0) {
					int slot = scrollRow * 5 + cursorX;
					GameScreen.bag.removeOne(slot);
					showItemDetail(GameScreen.bag.getItemId(slot));
				}
				nextSub = 0;
			} else if (subState == 6) {
				// choose the equipment slot that receives the crystal
				if (slotIndex == 1) {
					if (GameBase.isHeld(8)) {
						slotIndex = 2;
					} else if (GameBase.isHeld(4) || GameBase.isHeld(2)) {
						slotIndex = 0;
					}
				} else if (slotIndex == 0) {
					if (GameBase.isHeld(8)) {
						slotIndex = 2;
					} else if (GameBase.isHeld(1)) {
						slotIndex = 1;
					} else if (GameBase.isHeld(2)) {
						slotIndex = 3;
					}
				} else if (slotIndex == 2) {
					if (GameBase.isHeld(4)) {
						slotIndex = 0;
					} else if (GameBase.isHeld(1)) {
						slotIndex = 1;
					} else if (GameBase.isHeld(2)) {
						slotIndex = 4;
					}
				} else if (slotIndex == 3) {
					if (GameBase.isHeld(8)) {
						slotIndex = 4;
					} else if (GameBase.isHeld(1)) {
						slotIndex = 0;
					}
				} else if (slotIndex == 4) {
					if (GameBase.isHeld(4)) {
						slotIndex = 3;
					} else if (GameBase.isHeld(1)) {
						slotIndex = 2;
					}
				}
				if (GameBase.isConfirmPressed()) {
					// Confirm on an empty worn slot is ignored. For a worn item, holeCount is
					// field 8 of its nine-value equipData record, and only gem positions 1 to
					// holeCount are searched for a free (-1) entry, so an item with 0 holes always
					// counts as full.
					if (GameScreen.equipped[slotIndex][0] != -1) {
						int equipId = GameScreen.equipped[slotIndex][0];
						short holeCount = GameData.equipData[equipId * 9 + 8];
						boolean hasEmptySlot = false;
						for (int i = 0; i < holeCount; i++) {
							if (GameScreen.equipped[slotIndex][1 + i] == -1) {
								hasEmptySlot = true;
								break;
							}
						}
						
						// A full item gets an information message in subState 7, which returns to
						// slot selection when it closes. Otherwise a question naming the item
						// opens, and subState 8 reads its answer.
						if (!hasEmptySlot) {
							showMessage(GameData.synthesisMessages[2]);
							nextSub = 7;
						} else {
							showDialog(GameData.equipNames[GameScreen.equipped[slotIndex][0]], GameData.synthesisLabels[5]);
							nextSub = 8;
						}
						setSubState(nextSub);
						return;
					}
					return;
				} else if (GameBase.isCancelPressed()) {
					nextSub = 0;
				} else return;
			} else if (subState == 7) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				nextSub = 6;
			} else if (subState == 8) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				// Answer 0 needs at least 1000 gold. With less, a message in subState 7 sends the
				// player back to slot selection.
				if (getDialogResult() == 0) {
					if (GameScreen.gold < 1000) {
						showMessage(GameData.synthesisMessages[4]);
						setSubState(7);
						return;
					} else {
						nextSub = 9;
					}
				} else {
					nextSub = 6;
				}
			} else if (subState == 9) {
				// Waits 15 frames while renderInventoryPanel slides the crystal onto the item and
				// flashes the screen, then applies the insertion once.
				animTimer++;
				if (animTimer < 15) return;
				int slot = scrollRow * 5 + cursorX;
				// The crystal id is read before removeOne empties the slot. It goes into the first
				// free gem position from 1 to 3. Then 1000 gold is taken and the stats are
				// recalculated.
				itemId = GameScreen.bag.getItemId(slot);
				GameScreen.bag.removeOne(slot);
				for (int i = 1; i < 4; i++) {
					if (GameScreen.equipped[slotIndex][i] == -1) {
						GameScreen.equipped[slotIndex][i] = itemId;
						break;
					}
				}
				GameScreen.gold -= 1000;
				GameScreen.recalcStats();
				showMessage(GameData.synthesisMessages[3]);
				nextSub = 10;
			} else if (subState == 10) {
				updateDialog();
				if (getDialogPhase() != 0) return;
				// animTimer stays at 15 while the result message is shown, so both cells stay
				// drawn on top of each other. It is reset only here.
				animTimer = 0;
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				nextSub = 0;
			} else {
				return;
			}
			setSubState(nextSub);
		}
	}

	/**
	 * Draws either the bag grid with its description and gold (subStates 0 to 5) or the crystal
	 * insertion view (subStates 6 to 10).
	 */
	private void renderInventoryPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (subState != 6 && subState != 7 && subState != 8 && subState != 9 && subState != 10) {
			int width = w - 0;
			int gridX = x + 0;
			int gridY = y + 0;
			drawPanel(g, gridX, gridY, width, 56, 4);
			gridY += 5;
			gridX += 5;
			
			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 5; col++) {
					boolean selected = false;
					// Cells at or past GameData.itemCapacity are drawn locked. drawItemSlot still
					// receives their slot index.
					if (!onTabBar && cursorX == row * 5 + col) {
						selected = true;
					}
					boolean unlocked = false;
					if ((scrollRow + row) * 5 + col < GameData.itemCapacity) {
						unlocked = true;
					}
					drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, selected, unlocked);
					// Cells sit on a 23-pixel pitch, and the slot contents are centred 11 pixels
					// into each 22-pixel cell.
					GameScreen.drawItemSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, (scrollRow + row) * 5 + col);
				}
			}
			
			GameScreen.drawScrollBar(g, x + w - 8, gridY, 7, 46, 2, 6, scrollRow);
			
			int infoY = y + h - 49 - 0;
			int infoX = x + 0;
			drawPanel(g, infoX, infoY + 15 + 4, width, 30, 2);
			drawPanel(g, infoX, infoY, width, 15, 4);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			
			int itemId;
			// The name comes from stringTable[2 * id]. detailLines must be non-null whenever this
			// slot holds an item, and updateInventory keeps that true by calling showItemDetail
			// after every cursor move and bag change.
			if ((itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX)) != -1) {
				g.setColor(0xffffff);
				g.drawString(GameData.stringTable[itemId << 1], infoX + 5, infoY + textOffset, 20);
				infoY += 19;
				
				for (int i = 0; i < detailLines.length; i++) {
					g.setColor(0);
					g.drawString(detailLines[i], infoX + 5, infoY + textOffset, 20);
					infoY += 15;
				}
			}
			
			// The gold box sits 2 pixels under the 60 pixels of grid, right-aligned in the panel.
			int goldY = y + 0 + 60 + 0 + 2;
			int goldX = x + w - 0 - 90;
			drawPanel(g, goldX, goldY, 90, 12, 3);
			goldY += 2;
			GameScreen.drawLetters(g, goldX + 2, goldY, "GOLD");
			GameScreen.drawDigits(g, goldX + 90 - 2, goldY + 1, String.valueOf(GameScreen.gold), -1, 0);
			if (subState == 1 || subState == 2 || subState == 3 || subState == 4 || subState == 5) {
				renderDialog(g);
			}
			return;
		}
		
		// inserting a crystal into an equipped item
		int left = x + 0;
		int top = y + 0;
		int width = w - 0;
		g.setColor(0);
		// The heading is centred (anchor 17 = TOP | HCENTER) above the five worn slots, and the
		// slot in slotIndex is highlighted.
		g.drawString(GameData.synthesisMessages[0], left + (width >> 1), top, 17);
		int boxY = top + (UiHelper.fontHeight + UiHelper.spacing);
		drawPanel(g, left, boxY, width, 75, 3);
		
		boolean selected = false;
		if (slotIndex == 1) {
			selected = true;
		}
		drawCell(g, left + 13, boxY + 2, 22, 22, selected, true);
		if (GameScreen.equipped[1][0] != -1) {
			GameScreen.drawEquipSlot(g, left + 13 + 11, boxY + 2 + 11, GameScreen.equipped[1]);
		}
		
		selected = false;
		if (slotIndex == 0) {
			selected = true;
		}
		drawCell(g, left + 2, boxY + 26, 22, 22, selected, true);
		if (GameScreen.equipped[0][0] != -1) {
			GameScreen.drawEquipSlot(g, left + 2 + 11, boxY + 26 + 11, GameScreen.equipped[0]);
		}
		
		selected = false;
		if (slotIndex == 2) {
			selected = true;
		}
		drawCell(g, left + 25, boxY + 26, 22, 22, selected, true);
		if (GameScreen.equipped[2][0] != -1) {
			GameScreen.drawEquipSlot(g, left + 25 + 11, boxY + 26 + 11, GameScreen.equipped[2]);
		}
		
		selected = false;
		if (slotIndex == 3) {
			selected = true;
		}
		drawCell(g, left + 2, boxY + 50, 22, 22, selected, true);
		if (GameScreen.equipped[3][0] != -1) {
			GameScreen.drawEquipSlot(g, left + 2 + 11, boxY + 50 + 11, GameScreen.equipped[3]);
		}
		
		selected = false;
		if (slotIndex == 4) {
			selected = true;
		}
		drawCell(g, left + 25, boxY + 50, 22, 22, selected, true);
		if (GameScreen.equipped[4][0] != -1) {
			GameScreen.drawEquipSlot(g, left + 25 + 11, boxY + 50 + 11, GameScreen.equipped[4]);
		}
		
		// the crystal and the target item slide together while animating
		int offset = animTimer <= 10 ? animTimer * 2 : 20;
		left += 80;
		boxY += 8;
		// offset grows by 2 per frame up to 20 at animTimer 10. The crystal moves from boxY down
		// to boxY + 20. The target, at gemY + 20 - 2 * offset, starts 40 pixels lower and rises,
		// so both meet at boxY + 20.
		int gemY = boxY + offset;
		drawCell(g, left, gemY, 22, 22, false, true);
		int slot = scrollRow * 5 + cursorX;
		GameScreen.drawItemSlot(g, left + 11, gemY + 11, slot);
		gemY += 20;
		// The plus sign between crystal and target appears only before the animation starts.
		if (animTimer == 0) {
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(0);
			g.drawLine(left + 11 - 5, gemY + 11, left + 11 + 5, gemY + 11);
			g.drawLine(left + 11, gemY + 11 - 5, left + 11, gemY + 11 + 5);
		}
		int targetY = gemY + (20 - offset * 2);
		drawCell(g, left, targetY, 22, 22, false, true);
		GameScreen.drawEquipSlot(g, left + 11, targetY + 11, GameScreen.equipped[slotIndex]);
		
		int nameY = y + 0 + 75 + UiHelper.fontHeight + UiHelper.spacing + 0;
		int nameX = x + 0;
		drawPanel(g, nameX, nameY, width, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// Frames 11 and 13 fill the whole screen with white, giving a double flash just after the
		// two cells meet.
		if (animTimer == 11 || animTimer == 13) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		}
		// In subState 10 the crystal has already left the bag, so its description line is skipped.
		if (subState != 10) {
			g.setColor(16777215);
			int itemId = GameScreen.bag.getItemId(slot);
			g.drawString(GameData.stringTable[(itemId << 1) + 1], nameX + (width >> 1), nameY + textOffset, 17);
		}
		if (subState == 7 || subState == 8 || subState == 10) {
			renderDialog(g);
		}
	}

	private static void resetCursorRow() {
		cursorX = 1;
	}

	/**
	 * Equipment tab. subState 0 moves among the five worn slots and opens a menu on an occupied
	 * one. subState 1 browses the equipment bag GameScreen.items, whose rows are [equipId, gem,
	 * gem, gem] with -1 for empty. The other subStates show menus, descriptions and confirmations.
	 */
	private void updateEquipPanel() {
		int nextSub;
		if (subState == 0) {
			// equipped slots: 1 on top, 0 and 2 in the middle, 3 and 4 at the bottom
			if (cursorX == 1) {
				// From the top slot, right goes to 2, left or down goes to 0, and up leaves to the
				// tab bar.
				if (GameBase.isHeld(8)) {
					cursorX = 2;
				} else if (!GameBase.isHeld(4) && !GameBase.isHeld(2)) {
					if (GameBase.isHeld(1)) {
						changeState(selection);
					}
				} else {
					cursorX = 0;
				}
			} else if (cursorX == 0) {
				if (GameBase.isHeld(8)) {
					cursorX = 2;
				} else if (GameBase.isHeld(1)) {
					cursorX = 1;
				} else if (GameBase.isHeld(2)) {
					cursorX = 3;
				}
			} else if (cursorX == 2) {
				if (GameBase.isHeld(4)) {
					cursorX = 0;
				} else if (GameBase.isHeld(1)) {
					cursorX = 1;
				} else if (GameBase.isHeld(2)) {
					cursorX = 4;
				}
			} else if (cursorX == 3) {
				if (GameBase.isHeld(8)) {
					cursorX = 4;
				} else if (GameBase.isHeld(1)) {
					cursorX = 0;
				} else if (GameBase.isHeld(2)) {
					cursorX = 0;
					setSubState(1);
				}
			} else if (cursorX == 4) {
				if (GameBase.isHeld(4)) {
					cursorX = 3;
				} else if (GameBase.isHeld(1)) {
					cursorX = 2;
				} else if (GameBase.isHeld(2)) {
					cursorX = 0;
					setSubState(1);
				}
			}
			if (!GameBase.isConfirmPressed()) {
				if (GameBase.isCancelPressed()) {
					changeState(selection);
				}
				return;
			}
			// Confirm on an empty worn slot does nothing. The weapon slot 0 has its own menu, and
			// the other slots share the gear menu.
			if (GameScreen.equipped[cursorX][0] == -1) {
				return;
			}
			String[] menu;
			if (cursorX == 0) {
				menu = GameData.weaponSlotMenu;
			} else {
				menu = GameData.gearSlotMenu;
			}
			showDialog(menu, 64);
			nextSub = 2;
		} else {
			if (subState == 1) {
				if (GameBase.isHeld(8)) {
					if (cursorX + 1 < 10) {
						cursorX++;
						return;
					}
					if (cursorX / 5 + scrollRow + 1 < 6) {
						cursorX -= 4;
						scrollRow++;
						return;
					}
					return;
				}
				if (GameBase.isHeld(4)) {
					if (cursorX > 0) {
						cursorX--;
						return;
					}
					if (scrollRow > 0) {
						cursorX += 4;
						scrollRow--;
						return;
					}
					return;
				}
				if (GameBase.isHeld(2)) {
					if (cursorX + 5 < 10) {
						cursorX += 5;
						return;
					}
					if (cursorX / 5 + scrollRow + 1 < 6) {
						scrollRow++;
						return;
					}
					return;
				}
				if (GameBase.isHeld(1)) {
					if (cursorX - 5 >= 0) {
						cursorX -= 5;
						return;
					}
					if (scrollRow > 0) {
						scrollRow--;
						return;
					}
					// Up at the top of the bag returns to the worn slots on slot 3, the
					// bottom-left one.
					setSubState(0);
					cursorX = 3;
					return;
				}
				if (GameBase.isConfirmPressed()) {
					int slot = scrollRow * 5 + cursorX;
					int next;
					// An occupied bag cell opens the item menu (subState 4), and an empty one
					// opens a shorter menu (subState 5).
					if (GameScreen.items[slot][0] != -1) {
						showDialog(GameData.equipBagMenu, 64);
						next = 4;
					} else {
						showDialog(GameData.emptyBagMenu, 64);
						next = 5;
					}
					setSubState(next);
					return;
				}
				if (GameBase.isCancelPressed()) {
					changeState(selection);
					return;
				}
				return;
			}
			if (subState == 2) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					// Worn-item menu: 0 shows the description as scrolling text in subState 3, and
					// 1 takes the item off. When unequip returns false, a message is shown in
					// subState 7.
					if (getDialogResult() == 0) {
						setSubState(3);
						GameScreen.showText(describeEquipment(GameScreen.equipped[cursorX]), 122);
						return;
					}
					if (getDialogResult() == 1) {
						int next;
						if (GameScreen.unequip(cursorX)) {
							next = 0;
						} else {
							showMessage(GameData.packageMessages[0]);
							next = 7;
						}
						setSubState(next);
					}
					return;
				}
				nextSub = 0;
			} else if (subState == 3) {
				GameScreen.scrollText();
				if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
					return;
				}
				nextSub = 0;
			} else if (subState == 4) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					int slot = scrollRow * 5 + cursorX;
					int equipId = GameScreen.items[slot][0];
					// Bag item menu: 0 wears the item, 1 describes it, 2 sorts the bag and 3 asks
					// whether to discard it (subState 8).
					if (getDialogResult() == 0) {
						GameScreen.equipFromBag(slot);
						setSubState(0);
						// equipId was read before equipFromBag changed the row, so the cursor
						// moves to the worn slot of the item just put on.
						cursorX = (byte) GameData.getEquipSlot(equipId);
						return;
					}
					if (getDialogResult() == 1) {
						setSubState(6);
						GameScreen.showText(describeEquipment(GameScreen.items[slot]), 122);
						return;
					}
					if (getDialogResult() == 2) {
						GameScreen.sortEquipment();
						setSubState(1);
						return;
					}
					if (getDialogResult() == 3) {
						setSubState(8);
						showDialog(GameData.equipNames[equipId], GameData.packageMessages[1]);
					}
					return;
				}
				nextSub = 1;
			} else if (subState == 5) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() == -1) {
					nextSub = 1;
				} else {
					if (getDialogResult() != 0) {
						return;
					}
					GameScreen.sortEquipment();
					nextSub = 1;
				}
			} else if (subState == 6) {
				GameScreen.scrollText();
				if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
					return;
				}
				nextSub = 1;
			} else if (subState == 7) {
				updateDialog();
				// Returns to the worn slots on the same frame a key closes this message, without
				// waiting for phase 0.
				if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
					return;
				}
				nextSub = 0;
			} else {
				if (subState != 8) {
					return;
				}
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					// Answer 0 discards the bag item by setting all four entries of its row to -1.
					if (getDialogResult() == 0) {
						int slot = scrollRow * 5 + cursorX;
						GameScreen.items[slot][0] = -1;
						GameScreen.items[slot][1] = -1;
						GameScreen.items[slot][2] = -1;
						GameScreen.items[slot][3] = -1;
					}
					nextSub = 1;
				} else {
					nextSub = 1;
				}
			}
		}
		setSubState(nextSub);
	}

	/**
	 * Draws the worn slots, a five-row stat column and the two-row bag window. In subStates 3 and
	 * 6 it instead draws the name and scrolling description of the selected item.
	 */
	private void renderEquipPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (subState != 3 && subState != 6) {
			int left = x + 0;
			int top = y + 0;
			int width = w - 0;
			drawPanel(g, left, top, width, 75, 3);
			
			boolean selected = false;
			// A worn slot is highlighted only while focus is in the panel on the worn slots
			// (subState 0).
			if (!onTabBar && subState == 0 && cursorX == 1) {
				selected = true;
			}
			drawCell(g, left + 13, top + 2, 22, 22, selected, true);
			if (GameScreen.equipped[1][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 13 + 11, top + 2 + 11, GameScreen.equipped[1]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 0) {
				selected = true;
			}
			drawCell(g, left + 2, top + 26, 22, 22, selected, true);
			if (GameScreen.equipped[0][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 2 + 11, top + 26 + 11, GameScreen.equipped[0]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 2) {
				selected = true;
			}
			drawCell(g, left + 25, top + 26, 22, 22, selected, true);
			if (GameScreen.equipped[2][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 25 + 11, top + 26 + 11, GameScreen.equipped[2]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 3) {
				selected = true;
			}
			drawCell(g, left + 2, top + 50, 22, 22, selected, true);
			if (GameScreen.equipped[3][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 2 + 11, top + 50 + 11, GameScreen.equipped[3]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 4) {
				selected = true;
			}
			drawCell(g, left + 25, top + 50, 22, 22, selected, true);
			if (GameScreen.equipped[4][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 25 + 11, top + 50 + 11, GameScreen.equipped[4]);
			}
			
			left += 52;
			int rowY = top + textOffset;
			int attack = GameScreen.totalAttack;
			int defense = GameScreen.totalDefense;
			int speed = GameScreen.totalSpeed;
			int critRate = GameScreen.critRate;
			int critDamage = GameScreen.critDamage;
			// preview the stats with the selected bag item swapped in
			if (subState == 1) {
				int slot = scrollRow * 5 + cursorX;
				int equipId;
				// The preview starts from the current totals and removes the item worn in the
				// candidate's slot, with its gems of types 4 to 8 (attack, defence, speed, crit
				// rate, crit damage). It then adds the candidate and its gems. Crit rate is in
				// tenths, so equipment crit values are multiplied by 10. Replacing a worn weapon
				// with attack 10 by one with 15 turns a total of 50 into 55.
				if ((equipId = GameScreen.items[slot][0]) != -1) {
					int part = GameData.getEquipSlot(equipId);
					int currentId;
					if ((currentId = GameScreen.equipped[part][0]) != -1) {
						attack -= GameData.equipData[currentId * 9 + 1];
						defense -= GameData.equipData[currentId * 9 + 2];
						speed -= GameData.equipData[currentId * 9 + 3];
						critRate -= GameData.equipData[currentId * 9 + 4] * 10;
						critDamage -= GameData.equipData[currentId * 9 + 5];
						for (int k = 1; k < 4; k++) {
							int gem;
							if ((gem = GameScreen.equipped[part][k]) != -1) {
								int type;
								if ((type = GameData.getItemType(gem)) == 4) {
									attack -= GameData.itemData[gem * 3 + 1];
								} else if (type == 5) {
									defense -= GameData.itemData[gem * 3 + 1];
								} else if (type == 6) {
									speed -= GameData.itemData[gem * 3 + 1];
								} else if (type == 7) {
									critRate -= GameData.itemData[gem * 3 + 1] * 10;
								} else if (type == 8) {
									critDamage -= GameData.itemData[gem * 3 + 1];
								}
							}
						}
					}
					attack += GameData.equipData[equipId * 9 + 1];
					defense += GameData.equipData[equipId * 9 + 2];
					speed += GameData.equipData[equipId * 9 + 3];
					critRate += GameData.equipData[equipId * 9 + 4] * 10;
					critDamage += GameData.equipData[equipId * 9 + 5];
					for (int k = 1; k < 4; k++) {
						int gem;
						if ((gem = GameScreen.items[slot][k]) != -1) {
							int type;
							if ((type = GameData.getItemType(gem)) == 4) {
								attack += GameData.itemData[gem * 3 + 1];
							} else if (type == 5) {
								defense += GameData.itemData[gem * 3 + 1];
							} else if (type == 6) {
								speed += GameData.itemData[gem * 3 + 1];
							} else if (type == 7) {
								critRate += GameData.itemData[gem * 3 + 1] * 10;
							} else if (type == 8) {
								critDamage += GameData.itemData[gem * 3 + 1];
							}
						}
					}
				}
			}
			for (int i = 0; i < 5; i++) {
				g.setColor(0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.drawString(GameData.combatLabels[i], left, rowY + (15 - UiHelper.fontHeight >> 1), 0);
				String valStr = "";
				// mark is 1 when the previewed value is above the current total and 2 when it is
				// below; drawDigits takes it as the style argument.
				int mark = 0;
				if (i == 0) {
					if (attack > GameScreen.totalAttack) {
						mark = 1;
					} else if (attack < GameScreen.totalAttack) {
						mark = 2;
					}
					valStr = String.valueOf(attack);
				} else if (i == 1) {
					if (defense > GameScreen.totalDefense) {
						mark = 1;
					} else if (defense < GameScreen.totalDefense) {
						mark = 2;
					}
					valStr = String.valueOf(defense);
				} else if (i == 2) {
					if (speed > GameScreen.totalSpeed) {
						mark = 1;
					} else if (speed < GameScreen.totalSpeed) {
						mark = 2;
					}
					valStr = String.valueOf(speed);
				} else if (i == 3) {
					if (critRate > GameScreen.critRate) {
						mark = 1;
					} else if (critRate < GameScreen.critRate) {
						mark = 2;
					}
					valStr = String.valueOf(critRate / 10) + "%";
				} else if (i == 4) {
					if (critDamage > GameScreen.critDamage) {
						mark = 1;
					} else if (critDamage < GameScreen.critDamage) {
						mark = 2;
					}
					valStr = String.valueOf(critDamage) + "%";
				}
				GameScreen.drawDigits(g, left + 70, rowY + 4, valStr, -1, mark);
				rowY += 15;
			}
			
			int gridX = x + 0;
			int gridY = y + h - 47 - 0;
			drawPanel(g, gridX, gridY, width, 47, 4);
			gridY++;
			gridX += 5;
			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 5; col++) {
					boolean cellSelected = false;
					if (!onTabBar && subState == 1 && cursorX == row * 5 + col) {
						cellSelected = true;
					}
					boolean unlocked = false;
					// Cells at or past GameData.equipCapacity are drawn locked.
					if ((scrollRow + row) * 5 + col < GameData.equipCapacity) {
						unlocked = true;
					}
					drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, cellSelected, unlocked);
					int[] equip;
					if ((equip = GameScreen.items[(scrollRow + row) * 5 + col])[0] != -1) {
						GameScreen.drawEquipSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, equip);
					}
				}
			}
			GameScreen.drawScrollBar(g, x + w - 8, gridY, 7, 46, 2, 6, scrollRow);
			if (subState == 2 || subState == 4 || subState == 5 || subState == 7 || subState == 8) {
				renderDialog(g);
			}
			return;
		}
		
		int left = x + 0;
		int top = y + 0;
		int width = w - 0;
		drawPanel(g, left, top, width, 15, 4);
		int[][] list;
		int index;
		// subState 3 describes a worn item (index cursorX), and subState 6 describes a bag item
		// (index is the grid slot).
		if (subState == 3) {
			list = GameScreen.equipped;
			index = cursorX;
		} else {
			list = GameScreen.items;
			index = scrollRow * 5 + cursorX;
		}
		int equipId = list[index][0];
		String name = GameData.equipNames[equipId];
		int quality;
		// Quality is equipId % 3: 0 is white, 1 is 0x0054A6 and 2 is 0xFF00FF, the same colours
		// describeEquipment writes as tags.
		if ((quality = equipId % 3) == 0) {
			g.setColor(16777215);
		} else if (quality == 1) {
			g.setColor(21670);
		} else if (quality == 2) {
			g.setColor(16711935);
		}
		g.drawString(name, left + (width >> 1), top + textOffset, 17);
		top += 19;
		// The text box gets the height left after the 15-pixel title and a 4-pixel gap: 128 - 19 =
		// 109 in the tab panel.
		int textH = h - 0 - 15 - 4 - 0;
		drawPanel(g, left, top, width, textH, 2);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameScreen.drawScrollText(g, left, top, width, textH);
	}

	/**
	 * Skills tab over GameData.skillGrid, 4 rows by 9 columns (index row * 9 + column, -1 for no
	 * skill), with cursorX as the row and scrollRow as the column. subState 1 is the skill menu, 2
	 * the description, 3 the key list, 4 the upgrade confirmation and 5 a message.
	 */
	private void updateSkillTree() {
		if (subState == 0) {
			if (GameBase.isHeld(1)) {
				// Up moves one row. From row 0 it leaves to the tab bar.
				cursorX--;
				if (cursorX < 0) {
					cursorX = 0;
					onTabBar = true;
				}
			} else {
				if (!GameBase.isHeld(2)) {
					if (GameBase.isHeld(4)) {
						// jump to the nearest skill on the left in this row
						int step = 1;
						// step counts the columns scanned. From column 5 with the nearest skill in
						// column 2, scrollRow drops by 3. With no skill to the left, it stays put.
						for (int col = scrollRow - 1; col >= 0; col--) {
							int cell = cursorX * 9 + col;
							if (GameData.skillGrid[cell] != -1) {
								scrollRow -= step;
								break;
							}
							step++;
						}
						if (scrollRow < 0) {
							scrollRow = 0;
						}
					} else if (GameBase.isHeld(8)) {
						int step = 1;
						// Same scan to the right, ending at column 8.
						for (int col = scrollRow + 1; col < 9; col++) {
							int cell = cursorX * 9 + col;
							if (GameData.skillGrid[cell] != -1) {
								scrollRow += step;
								break;
							}
							step++;
						}
						if (scrollRow >= 9) {
							scrollRow = 8;
						}
					}
				} else {
					// Down moves one row, stopping at row 3. If the new cell is empty, row 2 snaps
					// to column 1, 3 or 6 depending on whether the column is at most 1, at most 4
					// or higher, and row 3 snaps to column 3.
					cursorX++;
					if (cursorX >= 4) {
						cursorX = 3;
					}
					if (GameData.skillGrid[cursorX * 9 + scrollRow] == -1) {
						if (cursorX == 2) {
							scrollRow = scrollRow <= 1 ? (byte) 1 : scrollRow <= 4 ? (byte) 3 : (byte) 6;
						} else if (cursorX == 3) {
							scrollRow = 3;
						}
					}
				}
			}
			if (GameBase.isConfirmPressed()) {
				// skillFlags holds four values per skill. When the first is 1, the full skillMenu
				// with its third entry is offered; otherwise only the first two entries.
				byte skillId = GameData.skillGrid[cursorX * 9 + scrollRow];
				String[] menu;
				if (GameData.skillFlags[skillId * 4 + 0] == 1) {
					menu = GameData.skillMenu;
				} else {
					menu = new String[]{GameData.skillMenu[0], GameData.skillMenu[1]};
				}
				showDialog(menu, 84);
				setSubState(1);
			}
			if (GameBase.isCancelPressed()) {
				changeState(selection);
				return;
			}
		} else {
			int nextSub;
			if (subState == 1) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					int cell = cursorX * 9 + scrollRow;
					byte skillId = GameData.skillGrid[cell];
					// skillPrereqs[cell] lists prerequisite cells. The skill counts as unlocked
					// only when each of them has a level above 0, so a cell with no prerequisites
					// is always unlocked.
					boolean prerequisitesMet = true;
					for (int k = 0; k < GameData.skillPrereqs[cell].length; k++) {
						byte preCell = GameData.skillPrereqs[cell][k];
						byte preSkill = GameData.skillGrid[preCell];
						if (GameData.skillLevels[preSkill] == 0) {
							prerequisitesMet = false;
							break;
						}
					}
					int next;
					// The upgrade checks run in order: prerequisites, then a free skill point,
					// then a level below 9. Each failure shows its own message in subState 5, and
					// success asks for confirmation in subState 4.
					if (getDialogResult() == 0) {
						if (!prerequisitesMet) {
							showMessage(GameData.skillMessages[0]);
							next = 5;
						} else if (GameScreen.skillPoints <= 0) {
							showMessage(GameData.skillMessages[1]);
							next = 5;
						} else if (GameData.skillLevels[skillId] >= 9) {
							showMessage(GameData.skillMessages[2]);
							next = 5;
						} else {
							// skillTexts holds two strings per skill: the name at 2 * id and the
							// description at 2 * id + 1.
							showDialog(GameData.skillTexts[skillId << 1], GameData.skillMessages[3]);
							next = 4;
						}
					} else {
						if (getDialogResult() == 1) {
							setSubState(2);
							GameScreen.showText(GameData.skillTexts[(skillId << 1) + 1], 122);
							return;
						}
						if (getDialogResult() != 2) {
							return;
						}
						// Assigning a key needs the skill learned (level at least 1) and its
						// prerequisites met. The key list then opens in subState 3, and its answer
						// goes to GameScreen.setSkill.
						if (GameData.skillLevels[skillId] < 1) {
							showMessage(GameData.skillMessages[4]);
							next = 5;
						} else if (!prerequisitesMet) {
							showMessage(GameData.skillMessages[0]);
							next = 5;
						} else {
							showDialog(GameData.skillKeyMenu, 64);
							next = 3;
						}
					}
					setSubState(next);
					return;
				}
				nextSub = 0;
			} else if (subState == 2) {
				GameScreen.scrollText();
				if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
					return;
				}
				nextSub = 0;
			} else if (subState == 3) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					byte skillId = GameData.skillGrid[cursorX * 9 + scrollRow];
					GameScreen.setSkill(getDialogResult(), skillId);
				}
				nextSub = 0;
			} else if (subState == 4) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					byte skillId = GameData.skillGrid[cursorX * 9 + scrollRow];
					// The point and level checks are made again at confirmation. Raising skill 21
					// also calls GameScreen.spawnPet.
					if (getDialogResult() == 0 && GameScreen.skillPoints > 0 && GameData.skillLevels[skillId] < 9) {
						GameData.skillLevels[skillId]++;
						GameScreen.skillPoints--;
						GameScreen.recalcStats();
						if (skillId == 21) {
							GameScreen.spawnPet();
						}
					}
				}
				nextSub = 0;
			} else {
				if (subState != 5) {
					return;
				}
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				nextSub = 0;
			}
			setSubState(nextSub);
		}
	}

	/**
	 * Shows either the selected skill's description (subState 2), or the skill-point counter, the
	 * tree view and the selected skill's name with any open dialog.
	 */
	private void renderSkillPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		byte skillId = GameData.skillGrid[cursorX * 9 + scrollRow];
		if (subState == 2) {
			int left = x + 0;
			int top = y + 0;
			int width = w - 0;
			drawPanel(g, left, top, width, 15, 4);
			g.setColor(16777215);
			g.drawString(GameData.skillTexts[skillId << 1], left + (width >> 1), top + textOffset, 17);
			top += 19;
			int textH = h - 0 - 15 - 4 - 0;
			drawPanel(g, left, top, width, textH, 2);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameScreen.drawScrollText(g, left, top, width, textH);
			return;
		}
		int pointsX = x + w - 116 - 0;
		int pointsY = y + 0;
		drawPanel(g, pointsX, pointsY, 116, 15, 3);
		pointsY += 4;
		GameScreen.drawLetters(g, pointsX + 2, pointsY, "SKILL POINT");
		GameScreen.drawDigits(g, pointsX + 116 - 1, pointsY + 1, String.valueOf(GameScreen.skillPoints), -1, 0);
		int treeX = x + 0;
		int treeY = y + 0 + 15 + 0 + 3;
		int treeW = w - 0;
		drawPanel(g, treeX, treeY, treeW, 90, 3);
		renderSkillTree(g, treeX, treeY, treeW, 90);
		int nameY = y + h - 0 - 15;
		int nameX = x + (w - 105 >> 1);
		drawPanel(g, nameX, nameY, 105, 15, 4);
		g.setColor(16777215);
		g.drawString(GameData.skillTexts[skillId << 1], nameX + 52, nameY + textOffset, 17);
		if (subState == 1 || subState == 3 || subState == 4 || subState == 5) {
			renderDialog(g);
		}
	}

	private void renderSkillTree(Graphics g, int x, int y, int w, int h) {
		// ease the view towards the selected skill
		int targetY = y + (h - 24 >> 1) - cursorX * 64;
		// Nodes are 24 pixels square on a 40-pixel column pitch and a 64-pixel row pitch. Each
		// frame the view moves halfway to the position that centres the selected node, so going
		// from 0 towards 100 it passes 50, 75 and 87 and settles within a few frames.
		scrollY = scrollY + targetY >> 1;
		int targetX = x + (w - 24 >> 1) - scrollRow * 40;
		scrollX = scrollX + targetX >> 1;
		int nodeX = scrollX;
		int nodeY = scrollY;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 9; col++) {
				// The clip is set to the tree box for every cell, because nodes and connectors are
				// drawn at scrolled positions that can fall outside it.
				g.setClip(x, y, w, h);
				int cell = row * 9 + col;
				byte skillId;
				if ((skillId = GameData.skillGrid[cell]) != -1) {
					// Every skill except the one whose id is skillTexts.length / 2 - 1 draws a
					// 20-pixel stub below its node. The stub is grey while the skill is unlearned
					// and yellow once learned.
					if (skillId != GameData.skillTexts.length / 2 - 1) {
						if (GameData.skillLevels[skillId] == 0) {
							g.setColor(88, 92, 92);
						} else {
							g.setColor(226, 233, 29);
						}
						drawConnector(g, nodeX + 12, nodeY + 24, nodeX + 12, nodeY + 24 + 20);
					}
					boolean unlocked = true;
					for (int k = 0; k < GameData.skillPrereqs[cell].length; k++) {
						byte preCell = GameData.skillPrereqs[cell][k];
						byte preSkill = GameData.skillGrid[preCell];
						if (GameData.skillLevels[preSkill] == 0) {
							unlocked = false;
							break;
						}
					}
					if (!unlocked) {
						g.setColor(88, 92, 92);
					} else {
						g.setColor(226, 233, 29);
					}
					// With prerequisites, a bar joins their columns 20 pixels under their nodes,
					// and a stub rises from this node towards it. preY comes from the last
					// prerequisite listed, so the bar is drawn at that prerequisite's row.
					if (GameData.skillPrereqs[cell].length > 0) {
						int minX = Integer.MAX_VALUE;
						int maxX = -Integer.MAX_VALUE;
						int preY = 0;
						for (int k = 0; k < GameData.skillPrereqs[cell].length; k++) {
							byte preCell;
							preY = (preCell = GameData.skillPrereqs[cell][k]) / 9 * 64 + scrollY;
							int preX;
							if ((preX = preCell % 9 * 40 + scrollX) > maxX) {
								maxX = preX;
							}
							if (preX < minX) {
								minX = preX;
							}
						}
						drawConnector(g, minX + 12, preY + 24 + 20, maxX + 12 + 1, preY + 24 + 20);
						drawConnector(g, nodeX + 12, nodeY - 1, nodeX + 12, nodeY - 20);
					}
					drawSkillIcon(g, skillId, nodeX, nodeY, unlocked);
				}
				nodeX += 40;
			}
			nodeY += 64;
			nodeX = scrollX;
		}
		if (!onTabBar) {
			// The hand points at the selected node from its left side, 12 pixels down.
			drawHand(g, scrollX + scrollRow * 40 - 12, scrollY + cursorX * 64 + 12, true);
		}
	}

	/**
	 * Draws lines two pixels wide: a vertical line is doubled to the right, a horizontal one
	 * downwards, and any other line diagonally.
	 */
	private static void drawConnector(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
		if (x1 == x2) {
			g.drawLine(x1 + 1, y1, x2 + 1, y2);
		} else if (y1 == y2) {
			g.drawLine(x1, y1 + 1, x2, y2 + 1);
		} else {
			g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
		}
	}

	/**
	 * Draws a framed 24-pixel node: a background coloured by unlock state, the 16-pixel base image
	 * GameScreen.images[5], an 8-pixel icon from the strip images[2] and a level digit from the
	 * strip images[6]. clipRect only narrows the clip, so the caller's clip is saved first and
	 * restored before the digit.
	 */
	private void drawSkillIcon(Graphics g, int skillId, int x, int y, boolean unlocked) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setColor(0);
		g.drawRect(x, y, 24, 24);
		g.setColor(16777215);
		g.drawRect(x + 1, y + 1, 22, 22);
		x += 2;
		y += 2;
		if (unlocked) {
			g.setColor(216, 200, 160);
		} else {
			g.setColor(157, 8, 13);
		}
		g.fillRect(x, y, 20, 20);
		x += 2;
		y += 2;
		g.clipRect(x, y, 16, 16);
		g.drawImage(GameScreen.images[5], x, y, 20);
		g.clipRect(x, y, 8, 8);
		// The strip is shifted by skillId * 8, so skill 3 moves it 24 pixels left and its fourth
		// 8-pixel icon falls inside the clip.
		g.drawImage(GameScreen.images[2], x - skillId * 8, y, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		// skill level digit
		if (GameData.skillLevels[skillId] >= 0) {
			x += 11;
			y += 9;
			g.clipRect(x, y, 5, 7);
			// Level 4 shifts the digit strip 20 pixels left so the glyph at index 4 shows in the 5
			// by 7 clip.
			g.drawImage(GameScreen.images[6], x - GameData.skillLevels[skillId] * 5, y, 20);
		}
	}

	private static void backToTabs() {
		onTabBar = true;
	}

	private void renderMapPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int left = x + 0;
		int top = y + 0;
		int width = w - 0;
		drawPanel(g, left, top, width, 15, 4);
		g.setColor(16777215);
		String areaName = "Kh\u00f4ng r\u00f5 khu v\u1ef1c";
		// A fixed fallback name is shown when mapId lies outside areaNames.
		if (TileMapScene.mapId >= 0 && TileMapScene.mapId < GameData.areaNames.length) {
			areaName = GameData.areaNames[TileMapScene.mapId];
		}
		g.drawString(areaName, left + (width >> 1), top + textOffset, 17);
		top += 19;
		int mapH = h - 0 - 15 - 4 - 0;
		drawPanel(g, left, top, width, mapH, 2);
		if (GameScreen.miniMap != null) {
			int miniMapWidth = GameScreen.miniMap.getWidth();
			int height = GameScreen.miniMap.getHeight();
			int originX = left + (width - miniMapWidth * 2 >> 1);
			int originY = top + (mapH - height * 2 >> 1);
			// draw the mini map scaled up by two, one pixel at a time
			for (int py = 0; py < height; py++) {
				for (int px = 0; px < miniMapWidth; px++) {
					// Each source pixel (px, py) becomes a 2 by 2 block. The image is drawn four
					// times through 1-pixel clips, offset so that pixel px lands on the clipped
					// spot. With originX 10 and px 3, dx is 16, and the image is drawn at 13 and
					// then 14, covering 16 and 17. This costs four drawImage calls per mini map
					// pixel.
					int dx = originX + (px << 1);
					int dy = originY + (py << 1);
					g.setClip(dx, dy, 1, 1);
					g.drawImage(GameScreen.miniMap, dx - px, dy - py, 20);
					g.setClip(dx + 1, dy, 1, 1);
					g.drawImage(GameScreen.miniMap, dx - px + 1, dy - py, 20);
					g.setClip(dx, dy + 1, 1, 1);
					g.drawImage(GameScreen.miniMap, dx - px, dy - py + 1, 20);
					g.setClip(dx + 1, dy + 1, 1, 1);
					g.drawImage(GameScreen.miniMap, dx - px + 1, dy - py + 1, 20);
				}
			}
			// frameCounter & 2 shows the dot for two frames and hides it for two. Its position is
			// the player's tile (posX / tileSize), doubled to match the scale.
			if ((GameBase.frameCounter & 2) != 0) {
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.setColor(16711680);
				g.fillRect(originX + (TileMapScene.player.posX / GameData.tileSize << 1), originY + (TileMapScene.player.posY / GameData.tileSize << 1), 3, 3);
			}
			return;
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0);
		g.drawString("Kh\u00f4ng", left + (width >> 1), top + (mapH >> 1), 17);
	}

	/**
	 * questTexts holds two strings per progress step. The odd entry 2 * progress + 1 is the body
	 * shown here as scrolling text, and the even entry is the title that renderQuestPanel draws.
	 */
	private void showQuestText() {
		GameScreen.showText(GameData.questTexts[(GameBase.progress << 1) + 1], 122);
	}

	private void updateQuestPanel() {
		GameScreen.scrollText();
		boolean back;
		// Focus goes back to the tab bar on left, right, confirm or cancel, on up at the very top
		// of the text, or at once when the text cannot scroll. In that last case the tab gives up
		// focus the frame after getting it.
		if ((GameScreen.canScrollUp || GameScreen.canScrollDown) && (!GameBase.isHeld(1) || GameScreen.canScrollUp)) {
			if (GameBase.isHeld(4) || GameBase.isHeld(8)) {
				back = true;
			} else {
				if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
					return;
				}
				back = true;
			}
		} else {
			back = true;
		}
		onTabBar = back;
	}

	private void renderQuestPanel(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int left = x + 0;
		int top = y + 0;
		int width = w - 0;
		drawPanel(g, left, top, width, 15, 4);
		g.setColor(16777215);
		g.drawString(GameData.questTexts[GameBase.progress << 1], left + (width >> 1), top + textOffset, 17);
		top += 19;
		int textH = h - 0 - 15 - 4 - 0;
		drawPanel(g, left, top, width, textH, 2);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameScreen.drawScrollText(g, left, top, width, textH);
	}

	/**
	 * System tab with five rows: 0 opens screen 14, 1 saves, 2 adjusts the volume (subState 5), 3
	 * shows the help text (subState 2) and 4 asks whether to quit (subState 1). Up on row 0, or
	 * cancel, returns to the tab bar.
	 */
	private void updateSystemMenu() {
		if (subState == 0) {
			if (GameBase.isHeld(2)) {
				if (cursorX < 4) {
					cursorX++;
					return;
				}
			} else {
				int target;
				if (GameBase.isHeld(1)) {
					if (cursorX != 0) {
						if (cursorX > 0) {
							cursorX--;
							return;
						}
						return;
					}
					target = selection;
				} else if (GameBase.isCancelPressed()) {
					target = selection;
				} else {
					if (!GameBase.isConfirmPressed()) {
						return;
					}
					if (cursorX == 1) {
						// Saving needs GameScreen.skipIntro. Without it, SmsPurchase.start(7) runs
						// and nothing is saved.
						if (!GameScreen.skipIntro) {
							SmsPurchase.start(7);
							return;
						}
						scrollRow = 0;
						// On map 1 only a message is shown and the save is skipped; subState 4
						// just waits for the message to close.
						if (TileMapScene.mapId == 1) {
							showMessage(GameData.mapDialogMessages[4]);
							setSubState(4);
							return;
						}
						showMessage(GameData.mapDialogMessages[2]);
						setSubState(3);
						return;
					}
					if (cursorX == 2) {
						setSubState(5);
						return;
					}
					if (cursorX == 3) {
						// Help text with [C:...] colour tags and | line separators, shown as
						// scrolling text in subState 2.
						GameScreen.showText("[C:0000FF]\u6e38\u620f\u4ecb\u7ecd[/C]:|\u5f88\u4e45\u4ee5\u524d\uff0c\u6076\u9b54\u6492\u65e6\u4f7f\u7528\u5deb\u672f\u8ba9\u6574\u4e2a\u4e16\u754c\u5145\u6ee1\u4e86\u90aa\u6076\u7684\u9b54\u7269\uff0c\u5c31\u5728\u5927\u5bb6\u5feb\u8981\u7edd\u671b\u7684\u65f6\u523b\uff0c\u6709\u4e00\u4f4d\u52c7\u58eb\u5229\u7528\u81ea\u5df1\u7684\u8840\u7edf\u4e2d\u7ee7\u627f\u7684\u8d85\u80fd\u529b\u5c06\u6076\u9b54\u5c01\u5370\u4e86\u8d77\u6765\uff0c\u4e16\u754c\u6062\u590d\u4e86\u5e73\u9759\u4e0e\u5b89\u5b81\u3002\u572820\u5e74\u540e\uff0c\u9b54\u7269\u518d\u4e00\u6b21\u66b4\u52a8\u4e86\u8d77\u6765\u3002\u5728\u5723\u9b42\u6751\uff0c\u51fa\u73b0\u4e86\u4e00\u4f4d\u53eb\u4e9a\u62c9\u5188\u7684\u5c11\u5e74\uff0c\u4ed6\u53d6\u5f97\u7236\u4eb2\u4f20\u627f\u7684\u8840\u7edf\uff0c\u53d6\u5f97\u5c01\u5370\u4e4b\u5251\uff0c\u7834\u788e\u4e86\u9b54\u7269\u7684\u9634\u8c0b\uff0c\u4e00\u5251\u65a9\u65ad\u4e86\u9b54\u738b\u6492\u65e6\u590d\u6d3b\u7684\u8ba1\u5212\u3002\u53ef\u662f\uff0c\u771f\u7684\u90a3\u4e48\u7b80\u5355\u5c31\u7ed3\u675f\u4e86\u4e48?|[C:0000FF]\u6e38\u620f\u89c4\u5219[/C]:|\u6e38\u620f\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u9009\u62e9\u72b6\u6001\u9009\u9879\u53ef\u4ee5\u7528\u6765\u63d0\u5347\u4f60\u7684\u5c5e\u6027(\u6bcf\u53471\u7ea7\u80fd\u83b7\u5f973\u70b9\u5c5e\u6027\u70b9\uff0c\u529b\u91cf\u53ef\u63d0\u9ad8\u653b\u51fb\u529b\uff0c\u4f53\u8d28\u53ef\u63d0\u9ad8\u9632\u5fa1\u529b\uff0c\u654f\u6377\u53ef\u63d0\u9ad8\u56de\u907f\u7387\uff0c\u6280\u5de7\u53ef\u63d0\u9ad8\u66b4\u51fb\u51e0\u7387\u4e0e\u66b4\u51fb\u500d\u6570)\uff0c\u9009\u62e9\u6b66\u5668\u9009\u9879\u53ef\u4ee5\u628a\u6b66\u5668\u88c5\u5907\u5230\u8eab\u4e0a\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u5df2\u83b7\u5f97\u7684\u9053\u5177\u6216\u8005\u5c06\u9053\u5177\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u53ef\u4ee5\u5347\u7ea7\u559c\u6b22\u7684\u6280\u80fd\u6216\u8005\u5c06\u6280\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a(\u6bcf\u5347\u4e00\u7ea7\u80fd\u83b7\u5f97\u4e00\u70b9\u6280\u80fd\u70b9)\uff0c\u9009\u62e9\u7cfb\u7edf\u9009\u9879\u5219\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u6216\u8bbe\u7f6e\u6e38\u620f\u6216\u67e5\u770b\u5e2e\u52a9\u6216\u9000\u51fa\u6e38\u620f\u3002|[C:0000FF]\u64cd\u4f5c\u65b9\u6cd5[/C]:|\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u3002\u5728\u6218\u6597\u72b6\u6001\u65f6\uff0c\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb\uff0c\u5c4f\u5e55\u4e0b\u65b9\u6709\u6280\u80fd\u5feb\u6377\u952e\u53ef\u4ee5\u70b9\u51fb\u4f7f\u7528\uff0c\u5206\u522b\u5bf9\u5e94\u6570\u5b571\u7684\u6846\u6570\u5b573\u7684\u6846\u6570\u5b577\u7684\u6846\u6570\u5b579\u7684\u6846\uff0c\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u6280\u80fd\u5feb\u6377\u952e\uff0c*\u7684\u6846#\u7684\u6846\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u9053\u5177\u5feb\u6377\u952e\u3002\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u4e0e\u4eba\u7269\u5bf9\u8bdd\u3002",
								123);
						setSubState(2);
						return;
					}
					if (cursorX == 4) {
						showDialog(null, GameData.mapDialogMessages[0]);
						setSubState(1);
						return;
					}
					if (cursorX != 0) {
						return;
					}
					// Row 0 switches to screen 14, whose cancel key comes back to this tab through
					// changeState(6).
					target = 14;
				}
				changeState(target);
			}
			return;
		}
		int nextSub;
		if (subState == 1) {
			updateDialog();
			if (getDialogPhase() != 0) {
				return;
			}
			if (getDialogResult() != -1) {
				// Answer 0 asks GameScreen for next state 2. Answer 1 and a cancel just return to
				// the list.
				if (getDialogResult() == 0) {
					System.out.println("yes");
					GameScreen.setNextState((byte) 2);
				} else if (getDialogResult() == 1) {
					System.out.println("no");
				}
			}
			nextSub = 0;
		} else if (subState == 2) {
			GameScreen.scrollText();
			if (!GameBase.isCancelPressed() && !GameBase.isConfirmPressed()) {
				return;
			}
			nextSub = 0;
		} else {
			if (subState == 3) {
				updateDialog();
				// scrollRow serves as a frame counter. The saving message stays for five frames
				// (scrollRow 1 to 5) unless confirm comes sooner; then saveGame runs once and a
				// completion message follows in subState 4.
				if (++scrollRow <= 4 && !GameBase.isConfirmPressed()) {
					return;
				}
				GameScreen.saveGame();
				setSubState(4);
				showMessage(GameData.mapDialogMessages[3]);
				return;
			}
			if (subState == 4) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
			} else {
				if (subState != 5) {
					return;
				}
				// Volume screen: GameScreen.updateVolume handles the keys every frame until
				// confirm or cancel.
				GameScreen.updateVolume();
				if (!GameBase.isCancelPressed() && !GameBase.isConfirmPressed()) {
					return;
				}
			}
			nextSub = 0;
		}
		setSubState(nextSub);
	}

	private void renderOptionList(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (subState == 2) {
			int width = w - 0;
			int height = h - 0;
			int left = x + 0;
			int top = y + 0;
			drawPanel(g, left, top, width, height, 2);
			GameScreen.drawScrollText(g, left, top, width, height);
		} else if (subState == 5) {
			int left = x + 0;
			int top = y + 0;
			int width = w - 0;
			drawPanel(g, left, top, width, 15, 4);
			g.setColor(0);
			g.drawString(GameData.systemMenu[2], left + (width >> 1), top + textOffset, 17);
			top += 19;
			drawPanel(g, left, top, width, h - 0 - 15 - 4 - 0, 2);
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameScreen.drawVolumeBars(g, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
		} else {
			int width = w - 20;
			int left = x + 10;
			int top = y + (h - 135 >> 1);
			drawPanel(g, left, top, width, 135, 3);
			int rowY = top + 10;
			left += 10;
			width -= 20;
			for (int i = 0; i < 5; i++) {
				drawPanel(g, left, rowY, width, 15, 4);
				// The selected row is redrawn over its normal panel in the highlighted style 5.
				// Rows are 25 pixels apart inside a 135-pixel box.
				if (!onTabBar && cursorX == i) {
					drawPanel(g, left, rowY, width, 15, 5);
				}
				g.setColor(15852240);
				g.drawString(GameData.systemMenu[0 + i], x + (w >> 1), rowY + textOffset, 17);
				rowY += 25;
			}
		}
		if (subState == 1 || subState == 3 || subState == 4) {
			renderDialog(g);
		}
	}

	private static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
		int borderColor = 15852240;
		int outerColor = 8085572;
		int fillColor = 14207136;
		switch (style) {
		case 1:
			borderColor = 15852240;
			outerColor = 11246217;
			fillColor = 11246217;
			break;
		case 2:
			borderColor = 15852240;
			outerColor = 8085572;
			fillColor = 12759965;
			break;
		case 3:
			borderColor = 15852240;
			outerColor = 8085572;
			fillColor = 14207136;
			break;
		case 4:
			borderColor = 15852240;
			outerColor = 7824207;
			fillColor = 12097640;
			break;
		case 5:
			borderColor = 5330278;
			outerColor = 16776960;
			fillColor = 5330278;
			break;
		case 6:
			borderColor = 7623464;
			outerColor = 8085572;
			fillColor = 12097640;
			break;
		default:
			break;
		}
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(outerColor);
		// Draws three nested rounded rectangles: an outer ring 3 pixels larger on each side, a
		// 1-pixel border and the fill. style picks the colour triple, and 0 or an unknown style
		// keeps the initial colours, which equal style 3.
		g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 3, 3);
		g.setColor(borderColor);
		g.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 3, 3);
		g.setColor(fillColor);
		g.fillRoundRect(x, y, w, h, 3, 3);
	}

	private static void drawCell(Graphics g, int x, int y, int w, int h, boolean selected, boolean enabled) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (enabled) {
			g.setColor(10652016);
			g.fillRect(x + 3, y + 3, w - 6, h - 6);
		} else {
			// locked cell: red with a cross
			g.setColor(16711680);
			g.fillRect(x + 3, y + 3, w - 6, h - 6);
			g.setColor(0);
			g.drawLine(x + 3, y + 3, x + w - 3, y + h - 3);
			g.drawLine(x + 3, y + h - 3, x + w - 3, y + 3);
		}
		// Width and height are reduced by one because drawRect covers width + 1 pixels, so a
		// 22-pixel cell stays 22 pixels wide. The two light rectangles form the clipped corners, a
		// dark inner frame follows, and a selected cell gets a double yellow frame.
		w--;
		h--;
		g.setColor(12561561);
		g.drawRect(x + 2, y, w - 4, h);
		g.drawRect(x, y + 2, w, h - 4);
		g.setColor(86, 64, 40);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
		if (selected) {
			g.setColor(16776960);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
		}
	}

	public final void showDialog(String text, String question) {
		dialogType = 0;
		if (question != null) {
			dialogType = 1;
		}
		dialogWidth = 120;
		dialogLines = null;
		dialogOptions = null;
		if (text != null) {
			// Text and question are wrapped to 110 - charWidth pixels, leaving a margin inside the
			// 120-pixel box. A non-null question makes this a type 1 dialog whose two answers
			// renderDialog adds.
			dialogLines = UiHelper.wrapText(text, null, 110 - UiHelper.charWidth);
		}
		if (question != null) {
			dialogOptions = UiHelper.wrapText(question, null, 110 - UiHelper.charWidth);
		}
		openDialog();
	}

	public final void showMessage(String text) {
		dialogType = 0;
		dialogWidth = 120;
		dialogLines = null;
		dialogOptions = null;
		if (text != null) {
			dialogLines = UiHelper.wrapText(text, null, 110 - UiHelper.charWidth);
		}
		openDialog();
	}

	private void showDialog(String[] items, int width) {
		dialogType = 3;
		dialogWidth = (short) width;
		dialogLines = items;
		dialogOptions = null;
		openDialog();
	}

	private void showQuantityDialog(int itemId, int mode) {
		dialogOptions = null;
		dialogLines = null;
		if (mode == 0) {
			dialogType = 4;
			dialogLines = UiHelper.wrapText("S\u1ed1 l\u01b0\u1ee3ng", null, 110 - UiHelper.charWidth);
		} else if (mode == 1) {
			dialogType = 5;
			dialogLines = UiHelper.wrapText("S\u1ed1 l\u01b0\u1ee3ng b\u00e1n ra", null, 110 - UiHelper.charWidth);
		} else if (mode == 2) {
			dialogType = 6;
			dialogLines = UiHelper.wrapText("S\u1ed1 l\u01b0\u1ee3ng c\u00e1c ph\u1ebf", null, 110 - UiHelper.charWidth);
		}
		dialogWidth = 120;
		dialogItem = itemId;
		openDialog();
		// Set after openDialog, which zeroes the cursor, so the smallest amount offered is 1. Mode
		// 0 buys (type 4), 1 sells (type 5) and 2 gives type 6.
		dialogCursor = 1;
	}

	private static void openDialog() {
		dialogCursor = 0;
		dialogPhase = 1;
		dialogTimer = 0;
		dialogResult = -1;
	}

	private static void clearDialogText() {
		dialogLines = null;
		dialogOptions = null;
	}

	public static int getDialogPhase() {
		return dialogPhase;
	}

	public static int getDialogResult() {
		return dialogResult;
	}

	public final void updateDialog() {
		dialogTimer++;
		if (dialogPhase == 1) {
			// Opening lasts while dialogTimer is 1 or 2 and ends on the third update. The input
			// phase then starts with the timer at 0.
			if (dialogTimer > 2) {
				dialogPhase = 2;
				dialogTimer = 0;
				return;
			}
		} else if (dialogPhase == 2) {
			if (dialogType != 0 && dialogType != 1 && dialogType != 2) {
				if (dialogType == 3) {
					// In lists, down and up move the highlight, clamped to the first and last
					// entry.
					if (!GameBase.isHeld(2)) {
						if (GameBase.isHeld(1)) {
							dialogCursor--;
							if (dialogCursor < 0) {
								dialogCursor = 0;
							}
						}
					} else {
						dialogCursor++;
						if (dialogCursor >= dialogLines.length) {
							dialogCursor = (byte) (dialogLines.length - 1);
						}
					}
				} else if (dialogType == 4 || dialogType == 5 || dialogType == 6) {
					// In pickers, up raises the amount and down lowers it, between 1 and max.
					if (GameBase.isHeld(2)) {
						dialogCursor--;
						if (dialogCursor < 1) {
							dialogCursor = 1;
						}
					} else if (GameBase.isHeld(1)) {
						// When buying, max is what the gold affords, capped so the stack stays at
						// or below 99. With 250 gold, price 30 and 95 owned, 250 / 30 = 8 is cut
						// to 99 - 95 = 4. When selling, max is the count in the item's bag slot,
						// and type 6 keeps 1.
						int max = 1;
						if (dialogType == 4) {
							// limited by gold and by a stack size of 99
							max = GameScreen.gold / GameData.itemData[dialogItem * 3 + 2];
							int slot = GameScreen.bag.findItem(dialogItem);
							int owned = 0;
							if (slot >= 0) {
								owned = GameScreen.bag.getCount(slot);
							}
							if (max > 99 - owned) {
								max = 99 - owned;
							}
						} else if (dialogType == 5) {
							int slot = GameScreen.bag.findItem(dialogItem);
							max = GameScreen.bag.getCount(slot);
						}
						dialogCursor++;
						if (dialogCursor >= max) {
							dialogCursor = (byte) max;
						}
					}
				}
			} else if (GameBase.isHeld(2)) {
				System.out.println("yes");
				dialogCursor = 1;
			} else if (GameBase.isHeld(1)) {
				System.out.println("no");
				dialogCursor = 0;
			}
			// Confirm on a message goes straight to closing with no result. Otherwise the cursor
			// becomes dialogResult, and phase 3 blinks the choice.
			if (GameBase.isConfirmPressed()) {
				if (dialogType == 0) {
					dialogPhase = 4;
					dialogTimer = 0;
					return;
				}
				dialogPhase = 3;
				dialogTimer = 0;
				dialogResult = dialogCursor;
				return;
			}
			if (GameBase.isCancelPressed()) {
				dialogPhase = 4;
				dialogTimer = 0;
				dialogResult = -1;
				return;
			}
		} else if (dialogPhase == 3) {
			// The confirmed choice blinks for five frames before closing starts.
			if (dialogTimer > 4) {
				dialogPhase = 4;
				dialogTimer = 0;
				return;
			}
		} else if (dialogPhase == 4) {
			// After three closing frames the dialog is hidden and its text cleared, and callers
			// waiting for phase 0 act on dialogResult. GameScreen.resetInputState runs on every
			// closing frame.
			if (dialogTimer > 2) {
				dialogPhase = 0;
				dialogTimer = 0;
				clearDialogText();
			}
			GameScreen.resetInputState();
		}
	}

	public final void renderDialog(Graphics g) {
		if (dialogPhase != 1 && dialogPhase != 4) {
			if (dialogPhase == 2 || dialogPhase == 3) {
				int boxH = 10;
				if (dialogType != 0 && dialogType != 1) {
					if (dialogType == 2) {
						int height = 10 + (UiHelper.spacing + UiHelper.fontHeight) + UiHelper.spacing;
						height += 30;
						boxH = height + UiHelper.spacing;
						if (dialogOptions != null) {
							boxH = boxH + (UiHelper.spacing + (2 + dialogOptions.length) * (UiHelper.spacing + UiHelper.fontHeight));
						}
					} else if (dialogType == 3) {
						if (dialogLines != null) {
							// List height is 10 pixels of padding, plus spacing, plus one (spacing
							// + fontHeight) row per entry. With spacing 2, fontHeight 12 and three
							// entries, boxH = 10 + 2 + 42 = 54.
							boxH = 10 + (UiHelper.spacing + dialogLines.length * (UiHelper.spacing + UiHelper.fontHeight));
						}
					} else if (dialogType == 4 || dialogType == 5 || dialogType == 6) {
						// four text rows separated by three dividers
						int height = 10 + (UiHelper.spacing + UiHelper.fontHeight);
						height += UiHelper.spacing;
						height += UiHelper.spacing + UiHelper.fontHeight;
						height += UiHelper.spacing;
						height += UiHelper.spacing + UiHelper.fontHeight;
						height += UiHelper.spacing;
						boxH = height + (UiHelper.spacing + UiHelper.fontHeight);
					}
				} else {
					if (dialogLines != null) {
						// Message and question height: body rows, then the question rows plus two
						// answer rows, plus one more spacing for the divider when both parts
						// exist.
						boxH = 10 + (UiHelper.spacing + dialogLines.length * (UiHelper.spacing + UiHelper.fontHeight));
					}
					if (dialogOptions != null) {
						boxH += UiHelper.spacing + (2 + dialogOptions.length) * (UiHelper.spacing + UiHelper.fontHeight);
					}
					if (dialogLines != null && dialogOptions != null) {
						boxH = boxH + UiHelper.spacing;
					}
				}
				short width = dialogWidth;
				// The box is centred on screen in both directions.
				int boxX = GameData.screenWidth - width >> 1;
				int textY = GameData.screenHeight - boxH >> 1;
				drawPanel(g, boxX, textY, width, boxH, 0);
				// On the first input frame dialogTimer is 0, so only the empty box is drawn, and
				// text appears from the next frame.
				if (dialogTimer > 0 || dialogPhase == 3) {
					if (dialogType != 0 && dialogType != 1) {
						if (dialogType != 2) {
							if (dialogType == 3) {
								textY += 5 + UiHelper.spacing;
								if (dialogLines != null) {
									for (int i = 0; i < dialogLines.length; i++) {
										g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
										// After confirmation, the chosen entry is drawn only on
										// odd timer values while the other entries stay visible.
										if (dialogPhase == 3 && dialogCursor == i) {
											// blink the chosen entry
											if ((dialogTimer & 1) == 1) {
												drawDialogLine(g, dialogLines[i], boxX + (width >> 1), textY, 17, false);
											}
										} else {
											drawDialogLine(g, dialogLines[i], boxX + (width >> 1), textY, 17, false);
											if (dialogCursor == i) {
												drawHand(g, boxX + 2, textY + 9, true);
											}
										}
										textY += UiHelper.spacing + UiHelper.fontHeight;
									}
								}
							} else if (dialogType == 4 || dialogType == 5 || dialogType == 6) {
								int rowY = textY + (5 + UiHelper.spacing);
								int itemId = dialogItem;
								int price = GameData.itemData[itemId * 3 + 2];
								// When selling, the unit price is halved, matching the refund in
								// updateShopSell.
								if (dialogType == 5) {
									price >>= 1;
								}
								GameScreen.drawItemIcon(g, boxX + 5 + UiHelper.spacing, rowY + (UiHelper.fontHeight - 14 >> 1), itemId);
								drawDialogLine(g, GameData.stringTable[itemId << 1], boxX + 5 + UiHelper.spacing + 14 + 2, rowY, 20, false);
								rowY += UiHelper.spacing + UiHelper.fontHeight;
								drawDivider(g, boxX + 10, rowY - 1, width - 20);
								rowY += UiHelper.spacing;
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								drawDialogLine(g, GameData.shopMessages[2], boxX + 5 + UiHelper.spacing, rowY, 20, false);
								GameScreen.drawDigits(g, boxX + 5 + UiHelper.spacing + UiHelper.charWidth * GameData.shopMessages[2].length(), rowY + (UiHelper.fontHeight >> 1) - 3,
										String.valueOf(GameScreen.gold), 1, 0);
								rowY += UiHelper.spacing + UiHelper.fontHeight;
								drawDivider(g, boxX + 10, rowY - 1, width - 20);
								rowY += UiHelper.spacing;
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								drawDialogLine(g, dialogLines[0], boxX + 5 + UiHelper.spacing + 14 + 2, rowY, 20, false);
								int max = 1;
								if (dialogType == 4) {
									max = GameScreen.gold / GameData.itemData[dialogItem * 3 + 2];
									int slot = GameScreen.bag.findItem(dialogItem);
									int owned = 0;
									if (slot >= 0) {
										owned = GameScreen.bag.getCount(slot);
									}
									if (max > 99 - owned) {
										max = 99 - owned;
									}
								} else if (dialogType == 5) {
									int slot = GameScreen.bag.findItem(dialogItem);
									max = GameScreen.bag.getCount(slot);
								}
								GameScreen.drawDigits(g, boxX + width - 10, rowY + (UiHelper.fontHeight >> 1) - 3,
										new StringBuffer().append(dialogCursor).append("/").append(max).toString(), -1, 0);
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								// arrowX moves 7 pixels left per digit of max, so the arrows and
								// hand sit in front of the cursor/max text.
								int arrowX = boxX + width - 10 - 7 * String.valueOf(max).length() - 21;
								if (dialogPhase != 3) {
									if (dialogCursor < max) {
										UiHelper.drawArrow(g, arrowX + 4, rowY + (UiHelper.fontHeight >> 1) - 3 - 7, 0, 16777215, 0);
									}
									if (dialogCursor > 1) {
										UiHelper.drawArrow(g, arrowX + 4, rowY + (UiHelper.fontHeight >> 1) - 3 + 14, 4, 16777215, 0);
									}
								}
								if (dialogPhase != 3) {
									drawHand(g, arrowX - 22, rowY + (UiHelper.fontHeight >> 1) - 1, true);
								} else if ((dialogTimer & 1) == 1) {
									drawHand(g, arrowX - 22, rowY + (UiHelper.fontHeight >> 1) - 1, false);
								}
								rowY += UiHelper.spacing + UiHelper.fontHeight;
								drawDivider(g, boxX + 10, rowY - 1, width - 20);
								textY = rowY + UiHelper.spacing;
								g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
								drawDialogLine(g, GameData.shopMessages[3], boxX + 5 + UiHelper.spacing + 14 + 2, textY, 20, false);
								// Total line: amount times unit price, so 3 units at a sell price
								// of 17 show 51.
								GameScreen.drawDigits(g, boxX + width - 5 - 5, textY + (UiHelper.fontHeight >> 1) - 3, String.valueOf(dialogCursor * price), -1, 0);
							}
						}
					} else {
						textY += 5 + UiHelper.spacing;
						if (dialogLines != null) {
							for (int i = 0; i < dialogLines.length; i++) {
								drawDialogLine(g, dialogLines[i], boxX + (width >> 1), textY, 17, false);
								textY += UiHelper.spacing + UiHelper.fontHeight;
							}
						}
						if (dialogLines != null && dialogOptions != null) {
							drawDivider(g, boxX + 10, textY - 1, width - 20);
							textY += UiHelper.spacing;
						}
					}
					if (dialogOptions != null) {
						for (int i = 0; i < dialogOptions.length; i++) {
							drawDialogLine(g, dialogOptions[i], boxX + (width >> 1), textY, 17, false);
							textY += UiHelper.spacing + UiHelper.fontHeight;
						}
						// After confirmation, the chosen answer blinks on odd timer values while
						// the other stays visible.
						if (dialogPhase != 3 || dialogCursor != 0 || (dialogTimer & 1) == 1) {
							drawDialogLine(g, "Co\u0301", boxX + (width >> 1), textY, 17, false);
						}
						int noY = textY + (UiHelper.spacing + UiHelper.fontHeight);
						if (dialogPhase != 3 || dialogCursor != 1 || (dialogTimer & 1) == 1) {
							drawDialogLine(g, "Kh\u00f4ng", boxX + (width >> 1), noY, 17, false);
						}
						// The hand points at the second answer and moves one row up for cursor 0.
						// It is hidden once a choice is confirmed.
						int handY = noY + (UiHelper.fontHeight >> 1);
						if (dialogCursor == 0) {
							handY -= UiHelper.spacing + UiHelper.fontHeight;
						}
						if (dialogPhase != 3) {
							drawHand(g, boxX + (width >> 1) - UiHelper.charWidth - 16, handY, true);
						}
					}
				}
			}
			return;
		}
		// opening and closing animation: the box grows or shrinks horizontally
		int halfWidth = dialogWidth / 2;
		// With dialogWidth 120, halfWidth is 60, so opening frames draw widths 0, 60 and 120 and
		// closing frames draw 120, 60 and 0, centred on screen.
		int width = dialogTimer * halfWidth;
		if (dialogPhase == 4) {
			width = (2 - dialogTimer) * halfWidth;
		}
		drawPanel(g, GameData.screenWidth - width >> 1, GameData.screenHeight - 20 >> 1, width, 20, 0);
	}
	
	/**
	 * Two-tone horizontal rule: a dark line over a light one.
	 */
	private static void drawDivider(Graphics g, int x, int y, int w) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(144, 112, 72);
		g.drawLine(x, y, x + w, y);
		g.setColor(184, 152, 104);
		g.drawLine(x, y + 1, x + w, y + 1);
	}
	
	/**
	 * Dialog text goes through UiHelper.drawOutlinedString with fixed shadow and text colours, and
	 * dimmed swaps in lighter ones.
	 */
	private static void drawDialogLine(Graphics g, String text, int x, int y, int anchor, boolean dimmed) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int shadowColor = 12097640;
		int textColor = 5781512;
		if (dimmed) {
			shadowColor = 12626040;
			textColor = 10518600;
		}
		UiHelper.drawOutlinedString(g, text, x, y, anchor, shadowColor, textColor, 0);
	}

	/**
	 * Draws the 16 by 11 hand 4 pixels above y. animate slides it 0 to 3 pixels left following
	 * frameCounter & 3. The clip is left on the hand's box, and menuImages[1] must have loaded.
	 */
	private void drawHand(Graphics g, int x, int y, boolean animate) {
		y -= 4;
		if (animate) {
			x -= GameBase.frameCounter & 3;
		}
		g.setClip(x, y, 16, 11);
		g.drawImage(menuImages[1], x, y, 20);
	}

	/**
	 * Builds the scrolling description of one equipment row [id, gem, gem, gem]: an optional
	 * colour tag for quality 1 or 2, the hole count, a label for slot part 0 to 4 with its main
	 * stat, the other non-zero fields of the nine-value equipData record, then one line per
	 * inserted gem when the item has holes. '|' separates lines and [C:rrggbb]...[/C] colours text
	 * for GameScreen.showText.
	 */
	private static String describeEquipment(int[] equip) {
		StringBuffer buffer = new StringBuffer();
		int equipId = equip[0];
		short holes = GameData.equipData[equipId * 9 + 8];
		int part = GameData.getEquipSlot(equipId);
		short attack = GameData.equipData[equipId * 9 + 1];
		short defense = GameData.equipData[equipId * 9 + 2];
		short evasion = GameData.equipData[equipId * 9 + 3];
		short critChance = GameData.equipData[equipId * 9 + 4];
		short critMultiplier = GameData.equipData[equipId * 9 + 5];
		short hp = GameData.equipData[equipId * 9 + 6];
		short mp = GameData.equipData[equipId * 9 + 7];
		int quality = 0;
		if (equipId % 3 == 1) {
			quality = 1;
		} else if (equipId % 3 == 2) {
			quality = 2;
		}
		if (quality != 0) {
			if (quality == 1) {
				buffer.append("[C:0054A6]");
			} else {
				buffer.append("[C:FF00FF]");
			}
		}
		if (holes > 0) {
			buffer.append(new StringBuffer().append("(").append(holes).append("Hole)").toString());
		}
		if (part == 0) {
			buffer.append(new StringBuffer().append("V\u0169 kh\u00ed | T\u00e2\u0301n c\u00f4ng:").append(attack).toString());
		} else if (part == 1) {
			buffer.append(new StringBuffer().append("Tr\u1ee5 | tr\u00e1nh:").append(evasion).toString());
		} else if (part == 2) {
			buffer.append(new StringBuffer().append("Armor | Qu\u1ed1c ph\u00f2ng:").append(defense).toString());
		} else if (part == 3) {
			buffer.append("Tay");
		} else if (part == 4) {
			buffer.append("Ph\u1ee5 ki\u1ec7n");
		}
		buffer.append("| C\u00e1c thu\u1ed9c t\u00ednh:");
		boolean hasBonus = false;
		// A stat already shown as the slot's main value is not repeated: part 0 skips attack, part
		// 2 skips defence and part 1 skips field 3.
		if (attack != 0 && part != 0) {
			buffer.append(new StringBuffer().append("| T\u00e2\u0301n c\u00f4ng: +").append(attack).toString());
			hasBonus = true;
		}
		if (defense != 0 && part != 2) {
			buffer.append(new StringBuffer().append("| Qu\u1ed1c ph\u00f2ng: +").append(defense).toString());
			hasBonus = true;
		}
		if (evasion != 0 && part != 1) {
			buffer.append(new StringBuffer().append("| Tr\u00e1nh: +").append(evasion).toString());
			hasBonus = true;
		}
		if (critChance != 0) {
			buffer.append(new StringBuffer().append("| Crit c\u01a1 h\u1ed9i: +").append(critChance).append("%").toString());
			hasBonus = true;
		}
		if (critMultiplier != 0) {
			buffer.append(new StringBuffer().append("| Crit nh\u00e2n: +").append(critMultiplier).append("%").toString());
			hasBonus = true;
		}
		if (hp != 0) {
			buffer.append(new StringBuffer().append("| Ma\u0301u: +").append(hp).toString());
			hasBonus = true;
		}
		if (mp != 0) {
			buffer.append(new StringBuffer().append("| Magic kh\u1ed1i l\u01b0\u1ee3ng: +").append(mp).toString());
			hasBonus = true;
		}
		// When no bonus line was added, a fixed word is appended instead; gems get the same
		// treatment below.
		if (!hasBonus) {
			buffer.append("Kh\u00f4ng");
		}
		if (holes > 0) {
			buffer.append("| Crystal th\u00eam c\u00e1c thu\u1ed9c t\u00ednh:");
			boolean hasGem = false;
			// Gem types 2 to 12 each get their own label. The value is itemData[3 * gem + 1], and
			// types 7, 8, 10, 11 and 12 are shown as percentages. Positions 1 to 3 are scanned
			// whatever the hole count.
			for (int k = 1; k < 4; k++) {
				if (equip[k] != -1) {
					int type;
					if ((type = GameData.getItemType(equip[k])) == 2) {
						buffer.append("| Ma\u0301u: +");
					} else if (type == 3) {
						buffer.append("| Magic kh\u1ed1i l\u01b0\u1ee3ng: +");
					} else if (type == 4) {
						buffer.append("| T\u00e2\u0301n c\u00f4ng: +");
					} else if (type == 5) {
						buffer.append("| Qu\u1ed1c ph\u00f2ng: +");
					} else if (type == 6) {
						buffer.append("| Tr\u00e1nh: +");
					} else if (type == 7) {
						buffer.append("| Crit: +");
					} else if (type == 8) {
						buffer.append("| Crit \u0111i\u1ec7n: +");
					} else if (type == 9) {
						buffer.append("| To\u00e0n thu\u1ed9c t\u00ednh: +");
					} else if (type == 10) {
						buffer.append("| Th\u1ea3 t\u1ef7 l\u1ec7: +");
					} else if (type == 11) {
						buffer.append("| Kinh nghi\u1ec7m: +");
					} else if (type == 12) {
						buffer.append("| Vampire: +");
					}
					buffer.append(GameData.itemData[equip[k] * 3 + 1]);
					if (type == 7 || type == 8 || type == 10 || type == 11 || type == 12) {
						buffer.append("%");
					}
					hasGem = true;
				}
			}
			if (!hasGem) {
				buffer.append("Kh\u00f4ng");
			}
		}
		if (quality != 0) {
			buffer.append("[/C]");
		}
		return buffer.toString();
	}

	/**
	 * Screen 8 opens the town list on its first frame. It then routes answer 0 to buying (9), 1 to
	 * selling (10), 2 to the market (12), 3 to ticket exchange (17) and 4 to the lottery (20), and
	 * cancel finishes the menu. Those screens come back with changeState(8), which reopens the
	 * list from subState 0.
	 */
	private void updateTownMenu() {
		if (subState == 0) {
			showDialog(GameData.townMenu, 120);
			setSubState(1);
			return;
		}
		if (subState == 1) {
			updateDialog();
			if (dialogPhase == 0) {
				if (dialogResult != -1) {
					if (dialogResult == 0) {
						changeState(9);
						return;
					}
					if (dialogResult == 1) {
						changeState(10);
						return;
					}
					if (dialogResult == 2) {
						changeState(12);
						return;
					}
					if (dialogResult == 3) {
						changeState(17);
						return;
					}
					if (dialogResult == 4) {
						changeState(20);
						return;
					}
				} else {
					markFinished();
				}
			}
		}
	}

	/**
	 * Screen 11: a two-entry list leading to the equipment catalogue (18) or the market (12).
	 * Cancel finishes the menu.
	 */
	private void updateEquip() {
		if (subState == 0) {
			showDialog(GameData.equipShopMenu, 120);
			setSubState(1);
			return;
		}
		if (subState == 1) {
			updateDialog();
			if (dialogPhase == 0) {
				if (dialogResult != -1) {
					if (dialogResult == 0) {
						changeState(18);
						return;
					}
					if (dialogResult == 1) {
						changeState(12);
						return;
					}
				} else {
					markFinished();
				}
			}
		}
	}

	/**
	 * Screens 8 and 11 consist only of their list dialog.
	 */
	private void renderTownMenu(Graphics g) {
		renderDialog(g);
	}

	private void renderEquipMenu(Graphics g) {
		renderDialog(g);
	}

	/**
	 * Shows the description of the first shop item when the shop list is not empty. The cursors
	 * are already 0 from changeState.
	 */
	private void enterShopBuy() {
		detailLines = null;
		int index;
		if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
			showItemDetail(GameData.shopItems[index]);
		}
	}

	private void leaveShopBuy() {
		detailLines = null;
	}

	/**
	 * Screen 9 buys from GameData.shopItems in the same two-row, five-column window as the bag.
	 * Cells past the end of the list are blank and ignore confirm. subState 1 is the quantity
	 * picker and 2 an information message.
	 */
	private void updateShopBuy() {
		if (subState == 0) {
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 10) {
					cursorX++;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					cursorX -= 4;
					scrollRow++;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
					showItemDetail(GameData.shopItems[index]);
				}
				return;
			}
			if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					cursorX += 4;
					scrollRow--;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
					showItemDetail(GameData.shopItems[index]);
				}
				return;
			}
			if (GameBase.isHeld(2)) {
				if (cursorX + 5 < 10) {
					cursorX += 5;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					scrollRow++;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
					showItemDetail(GameData.shopItems[index]);
				}
				return;
			}
			// Up on the top row of the first page stays put here, unlike in the items tab.
			if (GameBase.isHeld(1)) {
				if (cursorX - 5 >= 0) {
					cursorX -= 5;
				} else {
					if (scrollRow <= 0) {
						return;
					}
					scrollRow--;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
					showItemDetail(GameData.shopItems[index]);
				}
				return;
			}
			// Confirm checks that at least one unit is affordable and that the stack is below 99
			// before offering the picker.
			if (GameBase.isConfirmPressed()) {
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
					byte itemId = GameData.shopItems[index];
					short price = GameData.itemData[itemId * 3 + 2];
					int slot = GameScreen.bag.findItem(itemId);
					int owned = 0;
					if (slot >= 0) {
						owned = GameScreen.bag.getCount(slot);
					}
					int next;
					if (GameScreen.gold < price) {
						showMessage(GameData.shopMessages[0]);
						next = 2;
					} else if (owned >= 99) {
						showMessage(GameData.shopMessages[1]);
						next = 2;
					} else {
						showQuantityDialog(itemId, 0);
						next = 1;
					}
					setSubState(next);
				}
				return;
			}
			if (GameBase.isCancelPressed()) {
				changeState(8);
				return;
			}
		} else {
			int nextSub;
			if (subState == 1) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					int index = scrollRow * 5 + cursorX;
					byte itemId = GameData.shopItems[index];
					short price = GameData.itemData[itemId * 3 + 2];
					int next;
					// dialogResult is the amount. canAdd(itemId, 0) is checked once for the whole
					// purchase. Gold drops by price * amount, clamped at 0, and the item is added
					// once per unit, so buying 4 at 30 with 250 gold leaves 130.
					if (GameScreen.bag.canAdd(itemId, 0)) {
						GameScreen.gold -= price * dialogResult;
						if (GameScreen.gold < 0) {
							GameScreen.gold = 0;
						}
						for (int k = 0; k < dialogResult; k++) {
							GameScreen.bag.add(itemId);
						}
						next = 0;
					} else {
						showMessage(GameData.shopMessages[9]);
						next = 2;
					}
					setSubState(next);
					return;
				}
				nextSub = 0;
			} else {
				if (subState != 2) {
					return;
				}
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				nextSub = 0;
			}
			setSubState(nextSub);
		}
	}

	/**
	 * Same layout as the bag view, but shop items are drawn as icons offset 11 - 8 into each cell,
	 * every cell is enabled, and the description comes from detailLines.
	 */
	private void renderShopBuy(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int gridX = panelX + 0;
		int gridY = panelY + 0;
		drawPanel(g, gridX, gridY, 128, 56, 4);
		gridY += 5;
		gridX += 5;
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 5; col++) {
				boolean selected = false;
				if (cursorX == row * 5 + col) {
					selected = true;
				}
				drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, selected, true);
				int index;
				if ((index = (scrollRow + row) * 5 + col) < GameData.shopItems.length) {
					GameScreen.drawItemIcon(g, gridX + col * 23 + 11 - 8, gridY + row * 23 + 11 - 8, GameData.shopItems[index]);
				}
			}
		}
		GameScreen.drawScrollBar(g, panelX + 128 - 8, gridY, 7, 46, 2, 6, scrollRow);
		int infoY = panelY + 128 - 49 - 0;
		int infoX = panelX + 0;
		drawPanel(g, infoX, infoY + 15 + 4, 128, 30, 2);
		drawPanel(g, infoX, infoY, 128, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int selectedIndex;
		if ((selectedIndex = scrollRow * 5 + cursorX) < GameData.shopItems.length) {
			byte itemId = GameData.shopItems[selectedIndex];
			g.setColor(16777215);
			g.drawString(GameData.stringTable[itemId << 1], infoX + 5, infoY + textOffset, 20);
			infoY += 19;
			for (int i = 0; i < detailLines.length; i++) {
				g.setColor(0);
				g.drawString(detailLines[i], infoX + 5, infoY + textOffset, 20);
				infoY += 15;
			}
		}
		int goldY = panelY + 0 + 60 + 0 + 2;
		int goldX = panelX + 128 - 0 - 90;
		drawPanel(g, goldX, goldY, 90, 12, 3);
		goldY += 2;
		GameScreen.drawLetters(g, goldX + 2, goldY, "GOLD");
		GameScreen.drawDigits(g, goldX + 90 - 2, goldY + 1, String.valueOf(GameScreen.gold), -1, 0);
		if (subState == 1 || subState == 2) {
			renderDialog(g);
		}
	}

	/**
	 * The sell screen starts on bag slot 0, like the items tab.
	 */
	private void enterShopSell() {
		detailLines = null;
		showItemDetail(GameScreen.bag.getItemId(0));
	}

	private void leaveShopSell() {
		detailLines = null;
	}

	/**
	 * Screen 10 sells from the bag in the same grid. Confirm on a filled cell opens a picker
	 * limited to that slot's count, and cancel returns to the town list.
	 */
	private void updateShopSell() {
		if (subState == 0) {
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 10) {
					cursorX++;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					cursorX -= 4;
					scrollRow++;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			}
			if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					cursorX += 4;
					scrollRow--;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			}
			if (GameBase.isHeld(2)) {
				if (cursorX + 5 < 10) {
					cursorX += 5;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					scrollRow++;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			}
			if (GameBase.isHeld(1)) {
				if (cursorX - 5 >= 0) {
					cursorX -= 5;
				} else if (scrollRow > 0) {
					scrollRow--;
				}
				showItemDetail(GameScreen.bag.getItemId(scrollRow * 5 + cursorX));
				return;
			}
			if (GameBase.isConfirmPressed()) {
				int itemId;
				if ((itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX)) != -1) {
					showQuantityDialog(itemId, 1);
					setSubState(1);
				}
				return;
			}
			if (GameBase.isCancelPressed()) {
				changeState(8);
				return;
			}
		} else if (subState == 1) {
			updateDialog();
			if (dialogPhase == 0) {
				if (dialogResult != -1) {
					int slot = scrollRow * 5 + cursorX;
					int itemId = GameScreen.bag.getItemId(slot);
					short price = GameData.itemData[itemId * 3 + 2];
					// items sell for half the price
					short refund = (short) (price >> 1);
					// Each unit refunds half the unit price, rounded down: price 35 gives 17, so
					// selling 3 adds 51 gold. The slot then loses one unit per loop pass, and
					// itemId was read before any removal.
					GameScreen.gold += refund * dialogResult;
					for (int k = 0; k < dialogResult; k++) {
						GameScreen.bag.removeOne(slot);
					}
				}
				setSubState(0);
			}
		}
	}

	/**
	 * Same layout as renderShopBuy, drawing the bag slots instead of shop icons.
	 */
	private void renderShopSell(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int gridX = panelX + 0;
		int gridY = panelY + 0;
		drawPanel(g, gridX, gridY, 128, 56, 4);
		gridY += 5;
		gridX += 5;
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 5; col++) {
				boolean selected = false;
				if (cursorX == row * 5 + col) {
					selected = true;
				}
				drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, selected, true);
				GameScreen.drawItemSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, (scrollRow + row) * 5 + col);
			}
		}
		GameScreen.drawScrollBar(g, panelX + 128 - 8, gridY, 7, 46, 2, 6, scrollRow);
		int infoY = panelY + 128 - 49 - 0;
		int infoX = panelX + 0;
		drawPanel(g, infoX, infoY + 15 + 4, 128, 30, 2);
		drawPanel(g, infoX, infoY, 128, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int itemId;
		if ((itemId = GameScreen.bag.getItemId(scrollRow * 5 + cursorX)) != -1) {
			g.setColor(16777215);
			g.drawString(GameData.stringTable[itemId << 1], infoX + 5, infoY + textOffset, 20);
			infoY += 19;
			for (int i = 0; i < detailLines.length; i++) {
				g.setColor(0);
				g.drawString(detailLines[i], infoX + 5, infoY + textOffset, 20);
				infoY += 15;
			}
		}
		int goldY = panelY + 0 + 60 + 0 + 2;
		int goldX = panelX + 128 - 0 - 90;
		drawPanel(g, goldX, goldY, 90, 12, 3);
		goldY += 2;
		GameScreen.drawLetters(g, goldX + 2, goldY, "GOLD");
		GameScreen.drawDigits(g, goldX + 90 - 2, goldY + 1, String.valueOf(GameScreen.gold), -1, 0);
		if (subState == 1 || subState == 2) {
			renderDialog(g);
		}
	}

	private void enterMarket() {
		setSubState(1);
	}

	/**
	 * Screen 12 sells equipment from GameScreen.items for half its GameData.equipPrices value.
	 * subState 1 browses the bag, 4 is the item menu (0 sell, 1 describe), 6 the scrolling
	 * description and 8 the sale confirmation. The other subState values return without doing
	 * anything.
	 */
	private void updateMarket() {
		if (subState == 0) {
			return;
		}
		if (subState == 1) {
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 10) {
					cursorX++;
					return;
				}
				if (cursorX / 5 + scrollRow + 1 < 6) {
					cursorX -= 4;
					scrollRow++;
					return;
				}
			} else if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
					return;
				}
				if (scrollRow > 0) {
					cursorX += 4;
					scrollRow--;
					return;
				}
			} else if (GameBase.isHeld(2)) {
				if (cursorX + 5 < 10) {
					cursorX += 5;
					return;
				}
				if (cursorX / 5 + scrollRow + 1 < 6) {
					scrollRow++;
					return;
				}
			} else if (GameBase.isHeld(1)) {
				if (cursorX - 5 >= 0) {
					cursorX -= 5;
					return;
				}
				if (scrollRow > 0) {
					scrollRow--;
					return;
				}
			} else {
				if (GameBase.isConfirmPressed()) {
					int slot = scrollRow * 5 + cursorX;
					if (GameScreen.items[slot][0] != -1) {
						showDialog(GameData.marketMenu, 64);
						setSubState(4);
					}
					return;
				}
				if (GameBase.isCancelPressed()) {
					changeState(8);
					return;
				}
			}
		} else {
			if (subState == 2) {
				return;
			}
			if (subState == 3) {
				return;
			}
			int nextSub;
			if (subState == 4) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != -1) {
					int slot = scrollRow * 5 + cursorX;
					int equipId = GameScreen.items[slot][0];
					if (getDialogResult() == 0) {
						setSubState(8);
						// The question shows half the equipment price, the same amount that answer
						// 0 adds.
						showDialog(GameData.equipNames[equipId], new StringBuffer().append(GameData.shopMessages[4]).append(GameData.equipPrices[equipId] / 2).append(GameData.shopMessages[5]).toString());
						return;
					}
					if (getDialogResult() == 1) {
						setSubState(6);
						GameScreen.showText(describeEquipment(GameScreen.items[slot]), 122);
					}
					return;
				}
				nextSub = 1;
			} else {
				if (subState == 5) {
					return;
				}
				if (subState == 6) {
					GameScreen.scrollText();
					if (!GameBase.isConfirmPressed() && !GameBase.isCancelPressed()) {
						return;
					}
					nextSub = 1;
				} else {
					if (subState == 7) {
						return;
					}
					if (subState != 8) {
						return;
					}
					updateDialog();
					if (getDialogPhase() != 0) {
						return;
					}
					if (getDialogResult() != -1) {
						if (getDialogResult() == 0) {
							int slot = scrollRow * 5 + cursorX;
							int equipId = GameScreen.items[slot][0];
							// Sold: half the price is added, and all four entries of the bag row
							// are cleared, including any gems.
							GameScreen.gold += GameData.equipPrices[equipId] / 2;
							GameScreen.items[slot][0] = -1;
							GameScreen.items[slot][1] = -1;
							GameScreen.items[slot][2] = -1;
							GameScreen.items[slot][3] = -1;
						}
						nextSub = 1;
					} else {
						nextSub = 1;
					}
				}
			}
			setSubState(nextSub);
		}
	}

	/**
	 * Mirrors renderEquipPanel on a fixed 128-pixel panel: the worn slots, the stat preview for
	 * the selected bag item in subState 1 and the bag grid, or the name and description in
	 * subState 6.
	 */
	private void renderMarket(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (subState != 3 && subState != 6) {
			int left = panelX + 0;
			int top = panelY + 0;
			drawPanel(g, left, top, 128, 75, 3);
			
			boolean selected = false;
			if (!onTabBar && subState == 0 && cursorX == 1) {
				selected = true;
			}
			drawCell(g, left + 13, top + 2, 22, 22, selected, true);
			if (GameScreen.equipped[1][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 13 + 11, top + 2 + 11, GameScreen.equipped[1]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 0) {
				selected = true;
			}
			drawCell(g, left + 2, top + 26, 22, 22, selected, true);
			if (GameScreen.equipped[0][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 2 + 11, top + 26 + 11, GameScreen.equipped[0]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 2) {
				selected = true;
			}
			drawCell(g, left + 25, top + 26, 22, 22, selected, true);
			if (GameScreen.equipped[2][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 25 + 11, top + 26 + 11, GameScreen.equipped[2]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 3) {
				selected = true;
			}
			drawCell(g, left + 2, top + 50, 22, 22, selected, true);
			if (GameScreen.equipped[3][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 2 + 11, top + 50 + 11, GameScreen.equipped[3]);
			}
			
			selected = false;
			if (!onTabBar && subState == 0 && cursorX == 4) {
				selected = true;
			}
			drawCell(g, left + 25, top + 50, 22, 22, selected, true);
			if (GameScreen.equipped[4][0] != -1) {
				GameScreen.drawEquipSlot(g, left + 25 + 11, top + 50 + 11, GameScreen.equipped[4]);
			}
			
			left += 52;
			int rowY = top + textOffset;
			int attack = GameScreen.totalAttack;
			int defense = GameScreen.totalDefense;
			int speed = GameScreen.totalSpeed;
			int critRate = GameScreen.critRate;
			int critDamage = GameScreen.critDamage;
			if (subState == 1) {
				int slot = scrollRow * 5 + cursorX;
				int equipId;
				if ((equipId = GameScreen.items[slot][0]) != -1) {
					int part = GameData.getEquipSlot(equipId);
					int currentId;
					if ((currentId = GameScreen.equipped[part][0]) != -1) {
						attack -= GameData.equipData[currentId * 9 + 1];
						defense -= GameData.equipData[currentId * 9 + 2];
						speed -= GameData.equipData[currentId * 9 + 3];
						critRate -= GameData.equipData[currentId * 9 + 4] * 10;
						critDamage -= GameData.equipData[currentId * 9 + 5];
						for (int k = 1; k < 4; k++) {
							int gem;
							if ((gem = GameScreen.equipped[part][k]) != -1) {
								int type;
								if ((type = GameData.getItemType(gem)) == 4) {
									attack -= GameData.itemData[gem * 3 + 1];
								} else if (type == 5) {
									defense -= GameData.itemData[gem * 3 + 1];
								} else if (type == 6) {
									speed -= GameData.itemData[gem * 3 + 1];
								} else if (type == 7) {
									critRate -= GameData.itemData[gem * 3 + 1] * 10;
								} else if (type == 8) {
									critDamage -= GameData.itemData[gem * 3 + 1];
								}
							}
						}
					}
					attack += GameData.equipData[equipId * 9 + 1];
					defense += GameData.equipData[equipId * 9 + 2];
					speed += GameData.equipData[equipId * 9 + 3];
					critRate += GameData.equipData[equipId * 9 + 4] * 10;
					critDamage += GameData.equipData[equipId * 9 + 5];
					for (int k = 1; k < 4; k++) {
						int gem;
						if ((gem = GameScreen.items[slot][k]) != -1) {
							int type;
							if ((type = GameData.getItemType(gem)) == 4) {
								attack += GameData.itemData[gem * 3 + 1];
							} else if (type == 5) {
								defense += GameData.itemData[gem * 3 + 1];
							} else if (type == 6) {
								speed += GameData.itemData[gem * 3 + 1];
							} else if (type == 7) {
								critRate += GameData.itemData[gem * 3 + 1] * 10;
							} else if (type == 8) {
								critDamage += GameData.itemData[gem * 3 + 1];
							}
						}
					}
				}
			}
			for (int i = 0; i < 5; i++) {
				g.setColor(0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.drawString(GameData.combatLabels[i], left, rowY + (15 - UiHelper.fontHeight >> 1), 0);
				String valStr = "";
				int mark = 0;
				if (i == 0) {
					if (attack > GameScreen.totalAttack) {
						mark = 1;
					} else if (attack < GameScreen.totalAttack) {
						mark = 2;
					}
					valStr = String.valueOf(attack);
				} else if (i == 1) {
					if (defense > GameScreen.totalDefense) {
						mark = 1;
					} else if (defense < GameScreen.totalDefense) {
						mark = 2;
					}
					valStr = String.valueOf(defense);
				} else if (i == 2) {
					if (speed > GameScreen.totalSpeed) {
						mark = 1;
					} else if (speed < GameScreen.totalSpeed) {
						mark = 2;
					}
					valStr = String.valueOf(speed);
				} else if (i == 3) {
					if (critRate > GameScreen.critRate) {
						mark = 1;
					} else if (critRate < GameScreen.critRate) {
						mark = 2;
					}
					valStr = String.valueOf(critRate / 10) + "%";
				} else if (i == 4) {
					if (critDamage > GameScreen.critDamage) {
						mark = 1;
					} else if (critDamage < GameScreen.critDamage) {
						mark = 2;
					}
					valStr = String.valueOf(critDamage) + "%";
				}
				GameScreen.drawDigits(g, left + 70, rowY + 4, valStr, -1, mark);
				rowY += 15;
			}
			int gridX = panelX + 0;
			int gridY = panelY + 128 - 47 - 0;
			drawPanel(g, gridX, gridY, 128, 47, 4);
			gridY++;
			gridX += 5;
			for (int row = 0; row < 2; row++) {
				for (int col = 0; col < 5; col++) {
					boolean cellSelected = false;
					if (subState == 1 && cursorX == row * 5 + col) {
						cellSelected = true;
					}
					drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, cellSelected, true);
					int[] equip;
					if ((equip = GameScreen.items[(scrollRow + row) * 5 + col])[0] != -1) {
						GameScreen.drawEquipSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, equip);
					}
				}
			}
			GameScreen.drawScrollBar(g, panelX + 128 - 8, gridY, 7, 46, 2, 6, scrollRow);
			if (subState == 2 || subState == 4 || subState == 5 || subState == 7 || subState == 8) {
				renderDialog(g);
			}
			return;
		}
		int left = panelX + 0;
		int top = panelY + 0;
		drawPanel(g, left, top, 128, 15, 4);
		int[][] list;
		int index;
		if (subState == 3) {
			list = GameScreen.equipped;
			index = cursorX;
		} else {
			list = GameScreen.items;
			index = scrollRow * 5 + cursorX;
		}
		int equipId = list[index][0];
		String name = GameData.equipNames[equipId];
		int quality;
		if ((quality = equipId % 3) == 0) {
			g.setColor(16777215);
		} else if (quality == 1) {
			g.setColor(21670);
		} else if (quality == 2) {
			g.setColor(16711935);
		}
		g.drawString(name, left + 64, top + textOffset, 17);
		top += 19;
		drawPanel(g, left, top, 128, 109, 2);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameScreen.drawScrollText(g, left, top, 128, 109);
	}

	/**
	 * Shows the first exchangeable item's description when GameData.ticketItems is not empty.
	 */
	private void enterTicket() {
		detailLines = null;
		int index;
		if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
			showItemDetail(GameData.ticketItems[index]);
		}
	}

	private void leaveTicket() {
		detailLines = null;
	}

	/**
	 * Screen 17 exchanges bag item 52 for GameData.ticketItems, and the cost in item 52 units is
	 * the target item's itemData price field. Navigation matches the shop. Confirm refuses a stack
	 * of 99 and otherwise asks a question that shows the cost; subState 1 reads the answer.
	 */
	private void updateTicket() {
		if (subState == 0) {
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 10) {
					cursorX++;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					cursorX -= 4;
					scrollRow++;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
					showItemDetail(GameData.ticketItems[index]);
				}
				return;
			}
			if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					cursorX += 4;
					scrollRow--;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
					showItemDetail(GameData.ticketItems[index]);
				}
				return;
			}
			if (GameBase.isHeld(2)) {
				if (cursorX + 5 < 10) {
					cursorX += 5;
				} else if (cursorX / 5 + scrollRow + 1 < 6) {
					scrollRow++;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
					showItemDetail(GameData.ticketItems[index]);
				}
				return;
			}
			if (GameBase.isHeld(1)) {
				if (cursorX - 5 >= 0) {
					cursorX -= 5;
				} else {
					if (scrollRow <= 0) {
						return;
					}
					scrollRow--;
				}
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
					showItemDetail(GameData.ticketItems[index]);
				}
				return;
			}
			if (GameBase.isConfirmPressed()) {
				System.out.println("Nh\u1eefng \u0111i\u1ec1u c\u1ea7n thay \u0111\u1ed5i");
				int index;
				if ((index = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
					byte itemId = GameData.ticketItems[index];
					short cost = GameData.itemData[itemId * 3 + 2];
					int slot = GameScreen.bag.findItem(itemId);
					int owned = 0;
					if (slot >= 0) {
						owned = GameScreen.bag.getCount(slot);
					}
					// item 52 is the exchange ticket
					int ticketSlot;
					if ((ticketSlot = GameScreen.bag.findItem(52)) != -1) {
						GameScreen.bag.getCount(ticketSlot);
					}
					int next;
					if (owned >= 99) {
						showMessage(GameData.shopMessages[1]);
						next = 2;
					} else {
						showDialog(GameData.stringTable[itemId << 1], new StringBuffer().append(GameData.shopMessages[7]).append(cost).append(GameData.shopMessages[8]).toString());
						next = 1;
					}
					setSubState(next);
				}
				return;
			}
			if (GameBase.isCancelPressed()) {
				changeState(8);
				return;
			}
		} else {
			int nextSub;
			if (subState == 1) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				if (getDialogResult() != 0) {
					nextSub = 0;
				} else {
					int index = scrollRow * 5 + cursorX;
					byte itemId = GameData.ticketItems[index];
					short cost = GameData.itemData[itemId * 3 + 2];
					int ticketSlot = GameScreen.bag.findItem(52);
					int tickets = 0;
					if (ticketSlot != -1) {
						tickets = GameScreen.bag.getCount(ticketSlot);
					}
					// On answer 0, having fewer units of item 52 than the cost shows a message.
					// Otherwise cost units are removed from their slot one at a time and one unit
					// of the chosen item is added.
					if (tickets < cost) {
						showMessage(GameData.shopMessages[6]);
						setSubState(2);
						return;
					}
					if (tickets > cost && !GameScreen.bag.canAdd(itemId, 0)) {
						showMessage(GameData.shopMessages[9]);
						setSubState(2);
						return;
					}
					for (int k = 0; k < cost; k++) {
						GameScreen.bag.removeOne(ticketSlot);
					}
					GameScreen.bag.add(itemId);
					nextSub = 0;
				}
			} else {
				if (subState != 2) {
					return;
				}
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
				nextSub = 0;
			}
			setSubState(nextSub);
		}
	}

	/**
	 * Same layout as the shop, with a counter of item 52 in place of gold, read through
	 * bag.indexOf(52, 0).
	 */
	private void renderTicket(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int gridX = panelX + 0;
		int gridY = panelY + 0;
		drawPanel(g, gridX, gridY, 128, 56, 4);
		gridY += 5;
		gridX += 5;
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 5; col++) {
				boolean selected = false;
				if (cursorX == row * 5 + col) {
					selected = true;
				}
				drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, selected, true);
				int index;
				if ((index = (scrollRow + row) * 5 + col) < GameData.ticketItems.length) {
					GameScreen.drawItemIcon(g, gridX + col * 23 + 11 - 8, gridY + row * 23 + 11 - 8, GameData.ticketItems[index]);
				}
			}
		}
		GameScreen.drawScrollBar(g, panelX + 128 - 8, gridY, 7, 46, 2, 6, scrollRow);
		int infoY = panelY + 128 - 49 - 0;
		int infoX = panelX + 0;
		drawPanel(g, infoX, infoY + 15 + 4, 128, 30, 2);
		drawPanel(g, infoX, infoY, 128, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int selectedIndex;
		if ((selectedIndex = scrollRow * 5 + cursorX) < GameData.ticketItems.length) {
			byte itemId = GameData.ticketItems[selectedIndex];
			g.setColor(16777215);
			g.drawString(GameData.stringTable[itemId << 1], infoX + 5, infoY + textOffset, 20);
			infoY += 19;
			for (int i = 0; i < detailLines.length; i++) {
				g.setColor(0);
				g.drawString(detailLines[i], infoX + 5, infoY + textOffset, 20);
				infoY += 15;
			}
		}
		int countY = panelY + 0 + 60 + 0 + 2;
		int countX = panelX + 128 - 0 - 90;
		drawPanel(g, countX, countY, 90, 12, 3);
		countY += 2;
		GameScreen.drawLetters(g, countX + 2, countY, "TICKET");
		int ticketSlot = GameScreen.bag.indexOf(52, 0);
		int tickets = 0;
		if (ticketSlot != -1) {
			tickets = GameScreen.bag.getCount(ticketSlot);
		}
		GameScreen.drawDigits(g, countX + 90 - 2, countY + 1, String.valueOf(tickets), -1, 0);
		if (subState == 1 || subState == 2) {
			renderDialog(g);
		}
	}

	/**
	 * Screen 15: a list where answer 0 restores HP and MP and closes the menu, answer 1 saves
	 * after the same five-frame wait as the system tab, and cancel closes. After the save message
	 * closes, subState 0 reopens the list.
	 */
	private void updateOptionMenu() {
		int nextSub;
		if (subState == 0) {
			showDialog(GameData.optionMenu, 120);
			nextSub = 1;
		} else if (subState == 1) {
			updateDialog();
			if (dialogPhase != 0) {
				return;
			}
			if (dialogResult == -1) {
				markFinished();
				return;
			}
			if (dialogResult == 0) {
				GameScreen.restoreHpMp();
				markFinished();
				return;
			}
			if (dialogResult != 1) {
				return;
			}
			scrollRow = 0;
			showMessage(GameData.mapDialogMessages[2]);
			nextSub = 3;
		} else {
			if (subState == 3) {
				updateDialog();
				if (++scrollRow <= 4 && !GameBase.isConfirmPressed()) {
					return;
				}
				GameScreen.saveGame();
				setSubState(4);
				showMessage(GameData.mapDialogMessages[3]);
				return;
			}
			if (subState != 4) {
				return;
			}
			updateDialog();
			if (getDialogPhase() != 0) {
				return;
			}
			nextSub = 0;
		}
		setSubState(nextSub);
	}

	private void renderOptionMenu(Graphics g) {
		renderDialog(g);
	}

	/**
	 * Screen 21: a two-entry destination list. Each answer calls TileMapScene.changeMap with fixed
	 * arguments, and the menu finishes whether or not a destination was picked.
	 */
	private void updateTeleport() {
		if (subState == 0) {
			showDialog(GameData.teleportMenu, 120);
			setSubState(1);
			return;
		}
		if (subState == 1) {
			updateDialog();
			if (dialogPhase == 0) {
				if (dialogResult != -1) {
					if (dialogResult == 0) {
						TileMapScene.changeMap(1, 3, 8, 36, 0, 0, false, -1);
					} else if (dialogResult == 1) {
						TileMapScene.changeMap(11, 0, 15, 3, 4, 0, false, -1);
					}
				}
				markFinished();
			}
		}
	}

	/**
	 * Screen 16 works like updateTeleport with a third destination, and both are drawn by
	 * renderWarp.
	 */
	private void updateWarp() {
		if (subState == 0) {
			showDialog(GameData.warpMenu, 120);
			setSubState(1);
			return;
		}
		if (subState == 1) {
			updateDialog();
			if (dialogPhase == 0) {
				if (dialogResult != -1) {
					if (dialogResult == 0) {
						TileMapScene.changeMap(1, 3, 8, 36, 0, 0, false, -1);
					} else if (dialogResult == 1) {
						TileMapScene.changeMap(11, 0, 15, 3, 4, 0, false, -1);
					} else if (dialogResult == 2) {
						TileMapScene.changeMap(24, 1, 3, 16, 2, 0, false, -1);
					}
				}
				markFinished();
			}
		}
	}

	private void renderWarp(Graphics g) {
		renderDialog(g);
	}

	/**
	 * Screen 13 closes on any key.
	 */
	private void updateNotice() {
		if (GameBase.isAnyKeyPressed()) {
			markFinished();
		}
	}

	/**
	 * Fills the screen, draws a rounded box inset 4 pixels, a centred prompt and the soft key
	 * labels.
	 */
	private void renderNotice(Graphics g) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(168, 136, 64);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		UiHelper.drawRoundedBox(g, 4, 4, GameData.screenWidth - 8, GameData.screenHeight - 8);
		drawDialogLine(g, "B\u1ea5m ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", GameData.screenWidth >> 1, GameData.screenHeight - UiHelper.fontHeight >> 1,
				17, false);
		GameScreen.drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
	}

	/**
	 * Screen 14 lists GameData.titleMenu. Entry 0 opens the equipment catalogue (18) and entry 1
	 * the skill catalogue (19). Later entries call SmsPurchase.start(cursorX - 2), so entry 2
	 * passes 0. Cancel goes back to the system tab (6).
	 */
	private void updateTitle() {
		byte last = (byte) (GameData.titleMenu.length - 1);
		if (subState == 0) {
			if (GameBase.isHeld(2)) {
				cursorX++;
				if (cursorX > last) {
					cursorX = last;
				}
			} else if (GameBase.isHeld(1)) {
				cursorX--;
				if (cursorX < 0) {
					cursorX = 0;
				}
			}
			int target;
			if (GameBase.isConfirmPressed()) {
				if (cursorX == 0) {
					target = 18;
				} else {
					if (cursorX != 1) {
						SmsPurchase.start(cursorX - 2);
						return;
					}
					target = 19;
				}
			} else {
				if (!GameBase.isCancelPressed()) {
					return;
				}
				target = 6;
			}
			changeState(target);
		}
	}

	/**
	 * The list box is 18 pixels per entry plus 3, centred vertically in the panel, and the
	 * selected row uses panel style 5.
	 */
	private void renderTitle(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		byte count = (byte) GameData.titleMenu.length;
		if (subState == 0) {
			int listH = 18 * count + 3;
			int listX = panelX + 10;
			int listY = panelY + (128 - listH >> 1);
			drawPanel(g, listX, listY, 108, listH, 3);
			int rowY = listY + 3;
			listX += 10;
			for (int i = 0; i < count; i++) {
				if (cursorX == i) {
					drawPanel(g, listX, rowY, 88, 15, 5);
				}
				g.setColor(16777215);
				g.drawString(GameData.titleMenu[0 + i], panelX + 64, rowY + textOffset, 17);
				rowY += 18;
			}
			GameScreen.drawSoftKeys(g, 0, 1, GameData.drawSoftKeyText);
		}
	}

	/**
	 * Enter hook of screen 18: shows the description of GameData.equipList entry 0 as an item with
	 * no gems (-1 in every gem position).
	 */
	private void showItemInfo() {
		detailLines = null;
		int index;
		if ((index = scrollRow * 5 + cursorX) < GameData.equipList.length) {
			short equipId = GameData.equipList[index];
			GameScreen.showText(describeEquipment(new int[]{equipId, -1, -1, -1}), 122);
		}
	}

	private void leaveItemInfo() {
		detailLines = null;
	}

	/**
	 * Screen 18 is a single strip of five cells over GameData.equipList, indexed by cursorX +
	 * scrollRow. Right moves the cursor to cell 4 and then scrolls one entry at a time: with 7
	 * entries it scrolls to offsets 1 and 2 and stops, because 4 + 2 + 1 is not below 7. total is
	 * at least 5, so with a short list the cursor can still reach cell 4. Up and down scroll the
	 * description.
	 */
	private void updateItemList() {
		if (subState == 0) {
			int total = GameData.equipList.length < 5 ? 5 : GameData.equipList.length;
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 5) {
					cursorX++;
				} else if (cursorX + scrollRow + 1 < total) {
					scrollRow++;
				}
				int index;
				if ((index = cursorX + scrollRow) < GameData.equipList.length) {
					short equipId = GameData.equipList[index];
					GameScreen.showText(describeEquipment(new int[]{equipId, -1, -1, -1}), 122);
				}
				return;
			}
			if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					scrollRow--;
				}
				int index;
				if ((index = cursorX + scrollRow) < GameData.equipList.length) {
					short equipId = GameData.equipList[index];
					GameScreen.showText(describeEquipment(new int[]{equipId, -1, -1, -1}), 122);
				}
				return;
			}
			if (GameBase.isHeld(2) || GameBase.isHeld(1)) {
				GameScreen.scrollText();
				return;
			}
			// Confirm on a real entry calls SmsPurchase.start(9 + index) and returns to screen 14.
			// Cancel returns there too.
			if (GameBase.isConfirmPressed()) {
				if (cursorX + scrollRow >= GameData.equipList.length) {
					return;
				}
				SmsPurchase.start(9 + cursorX + scrollRow);
			} else if (!GameBase.isCancelPressed()) {
				return;
			}
			changeState(14);
		}
	}

	/**
	 * Draws the strip, with arrows when more entries lie beyond either end, then the selected
	 * item's name coloured by equipId % 3 and its scrolling description.
	 */
	private void renderItemList(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int stripX = panelX + 0;
		int stripY = panelY + 0;
		drawPanel(g, stripX, stripY, 128, 33, 4);
		stripY += 5;
		int cellX = stripX + 6;
		for (int i = 0; i < 5; i++) {
			boolean selected = false;
			if (cursorX == i) {
				selected = true;
			}
			drawCell(g, cellX + i * 23, stripY, 22, 22, selected, true);
			int index;
			if ((index = scrollRow + i) < GameData.equipList.length) {
				GameScreen.drawEquipSlot(g, cellX + i * 23 + 11, stripY + 11, new int[]{GameData.equipList[index], -1, -1, -1});
			}
		}
		if (scrollRow > 0) {
			UiHelper.drawArrow(g, panelX + 0 + (GameBase.frameCounter & 1), stripY + 10, 6, 16777215, 0);
		}
		if (scrollRow + 5 < GameData.equipList.length) {
			UiHelper.drawArrow(g, panelX + 128 - 0 - (GameBase.frameCounter & 1), stripY + 10, 2, 16777215, 0);
		}
		int infoY = panelY + 128 - 94 - 0;
		int infoX = panelX + 0;
		drawPanel(g, infoX, infoY + 15 + 4, 128, 75, 2);
		drawPanel(g, infoX, infoY, 128, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int selectedIndex;
		if ((selectedIndex = scrollRow + cursorX) < GameData.equipList.length) {
			short equipId;
			int quality;
			if ((quality = (equipId = GameData.equipList[selectedIndex]) % 3) == 0) {
				g.setColor(16777215);
			} else if (quality == 1) {
				g.setColor(21670);
			} else if (quality == 2) {
				g.setColor(16711935);
			}
			g.drawString(GameData.equipNames[equipId], infoX + 5, infoY + textOffset, 20);
			infoY += 19;
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameScreen.drawScrollText(g, infoX, infoY, 128, 75);
		}
		if (subState == 1 || subState == 2) {
			renderDialog(g);
		}
	}

	/**
	 * Enter hook of screen 19: shows the description of skillShopItems entry 0.
	 */
	private void showSkillInfo() {
		detailLines = null;
		int index;
		if ((index = scrollRow * 5 + cursorX) < GameData.skillShopItems.length) {
			byte itemId = GameData.skillShopItems[index];
			GameScreen.showText(GameData.stringTable[(itemId << 1) + 1], 122);
		}
	}

	private void leaveSkillInfo() {
		detailLines = null;
	}

	/**
	 * Screen 19 works like updateItemList over GameData.skillShopItems, with purchase ids starting
	 * at 14 instead of 9.
	 */
	private void updateSkillList() {
		if (subState == 0) {
			int total = GameData.skillShopItems.length < 5 ? 5 : GameData.skillShopItems.length;
			if (GameBase.isHeld(8)) {
				if (cursorX + 1 < 5) {
					cursorX++;
				} else if (cursorX + scrollRow + 1 < total) {
					scrollRow++;
				}
				int index;
				if ((index = cursorX + scrollRow) < GameData.skillShopItems.length) {
					byte itemId = GameData.skillShopItems[index];
					GameScreen.showText(GameData.stringTable[(itemId << 1) + 1], 122);
				}
				return;
			}
			if (GameBase.isHeld(4)) {
				if (cursorX > 0) {
					cursorX--;
				} else if (scrollRow > 0) {
					scrollRow--;
				}
				int index;
				if ((index = cursorX + scrollRow) < GameData.skillShopItems.length) {
					byte itemId = GameData.skillShopItems[index];
					GameScreen.showText(GameData.stringTable[(itemId << 1) + 1], 122);
				}
				return;
			}
			if (GameBase.isHeld(2) || GameBase.isHeld(1)) {
				GameScreen.scrollText();
				return;
			}
			if (GameBase.isConfirmPressed()) {
				System.out.println(new StringBuffer().append("14 + m_nTempSelect + m_nTempSelect2==14").append(cursorX)
						.append(scrollRow).toString());
				if (cursorX + scrollRow >= GameData.skillShopItems.length) {
					return;
				}
				SmsPurchase.start(14 + cursorX + scrollRow);
			} else if (!GameBase.isCancelPressed()) {
				return;
			}
			changeState(14);
		}
	}

	/**
	 * Same strip layout as renderItemList, with item icons and names from stringTable.
	 */
	private void renderSkillList(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int stripX = panelX + 0;
		int stripY = panelY + 0;
		drawPanel(g, stripX, stripY, 128, 33, 4);
		stripY += 5;
		int cellX = stripX + 6;
		for (int i = 0; i < 5; i++) {
			boolean selected = false;
			if (cursorX == i) {
				selected = true;
			}
			drawCell(g, cellX + i * 23, stripY, 22, 22, selected, true);
			int index;
			if ((index = scrollRow + i) < GameData.skillShopItems.length) {
				GameScreen.drawItemIcon(g, cellX + i * 23 + 11 - 8, stripY + 11 - 8, GameData.skillShopItems[index]);
			}
		}
		if (scrollRow > 0) {
			UiHelper.drawArrow(g, panelX + 0 + (GameBase.frameCounter & 1), stripY + 10, 6, 16777215, 0);
		}
		if (scrollRow + 5 < GameData.skillShopItems.length) {
			UiHelper.drawArrow(g, panelX + 128 - 0 - (GameBase.frameCounter & 1), stripY + 10, 2, 16777215, 0);
		}
		int infoY = panelY + 128 - 94 - 0;
		int infoX = panelX + 0;
		drawPanel(g, infoX, infoY + 15 + 4, 128, 75, 2);
		drawPanel(g, infoX, infoY, 128, 15, 4);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int selectedIndex;
		if ((selectedIndex = scrollRow + cursorX) < GameData.skillShopItems.length) {
			byte itemId = GameData.skillShopItems[selectedIndex];
			g.setColor(16777215);
			g.drawString(GameData.stringTable[itemId << 1], infoX + 5, infoY + textOffset, 20);
			infoY += 19;
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameScreen.drawScrollText(g, infoX, infoY, 128, 75);
		}
		if (subState == 1 || subState == 2) {
			renderDialog(g);
		}
	}

	/**
	 * Enter hook of screen 20: loads the first lottery text as scrolling text.
	 */
	private void showForgeIntro() {
		GameScreen.showText(GameData.lotteryMessages[0], 122);
	}

	/**
	 * Screen 20 is a lottery costing 30000 gold. subState 0 scrolls the intro. Confirm with less
	 * gold calls SmsPurchase.start(3) and returns to the town list; otherwise a message opens
	 * while subState 1 waits. subState 2 shows the prize and then returns to 0.
	 */
	private void updateForge() {
		int nextSub;
		if (subState == 0) {
			GameScreen.scrollText();
			if (!GameBase.isConfirmPressed()) {
				if (GameBase.isCancelPressed()) {
					changeState(8);
					return;
				}
				return;
			}
			if (GameScreen.gold < 30000) {
				SmsPurchase.start(3);
				changeState(8);
				return;
			}
			scrollRow = 0;
			showMessage(GameData.lotteryMessages[1]);
			nextSub = 1;
		} else {
			if (subState == 1) {
				updateDialog();
				// scrollRow counts frames. After 11 updates the gold is taken and a prize id is
				// drawn from lotteryPrizes through UiHelper.randomRange. The prize is added to the
				// bag, or spawned at the player's position when addItem returns false. The game is
				// saved before the result message, which names the prize from equipNames.
				if (++scrollRow > 10) {
					GameScreen.gold -= 30000;
					short prize = GameData.lotteryPrizes[UiHelper.randomRange(0, GameData.lotteryPrizes.length)];
					boolean added = GameScreen.addItem(prize);
					// no room in the bag: drop the prize at the player's feet
					if (!added) {
						TileMapScene.spawnObjectDirect(-1, -1, -7, prize, 0, 0, 0, TileMapScene.player.posX, TileMapScene.player.posY);
					}
					GameScreen.saveGame();
					setSubState(2);
					String message = new StringBuffer().append(GameData.lotteryMessages[2]).append(GameData.equipNames[prize]).toString();
					if (!added) {
						message = new StringBuffer().append(message).append("|").append(GameData.lotteryMessages[5]).toString();
					}
					showMessage(message);
					return;
				}
				return;
			}
			if (subState == 2) {
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
			} else {
				if (subState != 3) {
					return;
				}
				updateDialog();
				if (getDialogPhase() != 0) {
					return;
				}
			}
			nextSub = 0;
		}
		setSubState(nextSub);
	}

	/**
	 * Draws a title line, the scrolling lottery text and, outside subState 0, the current dialog.
	 */
	private void renderForge(Graphics g) {
		int panelX = GameData.screenWidth - 128 >> 1;
		int panelY = GameData.screenHeight - 128 >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		drawPanel(g, panelX, panelY, 128, 128, 0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int left = panelX + 0;
		int top = panelY + 0;
		drawPanel(g, left, top, 128, 15, 4);
		g.setColor(16777215);
		g.drawString(GameData.lotteryMessages[3], left + 64, top + textOffset, 17);
		top += 19;
		drawPanel(g, left, top, 128, 109, 2);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameScreen.drawScrollText(g, left, top, 128, 109);
		if (subState != 0) {
			renderDialog(g);
		}
	}
}
