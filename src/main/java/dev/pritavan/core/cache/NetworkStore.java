package dev.pritavan.core.cache;

import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.RiverNetwork;

/**
 * Persistent backing for traced plate networks. Both methods run on builder threads, several plates at once.
 */
public interface NetworkStore {

    /** The stored network of this plate, or null when nothing usable is stored. Never throws. */
    RiverNetwork load(PlateKey key);

    /** Stores a freshly built network; best effort, failures are swallowed. */
    void save(PlateKey key, RiverNetwork network);
}
