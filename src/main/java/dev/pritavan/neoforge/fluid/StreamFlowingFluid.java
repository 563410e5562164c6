/*
 * Defines the source and flowing stream fluids. They act as vanilla water (same fluid type, and
 * stream and water count as the same fluid) but compute their own flow vector and spread into
 * waterloggable containers. getFlow in both variants passes the vanilla result through resolve.
 * Blocks in a calm basin near vanilla water get zero flow, and a noticeable vanilla flow is kept.
 * Otherwise the direction stored in the block's FLOW property, or its neighbours' average, is
 * used, scaled by the grid speed. Outside a real Level, compat switches may keep the vanilla flow
 * or put a render fallback flow in its place.
 */
package dev.pritavan.neoforge.fluid;

import dev.pritavan.compat.FrostWalkerWater;
import dev.pritavan.compat.PhysicsModCompat;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.WaterFluid;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * Flowing stream fluid. Uses vanilla water's fluid type and counts as the same
 * fluid as water, but has its own fluid + block and its own flow resolution.
 */
public final class StreamFlowingFluid {
    /**
     * Upper bound on calm-basin reach and the side length of the square column cells that
     * calmReach hashes, so any reach of 1..3 can be met by a distance search up to 3.
     */
    private static final int CALM_MAX = 3;

    private StreamFlowingFluid() {}

