package dev.pritavan.worldgen;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.flow.FlowTrace;
import dev.pritavan.flow.RawFlowTiles;
import dev.pritavan.flow.StreamFlowGrid;
import java.util.Arrays;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * River water placement feature.
 */
public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {

    private static final boolean DEBUG = false;
    private static final int CHUNK_SIZE = 16;

    /**
     * Persist the tile's column flow field (direction scaled by speed, water
     * surface and bed heights) to {@link RawFlowTiles}.
     *
     * <p>Best-effort: any runtime failure is swallowed so it never aborts
     * terrain generation.
     */
    private static void storeFlowTiles(int originX, int originZ, ColumnPlan[] p) {
        try {
            byte[] dxs = new byte[256], dzs = new byte[256];
            short[] ys = new short[256], bed = new short[256];
            Arrays.fill(ys, Short.MIN_VALUE); // unflowed
            Arrays.fill(bed, Short.MIN_VALUE);
            // Only the first 256 plans are stored, even if the array is longer.
            for (int i = 0; i < p.length && i < dxs.length; i++) {
                ColumnPlan c = p[i];
                if (c == null || !StreamFlowGrid.carriesFlow(c)) continue;
                // The column stores a direction; scale it to the int8
                // [-127,127] range carrying the speed (speed in [0,2]).
                double dx = c.fluidFlowDirX(), dz = c.fluidFlowDirZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len < 0.5) continue; // too short a vector — treated as unflowed
                // Maps speed 0..2 onto vector length 0..127. Direction (3,4) has len 5, so speed 1
                // gives mag 12.7, bytes 38 and 51, length about 63.5.
                double mag = 127.0 * (c.speed() / 2.0) / len;
                dxs[i] = (byte) Math.round(dx * mag);
                dzs[i] = (byte) Math.round(dz * mag);
                int waterSurfaceY = c.waterSurfaceY();
                // A surface outside the short range is stored as the unflowed marker rather than
                // wrapped.
                ys[i] = waterSurfaceY >= Short.MIN_VALUE && waterSurfaceY <= Short.MAX_VALUE
                        ? (short) waterSurfaceY : Short.MIN_VALUE;
                // Clamping to ±32767 keeps Short.MIN_VALUE free as the unflowed marker.
                bed[i] = (short) Math.max(-32767, Math.min(32767, c.bedY()));
            }
            // Shifting by 4 turns block origins into chunk coordinates, flooring for negative
            // values too.
            RawFlowTiles.put(originX >> 4, originZ >> 4,
                    new RawFlowTiles.Tile(dxs, dzs, ys, bed));
            FlowTrace.tilesFromCarve.incrementAndGet();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns true if, along any row or column of the chunk (including the
     * border to the neighbouring chunk), at least three consecutive adjacent
     * cell pairs touching water differ in terrain surface height by 3 or more.
     */
    private static boolean hasRiverEdge(WorldGenLevel level, int originX, int originZ, int[] waterGrid) {
        int gridSize = CHUNK_SIZE + 2;
        int[] surf = new int[gridSize * gridSize];
        for (int dx = -1; dx <= CHUNK_SIZE; dx++) {
            for (int dz = -1; dz <= CHUNK_SIZE; dz++) {
                int wx = originX + dx;
                int wz = originZ + dz;
                // Offsetting by one lets the -1 border map to index 0 of the 18x18 grid.
                surf[(dx + 1) * gridSize + (dz + 1)] = terrainSurfaceY(level, wx, wz);
            }
        }
        int slopeThreshold = 3;
        int minRun = 3;
        for (int horizontal = 0; horizontal < 2; horizontal++) {
            // Line -1 pairs the neighbouring chunk's row with row 0.
            for (int line = -1; line <= CHUNK_SIZE - 1; line++) {
                int run = 0;
                for (int along = 0; along < CHUNK_SIZE; along++) {
                    int ax = horizontal == 0 ? along : line;
                    int az = horizontal == 0 ? line : along;
                    int bx = horizontal == 0 ? along : line + 1;
                    int bz = horizontal == 0 ? line + 1 : along;
                    boolean aWet = isWaterCell(waterGrid, ax, az);
                    boolean bWet = isWaterCell(waterGrid, bx, bz);
                    // The neighbour cell never counts as wet, so a border pair counts only when
                    // its inside cell has water.
                    if (!aWet && !bWet) {
                        run = 0;
                        continue;
                    }
                    int aSurf = surf[(ax + 1) * gridSize + (az + 1)];
                    int bSurf = surf[(bx + 1) * gridSize + (bz + 1)];
                    if (Math.abs(aSurf - bSurf) >= slopeThreshold) {
                        run++;
                        if (run >= minRun) return true;
                    } else {
                        // Any gentle or dry pair resets the run, so only three steep pairs in a
                        // row match.
                        run = 0;
                    }
                }
            }
        }
        return false;
    }

    /** True if the chunk-local cell lies inside the chunk and has water. */
    private static boolean isWaterCell(int[] waterGrid, int x, int z) {
        if (x < 0 || x >= CHUNK_SIZE || z < 0 || z >= CHUNK_SIZE) return false;
        // The water grid is read x-major, 16 cells per x.
        return waterGrid[x * CHUNK_SIZE + z] > 0;
    }

}
