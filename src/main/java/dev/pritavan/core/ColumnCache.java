package dev.pritavan.core;

/**
 * A per-column cache from a 64-bit key to a double. Open addressing with
 * linear probing over primitive arrays, so nothing is allocated or boxed per
 * lookup. Stored values may be {@code Double.NaN}, so whether a slot is
 * occupied is tracked by a parallel boolean, never by a value sentinel.
 *
 * <p>The owner must ensure there is only ever one thread touching a given
 * instance at a time — this class does no internal synchronization.</p>
 */
public final class ColumnCache {
    private long[] keys;
    private double[] values;
    private boolean[] used;
    private int mask;
    private int size;
    private int threshold;

    public ColumnCache() {
        this(1024);
    }

    public ColumnCache(final int initialCapacity) {
        // Rounds up to a power of two so the mask can replace a modulo, with a floor of 32. For
        // example, 1024 gives highestOneBit(1023) = 512, doubled to 1024; 10 gives
        // highestOneBit(16) << 1 = 32.
        final int cap = Integer.highestOneBit(Math.max(16, initialCapacity - 1)) << 1;
        this.keys = new long[cap];
        this.values = new double[cap];
        this.used = new boolean[cap];
        this.mask = cap - 1;
        // Keeping at most half the slots used means a probe always reaches a free slot, so
        // findSlot always ends.
        this.threshold = cap >>> 1;
    }

    private int findSlot(final long key) {
        // Only the low bits of the key pick the start slot, so keys should differ in those bits,
        // as ColumnKey.of gives.
        int slot = (int) key & this.mask;
        while (this.used[slot] && this.keys[slot] != key) {
            slot = (slot + 1) & this.mask;
        }
        return slot;
    }

    public double get(final long key, final double miss) {
        final int slot = this.findSlot(key);
        return this.used[slot] ? this.values[slot] : miss;
    }

    public void put(final long key, final double value) {
        int slot = this.findSlot(key);
        if (!this.used[slot]) {
            this.used[slot] = true;
            this.keys[slot] = key;
            ++this.size;
            if (this.size > this.threshold) {
                this.grow();
                // grow rehashes every entry into new arrays, so the slot found before it is stale
                // and must be looked up again.
                slot = this.findSlot(key);
            }
        }
        this.values[slot] = value;
    }

    private void grow() {
        final long[] oldKeys = this.keys;
        final double[] oldValues = this.values;
        final boolean[] oldUsed = this.used;
        final int newCap = oldKeys.length << 1;
        this.keys = new long[newCap];
        this.values = new double[newCap];
        this.used = new boolean[newCap];
        this.mask = newCap - 1;
        this.threshold = newCap >>> 1;
        for (int i = 0; i < oldKeys.length; ++i) {
            if (oldUsed[i]) {
                // Old keys are distinct and the new table is at most half full, so each lookup
                // lands on a free slot.
                final int slot = this.findSlot(oldKeys[i]);
                this.used[slot] = true;
                this.keys[slot] = oldKeys[i];
                this.values[slot] = oldValues[i];
            }
        }
    }

    public int size() {
        return this.size;
    }
}
