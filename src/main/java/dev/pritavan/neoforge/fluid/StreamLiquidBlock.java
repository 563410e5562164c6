package dev.pritavan.neoforge.fluid;

import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.compat.FrostWalkerWater;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.particle.StreamParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * The in-world stream body: a liquid block with an extra {@link #FLOW} state (eight flow
 * directions, or {@link #FLOW_INHERIT}) that also emits the client-side stream particles.
 */
public class StreamLiquidBlock extends LiquidBlock {

    /** Eight flow directions plus {@link #FLOW_INHERIT}. */
    public static final IntegerProperty FLOW = IntegerProperty.create("flow", 0, 8);
    /** {@link #FLOW} value that counts as matching any neighbouring flow. */
    public static final int FLOW_INHERIT = 8;
    /** How many blocks above the foot of a cascade are scanned for falling water. */
    private static final int MAX_FALL_SCAN = 16;

    // Per-tick particle budget: counters reset on each new game tick, and spawn() refuses to emit
    // once particlesThisTick reaches particleBudget (unless capExempt is set).
    private static long lastParticleTick = Long.MIN_VALUE;
    private static int particlesThisTick = 0;
    private static int particleBudget = 0;
    private static boolean capExempt = false;

    // Eight horizontal unit vectors, 45 degrees apart, starting at +x.
    public static final Vec3[] DIRS = new Vec3[8];
    static {
        for (int i = 0; i < 8; i++) {
            // Index i points at i*45 degrees in the x/z plane. For example, index 2 is (0, 0, 1),
            // +z.
            double a = i * (Math.PI / 4.0);
            DIRS[i] = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        }
    }

    public StreamLiquidBlock(FlowingFluid fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
        // The default is a source block (LEVEL 0) with flow direction 0.
        registerDefaultState(stateDefinition.any()
                .setValue(LEVEL, 0)
                .setValue(FLOW, 0));
    }

    /** While a Frost Walker retry is open on this thread, stream water reads as water. */
    @Override
    public Holder.Reference<Block> builtInRegistryHolder() {
        return FrostWalkerWater.isOpen() ? Blocks.WATER.builtInRegistryHolder() : super.builtInRegistryHolder();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent adds LEVEL. FLOW must also be on the definition before the constructor's
        // registerDefaultState sets it.
        super.createBlockStateDefinition(builder);
        builder.add(FLOW);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Bubbles off → emit nothing.
        if (StreamsConfigNeo.streamBubbles() == 0) { return; }
        // No particle rate → skip the whole body.
        if (StreamsConfigNeo.particleRate() <= 0) { return; }
        // Reset the per-tick particle budget on a new game tick.
        long now = level.getGameTime();
        // Long.MIN_VALUE guarantees the first call resets the counter. The budget itself is
        // re-read on every call, so a config change takes effect at once.
        if (now != lastParticleTick) {
            lastParticleTick = now;
            particlesThisTick = 0;
        }
        particleBudget = StreamsConfigNeo.maxStreamParticles();

        Vec3 flow = state.getFluidState().getFlow(level, pos);
        double fx = flow.x;
        double fz = flow.z;
        double horiz = Math.sqrt(fx * fx + fz * fz);
        // Flows below this length are left unnormalized. fx and fz then stay near zero, so drift
        // velocities vanish instead of blowing up from dividing by a tiny length.
        if (horiz > 1.0E-4) {
            fx /= horiz;
            fz /= horiz;
        }

        boolean spill = state.getValue(LEVEL) != 0; // any non-source level
        // One random point inside the block column is shared by every particle emitted in this
        // call.
        double cx = pos.getX() + random.nextDouble();
        double cz = pos.getZ() + random.nextDouble();

        // The cascade effects below ignore the per-tick cap whenever a budget is configured.
        capExempt = particleBudget > 0;

        FluidState thisF  = state.getFluidState();
        FluidState aboveF = level.getFluidState(pos.above());
        FluidState belowF = level.getFluidState(pos.below());
        boolean thisFall  = thisF.hasProperty(FlowingFluid.FALLING)  && thisF.getValue(FlowingFluid.FALLING);
        boolean aboveFall = aboveF.hasProperty(FlowingFluid.FALLING) && aboveF.getValue(FlowingFluid.FALLING);
        boolean belowFall = belowF.hasProperty(FlowingFluid.FALLING) && belowF.getValue(FlowingFluid.FALLING);
        boolean cascadeTop = aboveFall && !belowFall;

        // Walk the column UP to count how many falling blocks feed this cascade.
        int dropLen = 0;
        if (cascadeTop) {
            // With a falling foot, the loop counts the foot itself. So dropLen is at most 17 here,
            // and at most 16 otherwise. Example: a still foot under three falling blocks gives 3.
            int step = thisFall ? 0 : 1; // a non-falling foot starts counting one block higher
            for (int d = step; d <= MAX_FALL_SCAN; d++) {
                FluidState fAt = level.getFluidState(pos.above(d));
                if (!fAt.hasProperty(FlowingFluid.FALLING) || !fAt.getValue(FlowingFluid.FALLING)) { break; }
                dropLen++;
            }
        }
        // A cascade top with only one falling block above counts as a short drop and gets only the
        // light splashes.
        boolean majorCascade = cascadeTop && dropLen >= 2;
        boolean fallColumn = thisFall && (aboveFall || belowFall);

        // --- waterfall impact at the foot of a cascade ---
        if (majorCascade) {
            double impY = pos.getY() + 0.9;
            ParticleOptions plume = ParticleTypes.CLOUD;
            // foam only when the Cascade bridge reports 0 for this impact
            if (random.nextInt(9) < dropLen
                    && CascadeBridge.fireAt(level, pos.getX(), pos.getY(), pos.getZ(), dropLen) == 0) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, plume, cx + ox, impY + random.nextDouble() * 0.2, cz + oz,
                        fx * 0.04 + ox * 0.15, 0.04 + random.nextDouble() * 0.06, fz * 0.04 + oz * 0.15);
            }
            if (random.nextInt(2) == 0) {
                double ox = (random.nextDouble() - 0.5) * 0.6;
                double oz = (random.nextDouble() - 0.5) * 0.6;
                spawn(level, ParticleTypes.SPLASH, cx + ox, impY + random.nextDouble() * 0.2, cz + oz,
                        fx * 0.08 + ox * 0.5, 0.16 + random.nextDouble() * 0.24, fz * 0.08 + oz * 0.5);
            }
        } else if (fallColumn) {
            // inside a falling column: occasional splash on the face.
            if (random.nextInt(6) == 0) {
                spawn(level, ParticleTypes.SPLASH, cx, pos.getY() + 0.6, cz,
                        fx * 0.06, 0.06 + random.nextDouble() * 0.1, fz * 0.06);
            }
        } else if (cascadeTop) {
            // short drop: light surface splashes only.
            if (random.nextInt(3) == 0) {
                spawn(level, ParticleTypes.SPLASH, cx, pos.getY() + 0.5, cz,
                        fx * 0.06, 0.08 + random.nextDouble() * 0.08, fz * 0.06);
            }
            if (random.nextInt(10) == 0) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double out = 0.08 * (0.4 + random.nextDouble() * 0.8);
                spawn(level,
                        StreamParticles.STREAM_SPLASH.get(),
                        cx, pos.getY() + 0.5, cz,
                        Math.cos(a) * out, 0.05 + random.nextDouble() * 0.06, Math.sin(a) * out);
            }
        }

        if (majorCascade) {
            // radial spray ring, growing with the fall height.
            double impY = pos.getY() + 1.0;
            // Example: dropLen 4 gives 7 drops at power 0.34. The cap of 28 is reached at dropLen
            // 16.
            int spray = Math.min((int) (dropLen * 1.75), 28);
            double power = 0.22 + dropLen * 0.03;
            for (int i = 0; i < spray; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double out = power * (0.5 + random.nextDouble() * 0.7);
                double ox = Math.cos(a);
                double oz = Math.sin(a);
                spawn(level, ParticleTypes.SPLASH,
                        cx + ox * 0.2, impY + random.nextDouble() * 0.2, cz + oz * 0.2,
                        ox * out, 0.3 + random.nextDouble() * 0.3, oz * out);
            }
        }

        if (majorCascade) {
            // low burst of stream splashes around the foot.
            int burst = Math.min((int) ((8 + dropLen * 2) * 1.75), 70);
            double power = 0.18 + dropLen * 0.04;
            for (int i = 0; i < burst; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double out = power * (0.4 + random.nextDouble() * 0.8);
                double ox = Math.cos(a);
                double oz = Math.sin(a);
                spawn(level, StreamParticles.STREAM_SPLASH.get(),
                        cx + ox * 0.25, pos.getY() + 0.6 + random.nextDouble() * 0.3, cz + oz * 0.25,
                        ox * out, 0.06 + random.nextDouble() * 0.08, oz * out);
            }
        }

        capExempt = false;

        // ---- surface particles (only with nothing above) ----
        if (!aboveF.isEmpty()) { return; }
        double drift = spill ? 0.16 : 0.1;
        // Spilling water bubbles three times as often (1 in 14) as source water (1 in 42).
        if (random.nextInt(spill ? 14 : 42) == 0) { // bubbles come in clumps of 2-4
            int swarm = 2 + random.nextInt(3);
            for (int n = 0; n < swarm; n++) {
                spawn(level, StreamParticles.STREAM_BUBBLE.get(),
                        cx + (random.nextDouble() - 0.5) * 0.4, pos.getY() + 0.8, cz + (random.nextDouble() - 0.5) * 0.4,
                        fx * drift, 0.0, fz * drift);
            }
        }
        // floating debris, only when enabled in the config.
        if (StreamsConfigNeo.streamDebris() && random.nextInt(357) == 0) {
            spawn(level, StreamParticles.STREAM_LEAF.get(),
                    cx, pos.getY() + 0.9, cz, fx * drift, 0.0, fz * drift);
        }
        if (StreamsConfigNeo.streamDebris() && random.nextInt(9600) == 0) {
            spawn(level, StreamParticles.STREAM_STICK.get(),
                    cx, pos.getY() + 0.9, cz, fx * drift, 0.0, fz * drift);
        }
        // spill splash where the block ahead along the flow isn't stream fluid.
        if (spill && horiz > 1.0E-4) {
            // Rounding the unit flow vector picks the neighbour ahead. A diagonal flow (about
            // 0.707, 0.707) rounds to the diagonal block.
            int ax = (int) Math.round(fx);
            int az = (int) Math.round(fz);
            if (ax != 0 || az != 0) {
                FluidState aheadF = level.getFluidState(pos.offset(ax, 0, az));
                boolean ahead = aheadF.getType() == StreamFluids.FLOWING.get()
                        || aheadF.getType() == StreamFluids.SOURCE.get();
                if (!ahead && random.nextInt(7) == 0) {
                    spawn(level, StreamParticles.STREAM_SPLASH.get(),
                            cx + ax * 0.4, pos.getY() + 0.85, cz + az * 0.4,
                            fx * 0.12, 0.05 + random.nextDouble() * 0.07, fz * 0.12);
                }
            }
        }
        // convergence sparkle where this block faces an incompatible neighbor (flow-direction mismatch)
        int myFlow = state.getValue(FLOW);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            BlockState ns = level.getBlockState(np);
            // The instanceof test must come first: other blocks lack FLOW, and reading it from
            // them would throw. Any non-stream neighbour, including air or a bank, counts as
            // incompatible and gets sparkles.
            boolean compatible = ns.getBlock() instanceof StreamLiquidBlock
                    && (ns.getValue(FLOW) == myFlow || ns.getValue(FLOW) == FLOW_INHERIT || myFlow == FLOW_INHERIT);
            if (!compatible && random.nextInt(8) == 0) {
                double ex = cx + d.getStepX() * 0.5, ez = cz + d.getStepZ() * 0.5;
                int k = 1 + random.nextInt(2);
                for (int i = 0; i < k; i++) {
                    double a = random.nextDouble() * Math.PI * 2.0;
                    double out = 0.05 * (0.5 + random.nextDouble());
                    spawn(level, StreamParticles.STREAM_SPLASH.get(),
                            ex + (random.nextDouble() - 0.5) * 0.25, pos.getY() + 0.82,
                            ez + (random.nextDouble() - 0.5) * 0.25,
                            Math.cos(a) * out, 0.06 + random.nextDouble() * 0.08, Math.sin(a) * out);
                }
            }
        }
        // extra splashes on spilling water.
        if (spill && random.nextInt(5) == 0) {
            spawn(level, ParticleTypes.SPLASH,
                    cx, pos.getY() + 0.9, cz,
                    fx * 0.14, 0.1 + random.nextDouble() * 0.12, fz * 0.14);
        }
        if (spill && random.nextInt(8) == 0) {
            spawn(level, StreamParticles.STREAM_SPLASH.get(),
                    cx, pos.getY() + 0.7, cz,
                    fx * 0.06, 0.03 + random.nextDouble() * 0.04, fz * 0.06);
        }
    }

    /** Spawn a particle, but only if the current per-tick budget isn't already spent. */
    private static void spawn(Level level, ParticleOptions type,
                              double x, double y, double z, double vx, double vy, double vz) {
        // Exempt spawns still increment the counter, so a cascade burst can use up the budget and
        // starve later surface particles in the same tick. With a budget of 0 and no exemption,
        // every call returns here, so nothing is spawned at all.
        if (!capExempt && particlesThisTick >= particleBudget) { return; }
        particlesThisTick++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }
}
