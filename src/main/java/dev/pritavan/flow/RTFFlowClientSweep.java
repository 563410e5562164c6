package dev.pritavan.flow;

/**
 * Client-side RTF flow backfill: once a second, reads the RTF flow underlay of
 * loaded overworld chunks around the player that have none stored yet, and
 * queues those chunks for a re-mesh.
 */
public final class RTFFlowClientSweep {
    private RTFFlowClientSweep() {}

    /** Ticks between sweeps. */
    private static final int PERIOD_TICKS = 20;
    /** Sweep radius around the player, in chunks. */
    private static final int RADIUS_CHUNKS = 8;

    private static int tick;

    /** Call once per client tick with the local player's position. No-op
     *  off-OVERWORLD or without RTF; chunks that already have an underlay are
     *  skipped without a read. */
    public static void onClientTick(net.minecraft.world.level.Level level,
                                    net.minecraft.core.BlockPos playerPos) {
        // The counter only advances when level and position are present, so a sweep runs on every
        // 20th such call.
        if (level == null || playerPos == null || ++tick % PERIOD_TICKS != 0) return;
        if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)
                || !dev.pritavan.worldgen.compat.RTFBridge.available()) return;

        int pcx = playerPos.getX() >> 4, pcz = playerPos.getZ() >> 4;
        // 17 × 17 = 289 chunks per sweep, centred on the player's chunk.
        for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++)
            for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
                int cx = pcx + dx, cz = pcz + dz;
                // a harvested chunk costs one map lookup
                if (RTFFlowUnderlay.has(true, cx, cz)) continue;
                net.minecraft.world.level.chunk.LevelChunk c =
                        level.getChunkSource().getChunk(cx, cz, false);
                if (c == null) continue; // not loaded
                byte[] u = dev.pritavan.worldgen.compat.RTFBridge.flowUnderlay(c);
                // Nothing is stored on null, so the chunk is read again on the next sweep.
                if (u != null) {
                    RTFFlowUnderlay.put(true, cx, cz, u);
                    dev.pritavan.flow.FlowRemeshQueue.enqueue(cx, cz);
                }
            }
    }
}
