/*
 * Declares deferred registers for the two stream fluids and the stream block under the pritavan
 * namespace and attaches them to the mod event bus. SOURCE and FLOWING are built from the
 * StreamFlowingFluid variants, which refer back to these holders. The block receives the source
 * fluid through its supplier. register must be called with the mod event bus before registration
 * runs, or no holder's get() can resolve.
 */
package dev.pritavan.neoforge.fluid;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the stream fluids (source + flowing) and the stream block. */
public final class StreamFluids {

    /**
     * The DH bridge matches block serials on this namespace, so it must stay "pritavan".
     */
    public static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(Registries.FLUID, "pritavan");

    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("pritavan");

    /**
     * Both fluid variants look each other up through these holders in getSource and getFlowing, so
     * neither may be used before registration has filled them.
     */
    public static final DeferredHolder<Fluid, FlowingFluid> SOURCE =
        FLUIDS.register("stream", StreamFlowingFluid.Source::new);

    public static final DeferredHolder<Fluid, FlowingFluid> FLOWING =
        FLUIDS.register("flowing_stream", StreamFlowingFluid.Flowing::new);

    /**
     * The supplier reads SOURCE only when the block is constructed during registration; the block
     * copies all of vanilla water's properties, with the map colour set explicitly to water.
     */
    public static final DeferredBlock<StreamLiquidBlock> STREAM_BLOCK =
        BLOCKS.register("stream", () -> new StreamLiquidBlock(SOURCE.get(), BlockBehaviour.Properties
            .ofFullCopy(Blocks.WATER).mapColor(MapColor.WATER)));

    private StreamFluids() {}

    public static void register(IEventBus modEventBus) {
        FLUIDS.register(modEventBus);
        BLOCKS.register(modEventBus);
    }
}
