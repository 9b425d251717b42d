/*
 * Opens the map 19 town NPCs by talking and tapping through their words, then works their menus
 * with choose, tap and the quantity dialog. The tests cover the shop, the equipment dealer, coupon
 * exchange, forging, the inn, warp and teleport, and the paid store. Each check reads gold, bag
 * counts, items, map ids and MenuScreen or SmsPurchase states.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 14, 15 and 17: the town NPCs' screens, warp and teleport, the paid store. */
public class TownTest extends GameSession {

	/** Talks to an NPC of map 19 and taps through its words until its screen opens. */
	static void openNpc(int tx) throws Exception {
		// Every town NPC used here stands in tile row 9.
		talkTo(tx, 9);
		tapUntil(FIRE, "NPC screen", () -> GameScreen.subScreen == 1);
	}

	/** Sets a quantity dialog (starting at 1) to n with up, and confirms it. */
	static void quantity(int n) throws Exception {
		waitFor("quantity", () -> MenuScreen.dialogPhase == 2);
		// The dialog starts at 1, so n - 1 taps of UP reach n.
		tap(UP, n - 1);
		tap(FIRE);
		waitFor("dialog closed", () -> MenuScreen.dialogPhase <= 1);
	}

	@Test
	public void shopBuysAndSellsPotions() throws Exception {
		newGame();
		GameScreen.gold = 100;
		openNpc(14);
		assertEquals(8, MenuScreen.state);
		choose(0);
		assertEquals(9, MenuScreen.state);
		tap(FIRE);
		quantity(2);
		// 100 - 2 * 20 = 60, and the slot-0 stack must reach 5.
		assertEquals("2 potions at 20", 60, GameScreen.gold);
		assertEquals(5, GameScreen.bag.getCount(0));
		tap(SOFT_RIGHT);
		choose(1);
		assertEquals(10, MenuScreen.state);
		tap(FIRE);
		quantity(3);
		// 3 potions sold at 10 each give 60 + 30 = 90, leaving 5 - 3 = 2.
		assertEquals("sold at half price", 90, GameScreen.gold);
		assertEquals(2, GameScreen.bag.getCount(0));
	}

	@Test
	public void equipmentDealerBuysEquipment() throws Exception {
		newGame();
		GameScreen.addItem(24);
		openNpc(18);
		assertEquals(11, MenuScreen.state);
		choose(1);
		assertEquals(12, MenuScreen.state);
		tap(FIRE);
		choose(0);
		choose(0);
		assertEquals("half of its price 200", 100, GameScreen.gold);
		assertEquals(-1, GameScreen.items[0][0]);
		tap(SOFT_RIGHT);
		assertEquals("back to the town menu", 8, MenuScreen.state);
	}

	@Test
	public void couponsAreExchangedForCrystals() throws Exception {
		newGame();
		GameScreen.bag.clear();
		for (int i = 0; i < 3; i++) {
			GameScreen.bag.add(52);
		}
		openNpc(14);
		choose(3);
		assertEquals(17, MenuScreen.state);
		tap(FIRE);
		choose(0);
		assertEquals("crystal 8", 8, GameScreen.bag.getItemId(0));
		// 3 coupons less the 2-coupon price leave 1.
		assertEquals("costs 2 coupons", 1, GameScreen.bag.getCount(GameScreen.bag.findItem(52)));
		tap(FIRE);
		choose(0);
		tap(FIRE);
		choose(0);
		// With 1 coupon left, the crystal stack and the coupon count must both stay at 1.
		assertEquals("too few coupons: no second crystal", 1, GameScreen.bag.getCount(0));
		assertEquals(1, GameScreen.bag.getCount(GameScreen.bag.findItem(52)));
		GameScreen.bag.clear();
		for (int i = 0; i < 3; i++) {
			GameScreen.bag.add(52);
		}
		// Adds items from id 9 upward until add reports false, so the bag is full.
		for (int id = 9; GameScreen.bag.add(id); id++) {
		}
		tap(FIRE);
		choose(0);
		assertEquals("a full bag: no crystal", -1, GameScreen.bag.findItem(8));
		assertEquals("and the coupons kept", 3, GameScreen.bag.getCount(GameScreen.bag.findItem(52)));
	}

