// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature with the placement modifiers that pick where it goes. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
    /** {"feature": configured feature id or inline, "placement": [modifiers]}. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.of(PlacedFeature::readFeature, PlacedFeature::writeFeature).fieldOf("feature").forGetter(PlacedFeature::feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::placement)
    ).apply(i, PlacedFeature::new));
    public static final Codec<HolderSet<PlacedFeature>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.PLACED_FEATURE);

    /**
     * Reads the feature field only as JSON here, unlike the game's codec, which decodes it from
     * any data format.
     */
    private static DataResult<Holder<ConfiguredFeature<?, ?>>> readFeature(DynamicOps<?> ops, JsonElement json) {
        if (!json.isJsonPrimitive()) return ConfiguredFeature.DIRECT_CODEC.read(ops, json).map(Holder::direct);
        ResourceLocation id = ResourceLocation.tryParse(json.getAsString());
        if (id == null) return DataResult.error(() -> "Not an id: " + json);
        Optional<HolderGetter<ConfiguredFeature<?, ?>>> getter = RegistryOps.getterFor(ops, Registries.CONFIGURED_FEATURE);
        if (getter.isEmpty()) return DataResult.error(() -> "No configured feature registry to read " + id);
        return getter.get().get(ResourceKey.create(Registries.CONFIGURED_FEATURE, id))
                .<DataResult<Holder<ConfiguredFeature<?, ?>>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown configured feature: " + id));
    }

    private static DataResult<JsonElement> writeFeature(DynamicOps<?> ops, Holder<ConfiguredFeature<?, ?>> feature) {
        return feature.unwrapKey().<DataResult<JsonElement>>map(key -> DataResult.success(new JsonPrimitive(key.location().toString())))
                .orElseGet(() -> ConfiguredFeature.DIRECT_CODEC.write(ops, feature.value()));
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.empty()), random, origin);
    }

    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        }
        ConfiguredFeature<?, ?> configured = feature.value();
        AtomicBoolean placed = new AtomicBoolean();
        positions.forEach(pos -> {
            if (configured.place(context.getLevel(), context.generator(), random, pos)) placed.set(true);
        });
        return placed.get();
    }
}
