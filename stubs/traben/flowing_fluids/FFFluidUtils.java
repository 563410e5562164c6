// Stand-in for Flowing Fluids: written from PritaVan's callers, not the real class.
package traben.flowing_fluids;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

// Finite fluid amounts, in eighths of a block: taking from, adding to and moving the fluid of connected cells.
public final class FFFluidUtils {
    private static final int FULL = 8;
    private static final int MAX_CONNECTED = 64;
    private static int flowSounds;

    private FFFluidUtils() {
    }

    public static int removeAmountFromFluidAtPosWithRemainder(LevelAccessor level, BlockPos pos, Fluid fluid, int amount) {
        FluidState state = level.getFluidState(pos);
        if (state.isEmpty() || !state.getType().isSame(fluid)) return amount;
        int take = Math.min(state.getAmount(), amount);
        setAmount(level, pos, fluid, state.getAmount() - take);
        return amount - take;
    }

    public static int addAmountToFluidAtPosWithRemainder(LevelAccessor level, BlockPos pos, Fluid fluid, int amount) {
        FluidState state = level.getFluidState(pos);
        if (!state.isEmpty() && !state.getType().isSame(fluid)) return amount;
        int have = state.isEmpty() ? 0 : state.getAmount();
        int put = Math.min(FULL - have, amount);
        setAmount(level, pos, fluid, have + put);
        return amount - put;
    }

    public static boolean canFitIntoFluid(Fluid fluid, FluidState into, int amount) {
        if (into.isEmpty()) return amount <= FULL;
        return into.getType().isSame(fluid) && into.getAmount() + amount <= FULL;
    }

    // Spreads the amount over the cells connected to pos, then runs the place action; returns what did not fit.
    public static int placeConnectedFluidAmountAndPlaceActionAndNotify(LevelAccessor level, BlockPos pos, Fluid fluid,
            int amount, Runnable placeAction) {
        FluidState start = level.getFluidState(pos);
        if (!start.isEmpty() && !start.getType().isSame(fluid)) return amount;
        int left = amount;
        for (BlockPos p : connected(level, pos, fluid, false)) {
            if (left <= 0) break;
            left = addAmountToFluidAtPosWithRemainder(level, p, fluid, left);
        }
        placeAction.run();
        return left;
    }

    // As above, but the start cell itself is skipped when ignoreStart is set.
    public static int placeConnectedFluidAmountAndPlaceActionCanIgnoreStart(LevelAccessor level, BlockPos pos, Fluid fluid,
            int amount, boolean ignoreStart, Runnable placeAction) {
        FluidState start = level.getFluidState(pos);
        if (!ignoreStart && !start.isEmpty() && !start.getType().isSame(fluid)) return amount;
        int left = amount;
        for (BlockPos p : connected(level, pos, fluid, ignoreStart)) {
            if (left <= 0) break;
            left = addAmountToFluidAtPosWithRemainder(level, p, fluid, left);
        }
        placeAction.run();
        return left;
    }

    // Takes up to amount from the cells connected to pos, runs the remove action when all of it was found.
    public static boolean collectConnectedFluidAmountAndRemoveAction(LevelAccessor level, BlockPos pos, Fluid fluid,
            int amount, Runnable removeAction) {
        FluidState start = level.getFluidState(pos);
        if (start.isEmpty() || !start.getType().isSame(fluid)) return false;
        int found = 0;
        List<BlockPos> cells = connected(level, pos, fluid, false);
        for (BlockPos p : cells) found += level.getFluidState(p).getAmount();
        if (found < amount) return false;
        int left = amount;
        for (BlockPos p : cells) {
            if (left <= 0) break;
            left = removeAmountFromFluidAtPosWithRemainder(level, p, fluid, left);
        }
        removeAction.run();
        return true;
    }

    // Moves the fluid out of a cell about to be filled by a block, into the horizontal neighbours that can hold it.
    public static void displaceFluids(LevelAccessor level, BlockPos pos, FluidState displaced) {
        if (displaced.isEmpty()) return;
        Fluid fluid = displaced.getType();
        int left = displaced.getAmount();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (left <= 0) break;
            BlockPos n = pos.relative(d);
            FluidState there = level.getFluidState(n);
            boolean holds = there.isEmpty() ? level.getBlockState(n).canBeReplaced() : there.getType().isSame(fluid);
            if (holds) left = addAmountToFluidAtPosWithRemainder(level, n, fluid, left);
        }
    }

    // A flow sound is due when the fluid moves into a cell that held none of it.
    public static void playFlowSound(LevelAccessor level, BlockPos pos, FluidState from, FluidState to) {
        if (to.isEmpty() || !to.getType().isSame(from.getType())) flowSounds++;
    }

    public static int flowSounds() {
        return flowSounds;
    }

    private static List<BlockPos> connected(LevelAccessor level, BlockPos pos, Fluid fluid, boolean skipStart) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(pos);
        seen.add(pos);
        while (!queue.isEmpty() && out.size() < MAX_CONNECTED) {
            BlockPos p = queue.poll();
            if (!(skipStart && p.equals(pos))) out.add(p);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                FluidState s = level.getFluidState(n);
                if (!s.isEmpty() && s.getType().isSame(fluid) && seen.add(n)) queue.add(n);
            }
        }
        return out;
    }

    private static void setAmount(LevelAccessor level, BlockPos pos, Fluid fluid, int amount) {
        FluidState state;
        if (amount <= 0) state = Fluids.EMPTY.defaultFluidState();
        else if (!(fluid instanceof FlowingFluid flowing)) state = fluid.defaultFluidState();
        else state = amount >= FULL ? flowing.getSource(false) : flowing.getFlowing(amount, false);
        level.setBlock(pos, state.createLegacyBlock(), 3);
    }
}
