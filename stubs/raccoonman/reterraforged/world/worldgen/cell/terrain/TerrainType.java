// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen.cell.terrain;

public final class TerrainType {
    public static final TerrainType NONE = new TerrainType("none");
    public static final TerrainType PLAINS = new TerrainType("plains");
    public static final TerrainType RIVER = new TerrainType("river");

    private final String name;

    private TerrainType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
