/*
 * Holds a fixed array of item slots, each an [item id, stack count, cond] triple with id -1
 * marking an empty slot. insertItem stacks matching cond-0 items up to 99. Otherwise it inserts in
 * ascending id order among rows of the same cond by shifting later rows right, and it looks only
 * at the first capacity rows. removeOne shifts rows left when a stack empties, which keeps
 * occupied rows packed at the front. toBytes and fromBytes store each field as one byte after a
 * short row count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Inventory {
	/**
	 * Row layout is [id, count, cond]; init starts every row as {-1, 0, 0}.
	 */
	private int[][] slots = null;
	/**
	 * Number of leading rows that insertItem and canAdd examine; setCapacity clamps it to the row
	 * count but the constructor does not.
	 */
	private int capacity = 0;

	public Inventory(int size, int cap) {
		init(size, cap);
	}

	private void init(int size, int cap) {
		this.slots = new int[size][3];
		for (int i = 0; i < this.slots.length; i++) {
			int[] row = this.slots[i];
			row[0] = -1;
			row[1] = 0;
			row[2] = 0;
		}
		this.capacity = cap;
	}

	/**
	 * Example: with 10 rows, setCapacity(15) stores 10.
	 */
	public final void setCapacity(int cap) {
		if (cap > this.slots.length) {
			cap = this.slots.length;
		}
		this.capacity = cap;
	}

	/**
	 * Counts every row holding an id, including rows beyond capacity.
	 */
	public final int count() {
		int count = 0;
		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i][0] != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Only the upper bound is checked; pos at or past the row count prints a message and yields
	 * -1.
	 */
	public final int getItemId(int pos) {
		if (pos >= this.slots.length) {
			System.out.println("trong số kích thước của gói hàng");
			return -1;
		}
		return this.slots[pos][0];
	}

	public final int getCount(int pos) {
		if (pos >= this.slots.length) {
			System.out.println("trong số kích thước của gói hàng");
			return -1;
		}
		return this.slots[pos][1];
	}

	/**
	 * Returns the first row whose id and cond both match, or -1.
	 */
	public final int indexOf(int itemId, int cond) {
		for (int i = 0; i < this.slots.length; i++) {
			int[] row = this.slots[i];
			if (row[0] == itemId && row[2] == cond) {
				return i;
			}
		}
		return -1;
	}

	public final int findItem(int itemId) {
		return indexOf(itemId, 0);
	}

	/**
	 * Answers like insertItem without changing rows: true when a cond-0 stack of itemId exists
	 * below 99, or when fewer than capacity of the first capacity rows are occupied.
	 */
	public final boolean canAdd(int itemId, int cond) {
		int count = 0;
		boolean inserted = false;
		int i = 0;
		while (i < this.capacity) {
			int id = this.slots[i][0];
			if (id != -1) {
				count++;
			}
			if (cond != 0 || itemId != id || this.slots[i][2] != cond) {
				i++;
				continue;
			} else {
				// A full stack rejects the add instead of opening a new row.
				if (this.slots[i][1] >= 99) {
					return false;
				}
				inserted = true;
			}
			break;
		}
		// count covers only rows up to a matching stack, but it is read only when no stack was
		// found, which means the full scan ran.
		if (!inserted && count >= this.capacity) {
			return false;
		}
		return true;
	}

	public final boolean add(int itemId) {
		return insertItem(itemId, 0);
	}

	/**
	 * Returns false when the stack is already at 99 or all capacity rows are occupied, and true
	 * otherwise; only cond 0 items stack.
	 */
	private boolean insertItem(int itemId, int cond) {
		int i;
		int[] row;

		if (cond == 0) {
			boolean inserted = false;
			int count = 0;
			i = 0;
			while (i < this.capacity) {
				row = this.slots[i];
				if (row[0] != -1) {
					count++;
				}
				if (itemId != row[0] || row[2] != cond) {
					i++;
					continue;
				} else {
					// Increments first, then puts the count back to 99 on overflow, so the row
					// stays at 99 and the call fails.
					row[1]++;
					if (row[1] > 99) {
						row[1] = 99;
						return false;
					}
					inserted = true;
				}
				break;
			}
			if (!inserted) {
				if (count == 0) {
					this.slots[0][0] = itemId;
					this.slots[0][1] = 1;
					this.slots[0][2] = cond;
					return true;
				}
				if (count >= this.capacity) {
					return false;
				}
				boolean placed = false;
				for (i = 0; i < this.capacity; i++) {
					// Empty rows have id -1, so they never satisfy itemId < id for non-negative
					// ids. Example: rows [3,7,-1] with itemId 5 stop at i=1, shift to [3,7,7],
					// then write 5, giving [3,5,7].
					if (this.slots[i][2] == cond && itemId < this.slots[i][0]) {
						// Copies from the end backwards so no row is overwritten before it moves;
						// the row at capacity-1 is dropped, and that row is empty when rows are
						// packed and count < capacity.
						for (int j = this.capacity - 1; j > i; j--) {
							this.slots[j][0] = this.slots[j - 1][0];
							this.slots[j][1] = this.slots[j - 1][1];
							this.slots[j][2] = this.slots[j - 1][2];
						}
						this.slots[i][0] = itemId;
						this.slots[i][1] = 1;
						this.slots[i][2] = cond;
						placed = true;
						break;
					}
				}
				// No larger id was found, so the item goes into the first empty row.
				if (!placed) {
					for (i = 0; i < this.capacity; i++) {
						if (this.slots[i][0] == -1) {
							this.slots[i][0] = itemId;
							this.slots[i][1] = 1;
							this.slots[i][2] = cond;
							break;
						}
					}
					return true;
				}
				return true;
			}
			return true;
		} else {
			// A non-zero cond never stacks: every call takes a new row.
			int count = 0;
			for (i = 0; i < this.capacity; i++) {
				if (this.slots[i][0] != -1) {
					count++;
				}
			}
			if (count != 0) {
				if (count >= this.capacity) {
					return false;
				}
			} else {
				this.slots[0][0] = itemId;
				this.slots[0][1] = 1;
				this.slots[0][2] = cond;
				return true;
			}
			boolean placed = false;
			for (i = 0; i < this.capacity; i++) {
				// Uses <= so a new item lands before existing rows with the same id.
				if (this.slots[i][2] == cond && itemId <= this.slots[i][0]) {
					for (int j = this.capacity - 1; j > i; j--) {
						this.slots[j][0] = this.slots[j - 1][0];
						this.slots[j][1] = this.slots[j - 1][1];
						this.slots[j][2] = this.slots[j - 1][2];
					}
					this.slots[i][0] = itemId;
					this.slots[i][1] = 1;
					this.slots[i][2] = cond;
					placed = true;
					break;
				}
			}
			if (!placed) {
				for (i = 0; i < this.capacity; i++) {
					if (this.slots[i][0] == -1) {
						this.slots[i][0] = itemId;
						this.slots[i][1] = 1;
						this.slots[i][2] = cond;
						break;
					}
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Returns true only when the stack reaches zero and the row is removed; a plain decrement
	 * returns false.
	 */
	public final boolean removeOne(int pos) {
		if (pos < 0 || pos >= this.slots.length) {
			return false;
		}
		if (this.slots[pos][0] == -1) {
			return false;
		}
		int[] row = this.slots[pos];
		if (row[1] <= 0) {
			return false;
		}
		row[1]--;
		if (row[1] <= 0) {
			this.slots[pos][0] = -1;
			this.slots[pos][1] = 0;
			this.slots[pos][2] = 0;
			// Shifts every later row left across the whole array, not just capacity, and clears
			// the last row.
			for (int i = pos; i < this.slots.length; i++) {
				if (i == this.slots.length - 1) {
					this.slots[i][0] = -1;
					this.slots[i][1] = 0;
					this.slots[i][2] = 0;
				} else {
					this.slots[i][0] = this.slots[i + 1][0];
					this.slots[i][1] = this.slots[i + 1][1];
					this.slots[i][2] = this.slots[i + 1][2];
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns null if writing fails. Each field is written as one byte, so only its low 8 bits are
	 * kept; -1 becomes 255.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] result = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeShort(this.slots.length);
			for (int i = 0; i < this.slots.length; i++) {
				int[] row = this.slots[i];
				dos.writeByte(row[0]);
				dos.writeByte(row[1]);
				dos.writeByte(row[2]);
			}
			result = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Replaces the rows with the count read from data; capacity is left unchanged.
	 */
	public final void fromBytes(byte[] data) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			this.slots = new int[dis.readShort()][3];
			for (int i = 0; i < this.slots.length; i++) {
				int id = dis.readUnsignedByte();
				// Restores the empty marker that toBytes wrote as 255; count and cond are read as
				// signed bytes.
				this.slots[i][0] = id == 255 ? -1 : id;
				this.slots[i][1] = dis.readByte();
				this.slots[i][2] = dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void clear() {
		for (int i = 0; i < this.slots.length; i++) {
			this.slots[i][0] = -1;
			this.slots[i][1] = 0;
			this.slots[i][2] = 0;
		}
	}
}
