// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

/** A fluid that spreads: sources feed flowing cells one amount lower per step, falling cells hold 8. */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;

    protected FlowingFluid() {
        registerDefaultState(stateDefinition.any().setValue(FALLING, false));
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    protected abstract boolean canConvertToSource(Level level);

    protected abstract int getSlopeFindDistance(LevelReader level);

    protected abstract int getDropOff(LevelReader level);

    public FluidState getFlowing(int amount, boolean falling) {
        return getFlowing().defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState().setValue(FALLING, falling);
    }

    @Override
    public Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
        double dx = 0.0;
        double dz = 0.0;
        float own = getOwnHeight(state);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            FluidState other = level.getFluidState(next);
            if (!other.isEmpty() && !other.getType().isSame(this)) continue;
            float height = other.getOwnHeight();
            float diff = 0.0F;
            if (height == 0.0F) {
                if (!level.getBlockState(next).blocksMotion()) {
                    FluidState below = level.getFluidState(next.below());
                    if (below.getType().isSame(this) && below.getOwnHeight() > 0.0F) {
                        diff = own - (below.getOwnHeight() - 0.8888889F);
                    }
                }
            } else {
                diff = own - height;
            }
            dx += direction.getStepX() * diff;
            dz += direction.getStepZ() * diff;
        }
        Vec3 flow = new Vec3(dx, 0.0, dz);
        // Every falling state gets the downward pull here, added before normalizing, whereas the
        // game adds it only beside a solid face and after normalizing the sideways flow.
        if (state.getValue(FALLING)) flow = new Vec3(flow.x, flow.y - 6.0, flow.z);
        return flow.lengthSqr() == 0.0 ? Vec3.ZERO : flow.normalize();
    }

    @Override
    public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType().isSame(this) ? 1.0F : state.getOwnHeight();
    }

    @Override
    public float getOwnHeight(FluidState state) {
        return state.getAmount() / 9.0F;
    }

    public int getLegacyLevel(FluidState state) {
        if (state.isSource()) return 0;
        return 8 - Math.min(state.getAmount(), 8) + (state.getValue(FALLING) ? 8 : 0);
    }

    @Override
    protected void tick(Level level, BlockPos pos, FluidState state) {
        if (!state.isSource()) {
            FluidState updated = getNewLiquid(level, pos, level.getBlockState(pos));
            if (updated.isEmpty()) {
                state = updated;
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else if (updated != state) {
                state = updated;
                level.setBlock(pos, updated.createLegacyBlock(), Block.UPDATE_ALL);
                // Uses the plain tick delay, where the game asks getSpreadDelay with the old and
                // new states.
                level.scheduleTick(pos, updated.getType(), getTickDelay(level));
            }
        }
        spread(level, pos, state);
    }

    protected void spread(Level level, BlockPos pos, FluidState state) {
        if (state.isEmpty()) return;
        BlockState here = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        FluidState belowFluid = belowState.getFluidState();
        FluidState down = getNewLiquid(level, below, belowState);
        if (canSpreadTo(level, pos, here, Direction.DOWN, below, belowState, belowFluid, down.getType())) {
            spreadTo(level, below, belowState, Direction.DOWN, down);
            if (sourceNeighborCount(level, pos) >= 3) spreadToSides(level, pos, state, here);
        } else if (state.isSource() || !isWaterHole(level, down.getType(), pos, here, below, belowState)) {
            spreadToSides(level, pos, state, here);
        }
    }

    /**
     * None of the neighbour tests in this class check whether the touching faces of two blocks
     * seal each other off, as the game's canPassThroughWall does, so partial blocks never stop a
     * step here.
     */
    private void spreadToSides(Level level, BlockPos pos, FluidState state, BlockState here) {
        int amount = state.getValue(FALLING) ? 7 : state.getAmount() - getDropOff(level);
        if (amount <= 0) return;
        int best = Integer.MAX_VALUE;
        int[] distance = new int[4];
        Direction[] directions = new Direction[4];
        int n = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            BlockState nextState = level.getBlockState(next);
            if (!canPassThrough(level, next, nextState)) continue;
            BlockState underNext = level.getBlockState(next.below());
            int d = isWaterHole(level, this, next, nextState, next.below(), underNext)
                    ? 0 : slopeDistance(level, next, 1, direction.getOpposite());
            directions[n] = direction;
            distance[n++] = d;
            best = Math.min(best, d);
        }
        for (int i = 0; i < n; i++) {
            if (distance[i] != best) continue;
            BlockPos next = pos.relative(directions[i]);
            BlockState nextState = level.getBlockState(next);
            FluidState made = getNewLiquid(level, next, nextState);
            if (canSpreadTo(level, pos, here, directions[i], next, nextState, nextState.getFluidState(), made.getType())) {
                spreadTo(level, next, nextState, directions[i], made);
            }
        }
    }

    /**
     * Searches afresh at every step, without the game's per-spread caches of block states and hole
     * results.
     */
    private int slopeDistance(LevelReader level, BlockPos pos, int depth, Direction from) {
        int best = 1000;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction == from) continue;
            BlockPos next = pos.relative(direction);
            BlockState nextState = level.getBlockState(next);
            if (!canPassThrough(level, next, nextState)) continue;
            if (isWaterHole(level, this, next, nextState, next.below(), level.getBlockState(next.below()))) return depth;
            if (depth < getSlopeFindDistance(level)) {
                best = Math.min(best, slopeDistance(level, next, depth + 1, direction.getOpposite()));
            }
        }
        return best;
    }

    private boolean canPassThrough(BlockGetter level, BlockPos pos, BlockState state) {
        FluidState fluid = state.getFluidState();
        boolean ownSource = fluid.getType().isSame(this) && fluid.isSource();
        return !ownSource && canHoldFluid(level, pos, state);
    }

    private int sourceNeighborCount(LevelReader level, BlockPos pos) {
        int count = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            FluidState fluid = level.getFluidState(pos.relative(direction));
            if (fluid.getType().isSame(this) && fluid.isSource()) count++;
        }
        return count;
    }

    private boolean isWaterHole(BlockGetter level, Fluid fluid, BlockPos pos, BlockState state,
                                BlockPos belowPos, BlockState belowState) {
        // The fluid argument goes unused here, whereas the game passes it on to its hold check.
        if (belowState.getFluidState().getType().isSame(this)) return true;
        return canHoldFluid(level, belowPos, belowState);
    }

    /**
     * Any liquid container counts without being asked whether it accepts this fluid, and doors,
     * signs, ladders, portals and the other blocks the game excludes are not turned away.
     */
    private static boolean canHoldFluid(BlockGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof LiquidBlockContainer || !state.blocksMotion();
    }

    protected FluidState getNewLiquid(Level level, BlockPos pos, BlockState blockState) {
        int amount = 0;
        int sources = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            FluidState neighbour = level.getBlockState(pos.relative(direction)).getFluidState();
            if (neighbour.getType().isSame(this)) {
                if (neighbour.isSource()) sources++;
                amount = Math.max(amount, neighbour.getAmount());
            }
        }
        if (sources >= 2 && canConvertToSource(level)) {
            BlockState below = level.getBlockState(pos.below());
            FluidState belowFluid = below.getFluidState();
            if (below.isSolid() || belowFluid.getType().isSame(this) && belowFluid.isSource()) return getSource(false);
        }
        FluidState above = level.getBlockState(pos.above()).getFluidState();
        if (!above.isEmpty() && above.getType().isSame(this)) return getFlowing(8, true);
        int left = amount - getDropOff(level);
        return left <= 0 ? Fluids.EMPTY.defaultFluidState() : getFlowing(left, false);
    }

    protected boolean canSpreadTo(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction,
                                  BlockPos toPos, BlockState toState, FluidState toFluid, Fluid fluid) {
        // Stands in for the target fluid's own replacement check; in the game, lava of enough
        // height can be replaced by water from any side, which this rule never allows.
        boolean replaceable = toFluid.isEmpty() || direction == Direction.DOWN && !toFluid.getType().isSame(fluid);
        return replaceable && canHoldFluid(level, toPos, toState);
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluidState) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            container.placeLiquid(level, pos, state, fluidState);
        } else {
            // Overwrites a non-air block without the game's before-destroying hook, so the hook's
            // effects, such as dropping the block's items, never happen here.
            level.setBlock(pos, fluidState.createLegacyBlock(), Block.UPDATE_ALL);
        }
    }
}
