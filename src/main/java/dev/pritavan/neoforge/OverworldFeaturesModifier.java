/*
 * Adds a set of placed features at one decoration step to chosen biomes: those named in its own
 * data and those that OverworldBiomes counts as overworld for the running server. Its data form
 * has three required fields, biomes, features and step, read by the codec that SERIALIZERS
 * registers as add_features_overworld under the pritavan namespace. register must attach
 * SERIALIZERS to the mod event bus before CODEC or codec() can resolve. modify acts only in the
 * ADD phase, adding each listed feature to the biome's generation settings at the given step.
 */
package dev.pritavan.neoforge;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pritavan.worldgen.OverworldBiomes;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.BiomeGenerationSettingsBuilder;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A biome modifier that adds placed features, in the ADD phase, to the listed biomes and to any
 * biome {@link OverworldBiomes} counts as overworld for the current server.
 */
public record OverworldFeaturesModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features,
                                        GenerationStep.Decoration step) implements BiomeModifier {

    /**
     * The serializer is registered under the pritavan namespace. CODEC resolves only after
     * register has been called with the mod event bus.
     */
    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS,
                    "pritavan");

    /**
     * fieldOf makes all three fields required, so data missing any of them fails to decode; the
     * fields map to the record components in constructor order.
     */
    public static final DeferredHolder<MapCodec<? extends BiomeModifier>, MapCodec<OverworldFeaturesModifier>> CODEC =
            SERIALIZERS.register("add_features_overworld", () -> RecordCodecBuilder.mapCodec(instance ->
                    instance.group(
                            Biome.LIST_CODEC.fieldOf("biomes").forGetter(OverworldFeaturesModifier::biomes),
                            PlacedFeature.LIST_CODEC.fieldOf("features").forGetter(OverworldFeaturesModifier::features),
                            GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(OverworldFeaturesModifier::step)
                    ).apply(instance, OverworldFeaturesModifier::new)));

    /**
     * The deferred entries are created when the mod bus fires its registry events, so this has to
     * run during mod construction.
     */
    public static void register(IEventBus modEventBus) {
        SERIALIZERS.register(modEventBus);
    }

    /**
     * Reached for every biome in every phase, so the checks below decide when anything is added.
     */
    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Other phases return at once, so each modifier adds its features in a single pass.
        if (phase != Phase.ADD) return;
        // The listed set is checked first; OverworldBiomes is consulted only for biomes outside
        // it, with whatever server ServerLifecycleHooks reports at that moment.
        if (!biomes.contains(biome)
                && !OverworldBiomes.contains(ServerLifecycleHooks.getCurrentServer(), biome)) return;
        BiomeGenerationSettingsBuilder settings = builder.getGenerationSettings();
        // Features are added one by one in the set's iteration order, all at the same step.
        features.forEach(f -> settings.addFeature(step, f));
    }

    /**
     * Must return the serializer registered above so the modifier can be encoded again under the
     * same type.
     */
    @Override
    public MapCodec<? extends BiomeModifier> codec() {
        return CODEC.get();
    }
}
