/*
 * Unit tests of Inventory on its own, without the emulator: stacking with sorted ids, the capacity
 * and stack limit, removal with shifting, and the byte round trip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InventoryTest {

	@Test
	public void addStacksSameItemAndKeepsIdsSorted() {
		Inventory bag = new Inventory(30, 5);
		assertTrue(bag.add(4));
		assertTrue(bag.add(0));
		// A repeated id stacks rather than taking a slot, giving 2 distinct ids stored in the
		// order 0, then 4.
		assertTrue(bag.add(4));
		assertEquals(2, bag.count());
		assertEquals(0, bag.getItemId(0));
		assertEquals(4, bag.getItemId(1));
		assertEquals(2, bag.getCount(1));
		assertEquals(1, bag.indexOf(4, 0));
		assertEquals(-1, bag.findItem(7));
	}

	@Test
	public void capacityAndStackLimitRefuseMore() {
		Inventory bag = new Inventory(30, 2);
		assertTrue(bag.add(1));
		assertTrue(bag.add(2));
		// With the second argument at 2, a third distinct id is refused until setCapacity(3).
		assertFalse(bag.canAdd(3, 0));
		assertFalse(bag.add(3));
		bag.setCapacity(3);
		assertTrue(bag.add(3));
		// 98 more adds bring item 1 to 99, and the next add is refused.
		for (int i = 1; i < 99; i++) {
			assertTrue(bag.add(1));
		}
		assertFalse(bag.canAdd(1, 0));
		assertFalse(bag.add(1));
		assertEquals(99, bag.getCount(0));
	}

	@Test
	public void removeOneEmptiesSlotAndShiftsTheRest() {
		Inventory bag = new Inventory(30, 5);
		bag.add(1);
		bag.add(2);
		bag.add(2);
		// Taking the last item 1 empties slot 0 and shifts id 2 down into it; slot 1 is then
		// empty, so a further removeOne fails.
		assertTrue(bag.removeOne(0));
		assertEquals(2, bag.getItemId(0));
		assertEquals(2, bag.getCount(0));
		assertEquals(-1, bag.getItemId(1));
		assertFalse(bag.removeOne(1));
		Inventory copy = new Inventory(30, 5);
		copy.fromBytes(bag.toBytes());
		assertEquals(2, copy.getCount(0));
		// Id 200 lies above the signed byte range but still loads back from toBytes.
		bag.add(200);
		copy.fromBytes(bag.toBytes());
		assertEquals("ids above 127 load back", 200, copy.getItemId(1));
		assertEquals(-1, copy.getItemId(2));
	}
}
