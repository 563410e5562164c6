// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;

/** A biome: climate (temperature, downfall, precipitation), colours, spawn settings and placed features. */
public final class Biome {
    /** A data-pack biome: climate and colours (spawners, carvers and features are not read). */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(b -> b.climateSettings.downfall()),
            RecordCodecBuilder.<BiomeSpecialEffects>create(e -> e.group(
                    Codec.INT.fieldOf("water_color").forGetter(BiomeSpecialEffects::waterColor),
                    Codec.INT.optionalFieldOf("grass_color").forGetter(BiomeSpecialEffects::grassColorOverride),
                    Codec.INT.optionalFieldOf("foliage_color").forGetter(BiomeSpecialEffects::foliageColorOverride)
            ).apply(e, BiomeSpecialEffects::new)).fieldOf("effects").forGetter(Biome::getSpecialEffects)
    ).apply(i, (precipitation, temperature, downfall, effects) -> new BiomeBuilder().hasPrecipitation(precipitation)
            .temperature(temperature).downfall(downfall).specialEffects(effects).build()));
    public static final Codec<HolderSet<Biome>> LIST_CODEC = RegistryCodecs.homogeneousList(Registries.BIOME);
    private static final int SNOW_LINE_BASE = 80;

    private final ClimateSettings climateSettings;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;
    private final ModifiableBiomeInfo modifiableBiomeInfo = new ModifiableBiomeInfo();
    private ModifiableBiomeInfo.BiomeInfo mergedFrom;
    private BiomeGenerationSettings merged;

    Biome(ClimateSettings climateSettings, BiomeSpecialEffects specialEffects,
          BiomeGenerationSettings generationSettings, MobSpawnSettings mobSettings) {
        this.climateSettings = climateSettings;
        this.specialEffects = specialEffects;
        this.generationSettings = generationSettings;
        this.mobSettings = mobSettings;
    }

    /**
     * Returns the biome's own settings, while NeoForge's Biome reads spawns, effects and climate
     * from modifiableBiomeInfo, so modifiers count there.
     */
    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    /** The biome's own placed features, followed per step by those the biome modifiers added. */
    public synchronized BiomeGenerationSettings getGenerationSettings() {
        ModifiableBiomeInfo.BiomeInfo info = modifiableBiomeInfo.get();
        if (info == null) return generationSettings;
        if (info != mergedFrom) {
            BiomeGenerationSettings.PlainBuilder builder = new BiomeGenerationSettings.PlainBuilder();
            for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
                if (step.ordinal() < generationSettings.features().size()) {
                    for (Holder<PlacedFeature> feature : generationSettings.features().get(step.ordinal())) builder.addFeature(step, feature);
                }
                for (Holder<PlacedFeature> feature : info.features().getOrDefault(step, List.of())) builder.addFeature(step, feature);
            }
            merged = builder.build();
            mergedFrom = info;
        }
        return merged;
    }

    public ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public boolean hasPrecipitation() {
        return climateSettings.hasPrecipitation();
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    /** Temperature at a height: it falls with altitude above the snow line base. */
    public float getTemperature(BlockPos pos) {
        float base = getBaseTemperature();
        // Minecraft also adds a temperature-noise term above the snow line and caches the result,
        // while this stub uses height alone.
        return pos.getY() > SNOW_LINE_BASE ? base - (pos.getY() - SNOW_LINE_BASE) * 0.05F / 40.0F : base;
    }

    public boolean warmEnoughToRain(BlockPos pos) {
        return getTemperature(pos) >= 0.15F;
    }

    public boolean coldEnoughToSnow(BlockPos pos) {
        return !warmEnoughToRain(pos);
    }

    public boolean shouldFreeze(LevelReader level, BlockPos pos) {
        return shouldFreeze(level, pos, true);
    }

    /** Water source at pos freezes when it is cold enough and (if asked) at the edge of open water. */
    public boolean shouldFreeze(LevelReader level, BlockPos pos, boolean mustBeAtEdge) {
        if (warmEnoughToRain(pos)) return false;
        // Minecraft also needs block light below 10 for water to freeze, while this stub ignores
        // light.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) return false;
        BlockState blockState = level.getBlockState(pos);
        FluidState fluidState = level.getFluidState(pos);
        if (fluidState.getType() == Fluids.WATER && blockState.getBlock() instanceof LiquidBlock) {
            if (!mustBeAtEdge) return true;
            boolean surrounded = true;
            for (Direction direction : Direction.Plane.HORIZONTAL) surrounded &= isWaterAt(level, pos.relative(direction));
            return !surrounded;
        }
        return false;
    }

    private static boolean isWaterAt(LevelReader level, BlockPos pos) {
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    public int getWaterColor() {
        return specialEffects.waterColor();
    }

    public int getGrassColor(double x, double z) {
        // Ignores x and z, while Minecraft applies the biome's grass colour modifier, which can
        // depend on position.
        return specialEffects.grassColorOverride().orElseGet(this::climateGrassColor);
    }

    public int getFoliageColor() {
        // Falls back to the grass colour, while Minecraft samples its foliage colour map.
        return specialEffects.foliageColorOverride().orElseGet(this::climateGrassColor);
    }

    /** Dry brown-green to lush green by temperature and downfall (both clamped to 0..1). */
    private int climateGrassColor() {
        // Minecraft samples its grass colour map texture at this temperature and downfall rather
        // than working out a formula.
        double t = Math.max(0.0, Math.min(1.0, climateSettings.temperature()));
        double d = Math.max(0.0, Math.min(1.0, climateSettings.downfall())) * t;
        int r = (int) (0xBF - 0x8F * d);
        int g = (int) (0xB7 - 0x30 * d + 0x10 * t);
        int b = (int) (0x55 - 0x20 * d);
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.max(0, b);
    }

    @Override
    public String toString() {
        return "Biome{t=" + climateSettings.temperature() + ", downfall=" + climateSettings.downfall() + "}";
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private float temperature = 0.5F;
        private float downfall = 0.5F;
        private BiomeSpecialEffects specialEffects = BiomeSpecialEffects.water(4159204);
        private MobSpawnSettings mobSpawnSettings = MobSpawnSettings.EMPTY;
        private BiomeGenerationSettings generationSettings = BiomeGenerationSettings.EMPTY;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(float downfall) {
            this.downfall = downfall;
            return this;
        }

        public BiomeBuilder specialEffects(BiomeSpecialEffects effects) {
            this.specialEffects = effects;
            return this;
        }

        public BiomeBuilder mobSpawnSettings(MobSpawnSettings settings) {
            this.mobSpawnSettings = settings;
            return this;
        }

        public BiomeBuilder generationSettings(BiomeGenerationSettings settings) {
            this.generationSettings = settings;
            return this;
        }

        /**
         * Unset values keep the defaults above, while Minecraft's BiomeBuilder throws when a
         * required parameter is missing.
         */
        public Biome build() {
            return new Biome(new ClimateSettings(hasPrecipitation, temperature, downfall), specialEffects,
                    generationSettings, mobSpawnSettings);
        }
    }
}
