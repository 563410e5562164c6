// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen.cell.heightmap;

// Scales the generator's fractional heights to blocks.
public class Levels {
    public final int terrainScaleFactor;

    public Levels(int terrainScaleFactor) {
        this.terrainScaleFactor = terrainScaleFactor;
    }
}
