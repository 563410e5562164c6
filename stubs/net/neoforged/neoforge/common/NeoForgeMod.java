// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE =
            DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, ResourceLocation.withDefaultNamespace("water"));
    public static final DeferredHolder<FluidType, FluidType> EMPTY_TYPE =
            DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, ResourceLocation.withDefaultNamespace("empty"));

    static {
        // Water's fluid type is NeoForge's own entry, there from the start.
        Registry.register(NeoForgeRegistries.FLUID_TYPES, WATER_TYPE.getKey(),
                new FluidType(FluidType.Properties.create().motionScale(0.014)));
        // The empty fluid's type: nothing to be pushed by.
        Registry.register(NeoForgeRegistries.FLUID_TYPES, EMPTY_TYPE.getKey(),
                new FluidType(FluidType.Properties.create().motionScale(0.0)));
    }

    private NeoForgeMod() {
    }
}
