// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The stand-in overworld: five noises and a height of x and z made from them.
 * Surface height = 64 + 56 * continents + 24 * |ridges| * clamp(1 - erosion, 0.2, 1.6) * clamp(20 * continents, 0, 1):
 * continents below about -0.02 are sea, the ridge term makes hills inland with valleys along its zero
 * line, erosion flattens them.
 * Final density = height - y (solid below the surface).
 */
public final class NoiseRouterData {
    public static final ResourceKey<NormalNoise.NoiseParameters> CONTINENTALNESS = noiseKey("continentalness");
    public static final ResourceKey<NormalNoise.NoiseParameters> EROSION = noiseKey("erosion");
    public static final ResourceKey<NormalNoise.NoiseParameters> RIDGE = noiseKey("ridge");
    public static final ResourceKey<NormalNoise.NoiseParameters> TEMPERATURE = noiseKey("temperature");
    public static final ResourceKey<NormalNoise.NoiseParameters> VEGETATION = noiseKey("vegetation");

    public static final ResourceKey<DensityFunction> CONTINENTS = functionKey("overworld/continents");
    public static final ResourceKey<DensityFunction> EROSION_FN = functionKey("overworld/erosion");
    public static final ResourceKey<DensityFunction> RIDGES = functionKey("overworld/ridges");
    public static final ResourceKey<DensityFunction> HEIGHT = functionKey("overworld/height");

    private NoiseRouterData() {}

    private static ResourceKey<NormalNoise.NoiseParameters> noiseKey(String name) {
        return ResourceKey.create(Registries.NOISE, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    private static ResourceKey<DensityFunction> functionKey(String name) {
        return ResourceKey.create(Registries.DENSITY_FUNCTION, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    /**
     * These octaves and amplitudes are fewer and simpler than those of Minecraft's overworld
     * noises, so sampled values differ from the game's.
     */
    public static void bootstrapNoises(Registry<NormalNoise.NoiseParameters> noises) {
        Registry.register(noises, CONTINENTALNESS, new NormalNoise.NoiseParameters(-10, 1.0, 1.0, 1.0, 1.0));
        Registry.register(noises, EROSION, new NormalNoise.NoiseParameters(-9, 1.0, 1.0, 1.0));
        Registry.register(noises, RIDGE, new NormalNoise.NoiseParameters(-8, 1.0, 1.0, 1.0));
        Registry.register(noises, TEMPERATURE, new NormalNoise.NoiseParameters(-10, 1.0, 1.0));
        Registry.register(noises, VEGETATION, new NormalNoise.NoiseParameters(-9, 1.0, 1.0));
    }

    /** Registers the overworld's shared functions and returns its router, whose parts refer to them. */
    public static NoiseRouter overworld(Registry<DensityFunction> functions, Registry<NormalNoise.NoiseParameters> noises) {
        DensityFunction continents = DensityFunctions.noise(noises.getHolderOrThrow(CONTINENTALNESS));
        DensityFunction erosion = DensityFunctions.noise(noises.getHolderOrThrow(EROSION));
        DensityFunction ridges = DensityFunctions.noise(noises.getHolderOrThrow(RIDGE));
        Holder<DensityFunction> continentsRef = Registry.registerForHolder(functions, CONTINENTS.location(), continents);
        Holder<DensityFunction> erosionRef = Registry.registerForHolder(functions, EROSION_FN.location(), erosion);
        Holder<DensityFunction> ridgesRef = Registry.registerForHolder(functions, RIDGES.location(), ridges);
        DensityFunction flattening = DensityFunctions.clamp(
                DensityFunctions.add(DensityFunctions.constant(1.0),
                        DensityFunctions.mul(DensityFunctions.constant(-1.0), DensityFunctions.holder(erosionRef))), 0.2, 1.6);
        DensityFunction inland = DensityFunctions.clamp(
                DensityFunctions.mul(DensityFunctions.constant(20.0), DensityFunctions.holder(continentsRef)), 0.0, 1.0);
        DensityFunction hills = DensityFunctions.mul(DensityFunctions.mul(DensityFunctions.mul(DensityFunctions.constant(24.0),
                DensityFunctions.map(DensityFunctions.holder(ridgesRef), DensityFunctions.Mapped.Type.ABS)), flattening), inland);
        DensityFunction height = DensityFunctions.add(DensityFunctions.add(DensityFunctions.constant(64.0),
                DensityFunctions.mul(DensityFunctions.constant(56.0), DensityFunctions.holder(continentsRef))), hills);
        Holder<DensityFunction> heightRef = Registry.registerForHolder(functions, HEIGHT.location(), height);
        // A plain height-minus-y field with no caves, unlike Minecraft's overworld final density,
        // which also carves caves from further noises.
        DensityFunction finalDensity = DensityFunctions.add(DensityFunctions.holder(heightRef),
                DensityFunctions.yClampedGradient(-64, 320, 64.0, -320.0));
        // Depth is the bare y gradient here, whereas Minecraft's overworld adds the terrain offset
        // to it, so this sampler sees one depth per y everywhere.
        return new NoiseRouter(
                DensityFunctions.noise(noises.getHolderOrThrow(TEMPERATURE)),
                DensityFunctions.noise(noises.getHolderOrThrow(VEGETATION)),
                DensityFunctions.holder(continentsRef),
                DensityFunctions.holder(erosionRef),
                DensityFunctions.yClampedGradient(-64, 320, 1.5, -1.5),
                DensityFunctions.holder(ridgesRef),
                finalDensity);
    }
}
