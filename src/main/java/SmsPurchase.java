/*
 * Runs a two-step SMS purchase dialog that the game calls each tick. start(id) wraps the prompt
 * and sets state 0. update waits for confirm or cancel; a confirm asks BillingService.charge, and
 * a successful charge lets GameScreen.applyPurchase grant the goods and supply the result text for
 * state 1. Any confirm or cancel in state 1 closes the dialog, calling GameScreen.onPurchaseClosed
 * when nothing was paid.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's SMS purchase screen. While state != -1 it owns the game: it asks whether to buy, has the billing
 * service charge, and applies the goods only when paid.
 */
public final class SmsPurchase {

	/**
	 * -1 idle, 0 asking, 1 showing the result.
	 */
	public static int state = -1;
	/**
	 * buyCount counts successful charges, while smsCount counts every confirm press whatever the
	 * result; both are bytes and wrap past 127.
	 */
	public static byte buyCount = 0;
	public static byte smsCount = 0;
	public static final String[] resultTexts = new String[27];
	private static int purchaseId = 0;
	/**
	 * Reset by start, so an earlier success does not carry into a new purchase.
	 */
	private static boolean paid = false;
	/**
	 * Set only through show, so render needs start to have run first.
	 */
	private static String[] lines = null;

	static {
		for (int i = 0; i < resultTexts.length; i++) {
			resultTexts[i] = "Mua th\u00e0nh c\u00f4ng!";
		}
	}

	public static void start(int id) {
		purchaseId = id;
		paid = false;
		show("G\u1eedi tin nh\u1eafn SMS|\u0111\u1ec3 mua?");
		state = 0;
	}

	private static void show(String text) {
		// Wraps to 16 px less than the screen width, which leaves margins inside the box.
		lines = UiHelper.wrapText(text, null, GameData.screenWidth - 16);
	}

	public static void update() {
		if (state == 0) {
			if (GameBase.isConfirmPressed()) {
				smsCount++;
				paid = BillingService.charge(purchaseId);
			} else if (!GameBase.isCancelPressed()) {
				return;
			}
			if (paid) {
				buyCount++;
				show(GameScreen.applyPurchase(purchaseId));
			} else {
				show("Ch\u01b0a thanh to\u00e1n.|Mua kh\u00f4ng th\u00e0nh c\u00f4ng.");
			}
			state = 1;
		} else if (GameBase.isConfirmPressed() || GameBase.isCancelPressed()) {
			state = -1;
			if (!paid) {
				GameScreen.onPurchaseClosed(purchaseId);
			}
		}
	}

	public static void render(Graphics g) {
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(168, 136, 64);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		UiHelper.drawRoundedBox(g, 4, 4, GameData.screenWidth - 10, GameData.screenHeight - UiHelper.fontHeight - 12);
		g.setColor(5583616);
		for (int i = 0; i < lines.length; i++) {
			GameBase.drawLabel(g, lines[i], GameData.screenWidth >> 1, 10 + i * (UiHelper.fontHeight + UiHelper.spacing),
					Graphics.TOP | Graphics.HCENTER, true);
		}
		// While asking, the soft keys show labels 4 and 5; in the result state only label 0 is
		// shown and the other slot gets -1.
		GameScreen.drawSoftKeys(g, state == 0 ? 4 : 0, state == 0 ? 5 : -1, true);
	}
}
