/*
 * Checks the combat arithmetic on monsters of data rows 0 and 1, spawned in a new game. The tests
 * call GameScreen's damage, attack and kill methods inside GameSession.paused, so the loop's
 * updates never act between steps. The assertion ranges allow for the random spread the rules add.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The damage and exp rules behind fighting (monster rows 0 and 1 of the data file), with the game loop paused. */
public class CombatTest extends GameSession {

	@Before
	public void village() throws Exception {
		newGame();
	}

	/** A monster of a data row, placed away from the player, with no script (it stands still). */
	static BattleUnit monster(int anim, int row) {
		// Spawned 40 px to the right of the player, at the same y.
		return (BattleUnit) TileMapScene.spawnObjectDirect(-1, -1, anim, 0, 4, 0, row, player().posX + 40, player().posY);
	}

	static int hit(BattleUnit unit, int skill) {
		int hp = unit.hp;
		GameScreen.damageEnemy(unit, skill);
		return hp - unit.hp;
	}

	@Test
	public void playerDamageFollowsAttackDefenceCritAndSkillLevel() throws Exception {
		paused(() -> {
			BattleUnit unit = monster(18, 0);
			assertEquals(60, unit.hp);
			// With a crit rate of 0, no hit is critical.
			GameScreen.critRate = 0;
			int damage = hit(unit, 6);
			assertTrue("attack 16 against defence 2: 15 +-1, was " + damage, damage >= 14 && damage <= 16);
			damage = hit(unit, 21);
			assertTrue("skill 13 level 1 deals 20%: " + damage, damage >= 2 && damage <= 3);
			// 1000 forces a critical hit every time, so about 15 doubles to 28 to 32.
			GameScreen.critRate = 1000;
			damage = hit(unit, 6);
			assertTrue("a critical hit doubles it: " + damage, damage >= 28 && damage <= 32);
			// After about 60 - 15 - 3 - 30 hp of damage, a few hp remain; a strength of 100 makes
			// the next hit kill.
			GameScreen.baseStr = 100;
			GameScreen.recalcStats();
			hit(unit, 6);
			assertFalse("killed and removed", unit.active);
		});
	}

	@Test
	public void monsterDamageFollowsDefenceAndResistance() throws Exception {
		paused(() -> {
			int hp = player().hp;
			GameScreen.tryEnemyAttack(monster(18, 0));
			int damage = hp - player().hp;
			assertTrue("attack 25 against defence 8: 23 +-1, was " + damage, damage >= 22 && damage <= 24);
			BattleUnit ice = monster(19, 1);
			hp = player().hp;
			GameScreen.tryEnemyAttack(ice);
			damage = hp - player().hp;
			assertTrue("attack 30: 27 -2..+2, was " + damage, damage >= 25 && damage <= 29);
			// Ice resistance at level 9 halves about 27 to 13 to 15.
			GameData.skillLevels[17] = 9;
			hp = player().hp;
			GameScreen.tryEnemyAttack(ice);
			damage = hp - player().hp;
			assertTrue("ice resistance 9 halves it: " + damage, damage >= 13 && damage <= 15);
		});
	}

	@Test
	public void killExpShrinksWithTheLevelGapAndGrowsWhenBought() throws Exception {
		paused(() -> {
			GameScreen.killEnemy(monster(18, 0));
			assertEquals("monster level 1 at level 1", 30, GameScreen.exp);
			GameScreen.level = 3;
			GameScreen.exp = 0;
			GameScreen.killEnemy(monster(18, 0));
			// The player is 2 levels above the monster, so 30 is halved to 15.
			assertEquals("2 levels above: halved", 15, GameScreen.exp);
			GameScreen.level = 20;
			GameScreen.exp = 0;
			GameScreen.killEnemy(monster(18, 0));
			// At level 20 the gap is capped at 6, leaving 5.
			assertEquals("the gap counts up to 6", 5, GameScreen.exp);
			GameScreen.expMultiplier = 3;
			try {
				GameScreen.killEnemy(monster(18, 0));
			} finally {
				// Restored in finally, so a failure does not leave the x3 multiplier for later
				// tests.
				GameScreen.expMultiplier = 1;
			}
			// exp is not reset here, so 5 + 5 * 3 = 20.
			assertEquals("exp x3 bought", 20, GameScreen.exp);
		});
	}

	@Test
	public void killsPayMoneyOfTheRowOrDropItsLoot() throws Exception {
		paused(() -> {
			int paid = 0;
			for (int i = 0; i < 12; i++) {
				int money = GameScreen.gold;
				GameScreen.killEnemy(monster(18, 0));
				int gain = GameScreen.gold - money;
				assertTrue("row 0 pays 15..30: " + gain, gain == 0 || gain >= 15 && gain <= 30 && GameScreen.popupNumber == gain);
				paid += gain > 0 ? 1 : 0;
			}
			assertTrue("money in most kills", paid > 0);
			// Slot 0 is skipped; the others are released so that object() finds only the new drop.
			for (int i = 1; i < TileMapScene.maxObjects; i++) {
				TileMapScene.releaseObject(TileMapScene.objects[i]);
			}
			GameScreen.dropBonus = 90;
			BattleUnit unit = monster(19, 1);
			int x = unit.posX;
			GameScreen.killEnemy(unit);
			// Dropped equipment and items are looked up by animation groups -7 and -6 nearest to
			// where the monster died.
			BattleUnit equipment = object(-7, x, 0);
			BattleUnit item = object(-6, x, 0);
			assertTrue("drop-rate 90%: loot always", equipment != null || item != null);
			if (equipment != null) {
				assertTrue("row 1 equipment 24..26", equipment.actionId >= 24 && equipment.actionId <= 26);
			} else {
				assertEquals("row 1 item", 4, item.actionId);
			}
		});
	}
}
