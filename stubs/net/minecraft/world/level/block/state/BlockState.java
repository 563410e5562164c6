// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;

public class BlockState extends StateHolder<Block, BlockState> {
    /** {"Name": "minecraft:oak_log", "Properties": {"axis": "y"}}; properties left out keep the default. */
    public static final Codec<BlockState> CODEC = Codec.of((ops, json) -> {
        // Decoding reads only a Gson JSON tree; Minecraft's state codec works through any
        // DynamicOps, such as NBT.
        if (!json.isJsonObject() || !json.getAsJsonObject().has("Name")) return DataResult.error(() -> "Not a block state: " + json);
        JsonObject object = json.getAsJsonObject();
        String name = object.get("Name").getAsString();
        ResourceLocation id = ResourceLocation.tryParse(name);
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) return DataResult.error(() -> "Unknown block: " + name);
        BlockState state = block.defaultBlockState();
        if (object.has("Properties")) {
            for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("Properties").entrySet()) {
                Property<?> property = block.getStateDefinition().getProperty(e.getKey());
                if (property == null) return DataResult.error(() -> "Unknown property " + e.getKey() + " of " + name);
                BlockState next = with(state, property, e.getValue().getAsString());
                if (next == null) return DataResult.error(() -> "Bad value " + e.getValue() + " for " + e.getKey() + " of " + name);
                state = next;
            }
        }
        return DataResult.success(state);
    }, (ops, state) -> {
        JsonObject out = new JsonObject();
        out.addProperty("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getProperties().isEmpty()) {
            JsonObject props = new JsonObject();
            for (Property<?> property : state.getProperties()) props.addProperty(property.getName(), nameOf(state, property));
            out.add("Properties", props);
        }
        return DataResult.success(out);
    });

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null);
    }

    private static <T extends Comparable<T>> String nameOf(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }


    public BlockState(Block owner, StateDefinition<Block, ?> definition, int index) {
        super(owner, definition, index);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    /** Solid to movement: has collision and is not a liquid (plants, air, water and thin layers are not). */
    public boolean blocksMotion() {
        // Minecraft also counts slabs, stairs and similar large partial shapes as solid and
        // excludes cobweb and bamboo sapling; here only full non-liquid collision counts.
        return owner.hasFullCollision(this) && !owner.properties().liquid;
    }

    public boolean isSolid() {
        return blocksMotion();
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return owner.hasFullCollision(this);
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        // Position and direction are ignored, so all faces agree; Minecraft tests the named face,
        // so a bottom slab is sturdy below only.
        return owner.hasFullCollision(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

}
