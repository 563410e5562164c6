// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen;

import raccoonman.reterraforged.world.worldgen.cell.heightmap.Levels;
import raccoonman.reterraforged.world.worldgen.cell.heightmap.WorldLookup;

public class GeneratorContext {
    public final WorldLookup lookup;
    public final Levels levels;

    public GeneratorContext(long seed, int worldHeight) {
        this.lookup = new WorldLookup(seed);
        this.levels = new Levels(worldHeight);
    }
}
