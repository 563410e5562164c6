package dev.pritavan.core.api;

import dev.pritavan.core.terrain.TerrainSampler;

/** Decides whether a dead-end sink is kept. */
@FunctionalInterface
public interface DeadEndResolver {
    /**
     * True keeps the sink. The terrain and world seed are the only inputs besides the sink.
     */
    boolean keep(Sink sink, TerrainSampler terrain, long worldSeed);
}
