package dev.pritavan.compat;

import dev.pritavan.RainCount;
import dev.pritavan.client.CascadeBudget;
import dev.pritavan.flow.StreamFlowGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** Spawns cascade particles from the Effective and Particular mods, when installed, at the open
 *  sides of a water cell. */
public final class CascadeBridge {
    private CascadeBridge() {}

    /** Whether the column at {@code pos} carries this mod's stream flow, or the fluid at
     *  {@code pos} is one of this mod's fluids. */
    public static boolean ours(BlockGetter level, BlockPos pos) {
        // Any result other than -1 counts as a stream column, so the fluid lookup below runs only
        // for columns without stream flow.
        if (StreamFlowGrid.angleForPhysics(level, pos.getX(), pos.getZ()) != StreamFlowGrid.NONE) {
            return true;
        }
        FluidState fs = level.getFluidState(pos);
        return !fs.isEmpty()
            && "pritavan".equals(BuiltInRegistries.FLUID.getKey(fs.getType()).getNamespace());
    }

    /** Spawns cascade particles on the open sides of {@code (x,y,z)}; {@code fallHeight} scales
     *  their speed. Returns the number spawned, 0 when disabled or no cascade particle is
     *  available, or -1 when the particle budget refused the cell. */
    public static int fireAt(Level level, int x, int y, int z, int fallHeight) {
        return fireAt(level, x, y, z, fallHeight, false);
    }

    /** {@code fromScan} is passed on to the rain counters together with the number spawned. */
    public static int fireAt(Level level, int x, int y, int z, int fallHeight, boolean fromScan) {
        if (RainCount.bridgeOff) {
            return 0;
        }
        ParticleOptions effective = effectiveCascade();
        ParticleOptions particular = ParticularCompat.cascade();
        if (effective == null && particular == null) {
            return 0;
        }
        // The budget is claimed before the neighbour lookups, so a refused cell costs no fluid
        // reads. Returning -1 keeps a refusal apart from a cell that spawned nothing.
        if (!CascadeBudget.claim(level, x, y, z)) {
            return -1;
        }

        int made = 0;
        // Bit k of the mask is side k of EDGE_DX/EDGE_DZ, so 15 sets all four bits.
        int sides = openSides(level, x, y, z);
        if (sides == 0) {
            sides = 15; // no open side: spray on all four
        }
        RandomSource random = level.getRandom();
        // Taller fall -> more force, capped at a four-block drop.
        double strength = 0.8 + 0.3 * Math.min(fallHeight, 4);
        for (int k = 0; k < 4; k++) {
            if ((sides & (1 << k)) == 0) {
                continue;
            }
            int dx = EDGE_DX[k], dz = EDGE_DZ[k];
            double along = (random.nextDouble() - 0.5) * 0.7;
            // The particle sits 0.55 from the cell centre along the side's axis, just past the
            // block face. The ±0.35 jitter applies only along the face.
            double px = x + 0.5 + dx * 0.55 + (dx == 0 ? along : 0.0);
            double pz = z + 0.5 + dz * 0.55 + (dz == 0 ? along : 0.0);
            double py = y + 0.9 + random.nextDouble() * 0.15;
            // Outward speed is 0.04 to 0.1 times strength. With strength 2.0 that is 0.08 to 0.2.
            double out = (0.4 + random.nextDouble() * 0.6) * strength / 10.0;
            double vy = random.nextDouble() * strength / 10.0;
            if (effective != null) {
                level.addParticle(effective, px, py, pz, dx * out, vy, dz * out);
                made++;
            }
            if (particular != null) {
                // Particular's spray at half speed.
                level.addParticle(particular, px, py, pz, dx * out * 0.5, vy * 0.5, dz * out * 0.5);
                made++;
            }
        }
        // Each particle counts, so one call spends at most 8 (four sides, two mods).
        CascadeBudget.spend(made);
        RainCount.bridge(fromScan, made);
        return made;
    }

    /**
     * Side order is +x, -x, +z, -z. Index k matches bit k of the side mask.
     */
    private static final int[] EDGE_DX = {1, -1, 0, 0};
    private static final int[] EDGE_DZ = {0, 0, 1, -1};

    /** Bitmask over the four horizontal sides of {@code (x,y,z)}: a side is open when it holds
     *  fluid and the fluid above that neighbour is not falling. */
    private static int openSides(Level level, int x, int y, int z) {
        int mask = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int k = 0; k < 4; k++) {
            int nx = x + EDGE_DX[k], nz = z + EDGE_DZ[k];
            FluidState side = level.getFluidState(p.set(nx, y, nz));
            if (side.isEmpty()) {
                continue;
            }
            // Vanilla falls already show the waterfall; only thin (still-flowing) edges splash.
            FluidState above = level.getFluidState(p.set(nx, y + 1, nz));
            boolean falling = above.hasProperty(FlowingFluid.FALLING) && above.getValue(FlowingFluid.FALLING);
            if (!falling) {
                mask |= 1 << k;
            }
        }
        return mask;
    }

    // Resolved once on first use.
    private static final ResourceLocation EFFECTIVE_CASCADE_ID =
        ResourceLocation.fromNamespaceAndPath("effective", "cascade");
    private static boolean effectiveParticleResolved;
    private static ParticleOptions effectiveCascadeParticle;

    private static ParticleOptions effectiveCascade() {
        if (!effectiveParticleResolved) {
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(EFFECTIVE_CASCADE_ID);
            // A null lookup fails the instanceof test, so null is cached as "no particle".
            effectiveCascadeParticle = type instanceof ParticleOptions po ? po : null;
            // The result is cached even when it is null, so a type registered after the first call
            // is never picked up.
            effectiveParticleResolved = true;
        }
        return effectiveCascadeParticle;
    }
}