	@Test
	public void forgingTakes30000ForAPurpleEquipment() throws Exception {
		newGame();
		openNpc(14);
		choose(4);
		assertEquals(20, MenuScreen.state);
		tap(FIRE);
		// Gold below 30000 brings up the purchase offer instead of forging.
		assertEquals("too poor: the money offer", 0, SmsPurchase.state);
		tap(SOFT_RIGHT);
		tap(FIRE);
		assertEquals(-1, SmsPurchase.state);
		assertEquals(8, MenuScreen.state);
		GameScreen.gold = 30000;
		choose(4);
		tap(FIRE);
		waitFor("forged", () -> GameScreen.items[0][0] != -1);
		assertEquals(0, GameScreen.gold);
		String prize = "," + GameScreen.items[0][0] + ",";
		// The prize list is turned into ",a,b,c," so the check matches whole ids only, e.g. ",2,"
		// does not match inside ",12,".
		assertTrue("a forging prize", ("," + java.util.Arrays.toString(GameData.lotteryPrizes).replaceAll("[ \\[\\]]", "") + ",").contains(prize));
	}

	@Test
	public void innHeals() throws Exception {
		newGame();
		player().hp = 10;
		GameScreen.mp = 0;
		openNpc(16);
		assertEquals(15, MenuScreen.state);
		choose(0);
		assertEquals(player().maxHp, player().hp);
		assertEquals(GameScreen.maxMp, GameScreen.mp);
		assertEquals("menu closed", 0, GameScreen.subScreen);
	}

	@Test
	public void warpAndTeleportChangeTheMap() throws Exception {
		newGame();
		openNpc(20);
		assertEquals(16, MenuScreen.state);
		choose(2);
		waitFor("map 24", () -> TileMapScene.mapId == 24);
		inMap();
		assertEquals(1, TileMapScene.subMapId);
		assertEquals(3 * 16 + 8, player().posX);
		assertEquals(16 * 16 + 8, player().posY);

		newGame();
		openNpc(22);
		assertEquals(21, MenuScreen.state);
		choose(1);
		waitFor("map 11", () -> TileMapScene.mapId == 11);
		inMap();
		assertEquals(0, TileMapScene.subMapId);
		assertEquals(15 * 16 + 8, player().posX);
	}

	@Test
	public void paidStoreAppliesOnlyPaidPurchases() throws Exception {
		newGame();
		int money = GameScreen.gold;
		tap(SOFT_RIGHT);
		assertEquals(14, MenuScreen.state);
		// Five taps of DOWN select the sixth store entry.
		tap(DOWN, 5);
		tap(FIRE);
		assertEquals("asks to send the SMS", 0, SmsPurchase.state);
		tap(FIRE);
		assertEquals(1, SmsPurchase.state);
		tap(FIRE);
		assertEquals(-1, SmsPurchase.state);
		assertEquals("unpaid: nothing", money, GameScreen.gold);
		// setPaid(false) is in finally so a failed assertion does not leave later tests paid.
		BillingService.setPaid(true);
		try {
			tap(FIRE);
			tap(FIRE);
			tap(FIRE);
			assertEquals(-1, SmsPurchase.state);
			assertEquals("paid: +30000", money + 30000, GameScreen.gold);
			int tickets = 0;
			for (int i = 1; i < TileMapScene.maxObjects; i++) {
				Sprite s = TileMapScene.objects[i];
				tickets += s.active && s.animGroup == -6 && s.actionId == 52 ? 1 : 0;
			}
			// Counts active sprites with animGroup -6 and actionId 52 on the map.
			assertEquals("4 coupons dropped (the bag is full)", 4, tickets);
		} finally {
			BillingService.setPaid(false);
		}
	}
}
