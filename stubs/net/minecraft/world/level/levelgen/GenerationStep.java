// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

public final class GenerationStep {
    private GenerationStep() {}

    public enum Decoration {
        RAW_GENERATION,
        LAKES,
        LOCAL_MODIFICATIONS,
        UNDERGROUND_STRUCTURES,
        SURFACE_STRUCTURES,
        STRONGHOLDS,
        UNDERGROUND_ORES,
        UNDERGROUND_DECORATION,
        FLUID_SPRINGS,
        VEGETAL_DECORATION,
        TOP_LAYER_MODIFICATION;

        public static final Codec<Decoration> CODEC = Codec.STRING.comapFlatMap(name -> {
            for (Decoration d : values()) if (d.getName().equals(name)) return DataResult.success(d);
            return DataResult.error(() -> "Unknown generation step: " + name);
        }, Decoration::getName);

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
