/**
 * Shares SpriteSheet objects by image name, with reference counts kept in three parallel arrays.
 * acquire returns a matching sheet and bumps its count, or builds a new sheet in the first empty
 * slot, growing every array by five when none is free; if construction throws, nothing is stored.
 * release decrements each slot holding that sheet and empties any slot that reaches zero. clear
 * empties all slots whatever their counts, so a later release of an old sheet matches nothing.
 */
public final class RefCountedCache {
	private String[] keys;
	private int[] refCounts;
	private SpriteSheet[] entries;

	public RefCountedCache() {
		this.keys = new String[10];
		this.refCounts = new int[10];
		this.entries = new SpriteSheet[10];
	}

	public final SpriteSheet acquire(final String imageName) throws Exception {
		for (int i = 0; i < this.entries.length; ++i) {
			if (this.keys[i] != null && this.keys[i].equals(imageName)) {
				++this.refCounts[i];
				return this.entries[i];
			}
		}
		int freeIndex = -1;
		for (int j = 0; j < this.entries.length; ++j) {
			if (this.entries[j] == null) {
				freeIndex = j;
				break;
			}
		}
		if (freeIndex < 0) {
			// No free slot: grow all arrays by five entries.
			final String[] newKeys = new String[this.entries.length + 5];
			final int[] newRefs = new int[this.entries.length + 5];
			final SpriteSheet[] newEntries = new SpriteSheet[this.entries.length + 5];
			int k = this.entries.length;
			while (--k >= 0) {
				newKeys[k] = this.keys[k];
				newRefs[k] = this.refCounts[k];
				newEntries[k] = this.entries[k];
			}
			this.keys = newKeys;
			this.refCounts = newRefs;
			this.entries = newEntries;
			freeIndex = this.entries.length - 5;
		}
		this.entries[freeIndex] = new SpriteSheet(imageName);
		this.keys[freeIndex] = imageName;
		this.refCounts[freeIndex] = 1;
		return this.entries[freeIndex];
	}

	public final void release(final SpriteSheet entry) {
		int i = this.entries.length;
		while (--i >= 0) {
			if (this.entries[i] == entry && --this.refCounts[i] == 0) {
				this.keys[i] = null;
				this.entries[i] = null;
			}
		}
	}

	public final void clear() {
		int i = this.entries.length;
		while (--i >= 0) {
			this.keys[i] = null;
			this.entries[i] = null;
			this.refCounts[i] = 0;
		}
	}
}