    /** Flow baked into our own block state. A still block (FLOW 8) takes the
     *  normalized sum of its flowing horizontal neighbours, or null if none flow. */
    private static Vec3 bakedFlow(BlockGetter level, BlockPos pos) {
        BlockState bs = level.getBlockState(pos);
        // Any block other than a stream block, vanilla water included, gives null, and the caller
        // then keeps the natural flow.
        if (!(bs.getBlock() instanceof StreamLiquidBlock)) return null;
        int f = bs.getValue(StreamLiquidBlock.FLOW);
        // Any FLOW value other than FLOW_INHERIT indexes DIRS directly as a stored horizontal
        // direction.
        if (f != StreamLiquidBlock.FLOW_INHERIT) return StreamLiquidBlock.DIRS[f];
        double x = 0, z = 0;
        int n = 0;
        // Only horizontal neighbours that are stream blocks with a stored direction contribute;
        // inheriting neighbours and vanilla water are skipped, and nothing beyond the four
        // neighbours is looked at.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState ns = level.getBlockState(pos.relative(d));
            if (ns.getBlock() instanceof StreamLiquidBlock) {
                int nf = ns.getValue(StreamLiquidBlock.FLOW);
                if (nf != StreamLiquidBlock.FLOW_INHERIT) {
                    Vec3 nv = StreamLiquidBlock.DIRS[nf];
                    x += nv.x;
                    z += nv.z;
                    n++;
                }
            }
        }
        // The sum is normalized, so two neighbours pointing the same way give the same result as
        // one; neighbours pointing opposite ways cancel out.
        return n > 0 ? new Vec3(x, 0, z).normalize() : null;
    }

    private static Vec3 resolve(Vec3 natural, BlockGetter level, BlockPos pos) {
        Vec3 flow = resolveFlow(natural, level, pos);
        // Only when the flow has no horizontal part, the getter is not a real Level and the compat
        // switch asks for it does the grid's render fallback flow take its place; this can also
        // replace a calm-basin zero.
        if (flow.x == 0 && flow.z == 0 && !(level instanceof Level) && PhysicsModCompat.keepOceanOffStreams())
            return StreamFlowGrid.renderFallbackFlow(level, pos.getX(), pos.getY(), pos.getZ());
        return flow;
    }

    private static Vec3 resolveFlow(Vec3 natural, BlockGetter level, BlockPos pos) {
        // Outside a real Level, keep the natural flow when no render flow may be imposed.
        if (!(level instanceof Level) && PhysicsModCompat.noImposedRenderFlow())
            return natural;

        // Calm basins: still within a deterministic per-grid-cell radius of
        // vanilla water along an axis.
        int d = axisDistToVanillaWater(level, pos, CALM_MAX);
        // d is -1 when no vanilla water lies within CALM_MAX, so such blocks are never calm.
        // Example: water two blocks east gives d = 2, which is calm only if this column's cell
        // reach is 2 or 3. The check runs before the natural-flow test, so it wins even over
        // vanilla flow.
        if (d > 0 && d <= calmReach(pos.getX(), pos.getZ())) return Vec3.ZERO;

        // A vanilla flow with squared length above 1e-6 is used as is; the baked direction only
        // fills in where vanilla gives next to nothing.
        if (natural.lengthSqr() > 1.0e-6) return natural;

        Vec3 baked = bakedFlow(level, pos);
        // With no stored or inherited direction, the near-zero natural flow is returned.
        if (baked == null) return natural;
        double sp = StreamFlowGrid.speedForPhysics(level, pos.getX(), pos.getY(), pos.getZ());
        // A speed of exactly 1.0 skips the scaling; otherwise, for example, 0.5 halves the baked
        // vector.
        return sp == 1.0 ? baked : baked.scale(sp); // speed scales the baked path too
    }

    /** Deterministic per-grid-cell calm-basin mouth distance (1..CALM_MAX). */
    private static int calmReach(int x, int z) {
        // floorDiv maps x and z to 3-wide cell indices (x = -1 goes to cell -1, x = 0..2 to cell
        // 0), so all columns in one 3x3 cell share a reach; the products wrap on int overflow.
        int h = Math.floorDiv(x, CALM_MAX) * 0x165667b1 + Math.floorDiv(z, CALM_MAX) * 0x27d4eb2f;
        h = (h ^ (h >>> 13)) * 1274126177;
        // floorMod of the unsigned-shifted hash gives 0..2, so the reach is always 1..CALM_MAX.
        return 1 + Math.floorMod(h >>> 8, CALM_MAX);
    }

    /** Axis distance (1..max) to a vanilla-water neighbour, or -1 beyond max. Our
     *  own blocks are never counted. */
    private static int axisDistToVanillaWater(BlockGetter level, BlockPos pos, int max) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Radii are tried in increasing order, so the nearest axis hit wins; diagonal positions
        // and other heights are never checked. Example: water only at x - 3 returns 3.
        for (int r = 1; r <= max; r++) {
            if (isVanillaWater(level, m.set(x + r, y, z)) || isVanillaWater(level, m.set(x - r, y, z))
                    || isVanillaWater(level, m.set(x, y, z + r)) || isVanillaWater(level, m.set(x, y, z - r)))
                return r;
        }
        return -1;
    }

    private static boolean isVanillaWater(BlockGetter level, BlockPos pos) {
        BlockState ns = level.getBlockState(pos);
        // Stream blocks are excluded explicitly, so they never count even if their fluid state is
        // water-tagged; any other water-tagged fluid state counts.
        return !(ns.getBlock() instanceof StreamLiquidBlock) && ns.getFluidState().is(FluidTags.WATER);
    }

    /**
     * The stream block placed for a stream fluid state carries the legacy level in LEVEL and
     * FLOW_INHERIT, so it takes its direction from its neighbours until one is stored.
     */
    private static net.minecraft.world.level.block.state.BlockState legacyBlock(int level) {
        return StreamFluids.STREAM_BLOCK.get().defaultBlockState()
            .setValue(LiquidBlock.LEVEL, level)
            .setValue(StreamLiquidBlock.FLOW, StreamLiquidBlock.FLOW_INHERIT);
    }

    /**
     * Maps each stream fluid to its vanilla water counterpart so container checks that expect
     * water accept it; other fluids pass through unchanged.
     */
    private static Fluid waterEquivalent(Fluid fluid) {
        if (fluid == StreamFluids.SOURCE.get()) return Fluids.WATER;
        if (fluid == StreamFluids.FLOWING.get()) return Fluids.FLOWING_WATER;
        return fluid;
    }

    /**
     * Returns true whenever the target is a liquid container, even if neither placement succeeds,
     * so the caller skips the vanilla spread there. A refused stream source is retried as a
     * vanilla water source; a refused flowing stream is not retried.
     */
    private static boolean spreadIntoContainer(LevelAccessor level, BlockPos pos,
                                               net.minecraft.world.level.block.state.BlockState state, FluidState fluidState) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            if (!container.placeLiquid(level, pos, state, fluidState) && fluidState.isSource())
                container.placeLiquid(level, pos, state, Fluids.WATER.defaultFluidState());
            return true;
        }
        return false;
    }

    /**
     * Source variant; unlike Flowing, it also reports vanilla water's registry holder while a
     * Frost Walker retry is open.
     */
    public static final class Source extends WaterFluid.Source {
        @Override public FluidType getFluidType() { return NeoForgeMod.WATER_TYPE.value(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        /**
         * Stream and vanilla water fluids count as one fluid in both directions, so they merge
         * with and replace each other like water.
         */
        @Override public boolean isSame(Fluid fluid) {
            return fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()
                || fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER;
        }
        /** While a Frost Walker retry is open on this thread, a stream source reads as water. */
        @Override public Holder.Reference<Fluid> builtInRegistryHolder() {
            return FrostWalkerWater.isOpen() ? Fluids.WATER.builtInRegistryHolder() : super.builtInRegistryHolder();
        }
        /**
         * Places the stream block with inherited flow rather than a vanilla water block.
         */
        @Override public net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) {
            return StreamFlowingFluid.legacyBlock(getLegacyLevel(state));
        }
        @Override public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return resolve(super.getFlow(level, pos, state), level, pos);
        }
        @Override protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, net.minecraft.world.level.block.state.BlockState fromState,
                                                Direction direction, BlockPos toPos, net.minecraft.world.level.block.state.BlockState toState,
                                                FluidState toFluid, Fluid fluid) {
            // The water-equivalent retry applies only to container targets; for any other block,
            // the stream fluid's own answer stands.
            return super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid)
                || toState.getBlock() instanceof LiquidBlockContainer && super.canSpreadTo(level, fromPos, fromState,
                    direction, toPos, toState, toFluid, waterEquivalent(fluid));
        }
        @Override protected void spreadTo(LevelAccessor level, BlockPos pos,
                                          net.minecraft.world.level.block.state.BlockState state, Direction direction,
                                          FluidState fluidState) {
            // Containers are handled entirely by spreadIntoContainer; only non-container targets
            // reach the vanilla spread.
            if (!spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, direction, fluidState);
        }
    }

    /**
     * Flowing variant with the same overrides as Source, apart from the Frost Walker
     * registry-holder switch.
     */
    public static final class Flowing extends WaterFluid.Flowing {
        @Override public FluidType getFluidType() { return NeoForgeMod.WATER_TYPE.value(); }
        @Override public Fluid getFlowing() { return StreamFluids.FLOWING.get(); }
        @Override public Fluid getSource() { return StreamFluids.SOURCE.get(); }
        @Override public boolean isSame(Fluid fluid) {
            return fluid == StreamFluids.SOURCE.get() || fluid == StreamFluids.FLOWING.get()
                || fluid == Fluids.WATER || fluid == Fluids.FLOWING_WATER;
        }
        @Override public net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) {
            return StreamFlowingFluid.legacyBlock(getLegacyLevel(state));
        }
        @Override public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            return resolve(super.getFlow(level, pos, state), level, pos);
        }
        @Override protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, net.minecraft.world.level.block.state.BlockState fromState,
                                                Direction direction, BlockPos toPos, net.minecraft.world.level.block.state.BlockState toState,
                                                FluidState toFluid, Fluid fluid) {
            return super.canSpreadTo(level, fromPos, fromState, direction, toPos, toState, toFluid, fluid)
                || toState.getBlock() instanceof LiquidBlockContainer && super.canSpreadTo(level, fromPos, fromState,
                    direction, toPos, toState, toFluid, waterEquivalent(fluid));
        }
        @Override protected void spreadTo(LevelAccessor level, BlockPos pos,
                                          net.minecraft.world.level.block.state.BlockState state, Direction direction,
                                          FluidState fluidState) {
            if (!spreadIntoContainer(level, pos, state, fluidState))
                super.spreadTo(level, pos, state, direction, fluidState);
        }
    }
}
