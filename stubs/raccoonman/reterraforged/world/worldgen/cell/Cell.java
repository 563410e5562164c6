// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen.cell;

import raccoonman.reterraforged.world.worldgen.cell.terrain.TerrainType;

// One column's terrain, filled in by WorldLookup; heights are fractions of the world height.
public class Cell {
    public float height;
    public TerrainType terrain = TerrainType.NONE;
    public float riverWaterLevel;

    public Cell() {
    }
}
