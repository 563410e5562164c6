// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The blocks the mod, its data files and the stand-in terrain use, registered in BuiltInRegistries.BLOCK under minecraft ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F)));
    /**
     * The game gives grass its own class, which spreads onto dirt and dies back. Here it is only a
     * snowy dirt block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new SnowyDirtBlock(Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block PODZOL = register("podzol", new SnowyDirtBlock(Properties.of().mapColor(MapColor.PODZOL).strength(0.5F)));
    public static final Block MYCELIUM = register("mycelium", new SnowyDirtBlock(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.6F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).forceSolidOff()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().mapColor(MapColor.STONE).strength(0.6F)));
    public static final Block SAND = register("sand", new FallingBlock(Properties.of().mapColor(MapColor.SAND).strength(0.5F)));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(0.5F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.CLAY).strength(0.6F)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.TERRACOTTA_CYAN).strength(0.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER,
            Properties.of().mapColor(MapColor.WATER).replaceable().noCollission().liquid().strength(100.0F)));
    /**
     * Plain bushes here, while the game's short grass and fern can grow into their tall forms with
     * bone meal.
     */
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission()));
    public static final Block FERN = register("fern", new BushBlock(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollission()));
    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new TallSeagrassBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollission()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff().strength(0.1F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.2F)));
    /**
     * A plain block here, without the game's own powder snow class that lets entities sink in it.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).noCollission().strength(0.25F)));
    /**
     * No friction is set for any ice here, so it is not slippery. The game gives ice, packed and
     * frosted ice 0.98 and blue ice 0.989.
     */
    public static final Block ICE = register("ice", new IceBlock(Properties.of().mapColor(MapColor.ICE).strength(0.5F).noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(0.5F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(2.8F)));
    public static final Block FROSTED_ICE = register("frosted_ice", new IceBlock(Properties.of().mapColor(MapColor.ICE).strength(0.5F).noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F)));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.DIRT).strength(2.0F)));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(2.0F)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion()));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(Properties.of().mapColor(MapColor.SAND).strength(2.0F)));
    /**
     * Plain blocks here, while the game's mushroom blocks are their own class with a property for
     * each face.
     */
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(Properties.of().mapColor(MapColor.WOOL).strength(0.2F)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.2F)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2F)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollission()));

    private Blocks() {}

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", id), block);
    }
}
