// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.material;

/** A map colour: an id and an RGB value. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor CLAY = new MapColor(9, 10791096);
    public static final MapColor ICE = new MapColor(5, 10526975);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor COLOR_ORANGE = new MapColor(15, 14188339);
    public static final MapColor COLOR_RED = new MapColor(28, 10040115);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 8339378);
    public static final MapColor TERRACOTTA_CYAN = new MapColor(46, 5725276);
    public static final MapColor PODZOL = new MapColor(34, 8476209);

    public final int id;
    public final int col;

    /**
     * Takes any id here, unlike the game's constructor, which rejects ids outside 0 to 63 and
     * records each colour in a table by id.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
