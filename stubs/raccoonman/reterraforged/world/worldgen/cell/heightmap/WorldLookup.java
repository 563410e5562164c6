// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen.cell.heightmap;

import raccoonman.reterraforged.world.worldgen.cell.Cell;
import raccoonman.reterraforged.world.worldgen.cell.terrain.TerrainType;

// Rolling plains cut by rivers that wind along x, 512 blocks apart.
public class WorldLookup {
    private static final double RIVER_HALF_WIDTH = 6.0;

    private final double phase;

    public WorldLookup(long seed) {
        this.phase = (seed & 0xFFFF) / 65536.0 * Math.PI * 2.0;
    }

    /**
     * The position goes into a fixed formula here and load is ignored, unlike ReTerraForged, which
     * samples its configured noise.
     */
    public void applyCell(Cell cell, int x, int z, boolean load) {
        float land = (float) (0.30 + 0.06 * Math.sin(x * 0.011 + phase) * Math.cos(z * 0.013 - phase));
        double centre = Math.floorMod((long) Math.floor(z + 60.0 * Math.sin(x * 0.01 + phase)), 512L) - 256.0;
        double off = Math.abs(centre);
        if (off < RIVER_HALF_WIDTH) {
            cell.terrain = TerrainType.RIVER;
            cell.riverWaterLevel = land - 0.01F;
            cell.height = land - 0.02F - (float) (0.01 * (1.0 - off / RIVER_HALF_WIDTH));
        } else {
            cell.terrain = TerrainType.PLAINS;
            cell.riverWaterLevel = 0.0F;
            cell.height = land;
        }
    }
}
