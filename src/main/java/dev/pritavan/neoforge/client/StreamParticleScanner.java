package dev.pritavan.neoforge.client;

import dev.pritavan.Constants;
import dev.pritavan.RainCount;
import dev.pritavan.client.SprayBudget;
import dev.pritavan.client.SprayCull;
import dev.pritavan.client.StreamAudio;
import dev.pritavan.compat.CascadeBridge;
import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.neoforge.particle.StreamParticles;
import dev.pritavan.neoforge.particle.StreamSplashParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side stream particles. Surface motes, debris and spray are emitted around the player
 * wherever the shared flow grid reports a current; speed and direction are read from the grid's
 * angle byte. Separately, a sparse column scan finds the feet of falling water and sprays there,
 * with size and rate tapered by distance.
 */
public final class StreamParticleScanner {

    public static SpriteSet splashSprites;
    public static SpriteSet foamSprites;

    private static final int NEAR = 16;
    private static final int SCAN_FROM = 4;
    private static final int COLUMNS_PER_TICK = 160;
    private static final int SCAN_DEPTH = 16;
    private static final int MAX_FALL_SCAN = 16;
    private static final int REF_DIST = 16;
    private static final double SIZE_EXP = 0.65;
    private static final double NEAR_RATE = 1.5;

    /** Hard per-tick ceiling on the scanner's fall spray. */
    private static final int MAX_SPAWN_PER_TICK = 1000;

    private static final int REVERIFY = 40;
    private static final int EXPIRE = 300;

    private static final RandomSource RAND = RandomSource.create();
    /**
     * Shared mutable position, also used by fluidKind. Read the fluid state right after each set;
     * a call in between may move it.
     */
    private static final BlockPos.MutableBlockPos COL = new BlockPos.MutableBlockPos();
    /** Offsets of the sparse poll grid, each {@code {dx, dz, step}}: the poll samples one hashed
     *  column inside its {@code step}×{@code step} cell. */
    private static final List<int[]> gridOffsets = new ArrayList<>();
    private static int gridRadius = -1;
    private static int scanCursor = 0;
    /** Active foot positions: key {@code BlockPos.asLong(x, y, z)} to {@code {fallHeight, lastSeen, fluidKind}}. */
    private static HashMap<Long, long[]> feet = new HashMap<>();
    private static int sweepRound = 0;
    /** Whether the current sweep found anything; an all-empty sweep counts toward the idle backoff. */
    private static boolean foundThisSweep = false;
    /** Level the scanner state belongs to; a change resets feet, sweep and idle backoff. */
    private static Object lastLevel = null;

    /** Diagnostic: particles emitted by this scanner. */
    private static int diagSpawned;
    /** Random surface probes per tick around the player. */
    private static final int SURFACE_SAMPLES = 667;

    private StreamParticleScanner() {}

    public static void onClientTick() {
        // Total kill switch.
        if (RainCount.particlesOff) return;
        if (!RainCount.ON) {
            tick();
            return;
        }
        long t0 = System.nanoTime();
        int before = diagSpawned;
        tick();
        // The count covers both the surface motes and the fall spray spawned during this tick.
        RainCount.scan(System.nanoTime() - t0, diagSpawned - before);
        publishFeet();
    }

    /** Diagnostic: publish the feet count and the tallest foot. */
    private static void publishFeet() {
        RainCount.footCount = feet.size();
        int bestH = -1;
        long bestP = 0;
        for (var e : feet.entrySet()) {
            // Slot 0 is the fall height. bestH starts at -1, so an empty map publishes -1 and
            // position 0.
            int h = (int) e.getValue()[0];
            if (h > bestH) {
                bestH = h;
                bestP = e.getKey();
            }
        }
        RainCount.bestFootHeight = bestH;
        RainCount.bestFoot = bestP;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null || mc.isPaused()) return;
        double ambience = StreamsConfigNeo.waterAmbience();
        boolean audio = ambience > 0;
        // 0 turns stream particles off; 2 and above add current drift to the surface motes.
        int mode = StreamsConfigNeo.streamBubbles();
        // Surface motes run before the mode check so the audio path still gets its pass.
        surfaceFlowEmit(level, player, mode, audio);
        StreamAudio.tick(level, player, feet, audio, ambience);
        if (mode == 0) return;
        if (splashSprites == null || foamSprites == null) return;
        int radius = StreamsConfigNeo.streamParticleScanRadius();
        // Nothing beyond the near zone to scan: drop any stale feet.
        if (radius <= NEAR) {
            if (!feet.isEmpty()) feet.clear();
            return;
        }
        // Feet of a previous level point at columns that no longer exist.
        if (level != lastLevel) {
            feet.clear();
            scanCursor = 0;
            sweepRound = 0;
            idleSweeps = 0;
            lastLevel = level;
        }
        // Rebuilding the grid also resets scanCursor, so a radius change cannot leave the cursor
        // past the end.
        if (radius != gridRadius) buildGrid(radius);
        int cx = Mth.floor(player.getX());
        int cz = Mth.floor(player.getZ());
        long now = level.getGameTime();
        boolean vanilla = StreamsConfigNeo.particlesOnVanillaWater();
        // The baked stream fluid only counts when the config enables it.
        customFlowing = StreamsConfigNeo.bakedStreamFluid() ? StreamFluids.FLOWING.get() : null;

        // Backoff for flowless worlds: after two empty sweeps with no feet, scan only every 8th tick.
        if (idleSweeps >= 2 && feet.isEmpty() && (++throttleTick & 7) != 0) return;

        // Poll a slice of the grid each tick.
        if (!gridOffsets.isEmpty()) {
            // The clamp stops a grid smaller than 160 offsets from being swept more than once in a
            // single tick.
            int perTick = Math.min(COLUMNS_PER_TICK, gridOffsets.size());
            for (int n = 0; n < perTick; n++) {
                int[] off = gridOffsets.get(scanCursor);
                // Hashed column inside the cell, shifted each sweep so the whole cell is covered over time.
                int step = off[2];
                // floorDiv rounds toward negative infinity, so x = -1 with step 2 lands in cell
                // -1, not cell 0. Plain division would fold two cells together around the origin.
                int cellX = Math.floorDiv(cx + off[0], step);
                int cellZ = Math.floorDiv(cz + off[1], step);
                // The x pick adds sweepRound and the z pick adds sweepRound / step, so x cycles
                // through the cell every sweep and z moves one column every step sweeps. A whole
                // cell is covered after step * step sweeps; with step 2 that is 4 sweeps. floorMod
                // keeps both picks in [0, step).
                int wx = cellX * step + Math.floorMod(cellHash(cellX, cellZ, 0x9E3779B9) + sweepRound, step);
                int wz = cellZ * step + Math.floorMod(cellHash(cellX, cellZ, 0x85EBCA6B) + sweepRound / step, step);
                int[] foot = scanColumn(level, wx, wz, vanilla);
                if (foot != null) {
                    idleSweeps = 0;
                    foundThisSweep = true;
                    feet.put(BlockPos.asLong(foot[0], foot[1], foot[2]), new long[]{foot[3], now, foot[4]});
                }
                if (++scanCursor >= gridOffsets.size()) {
                    scanCursor = 0;
                    sweepRound++;
                    // A sweep is idle only if it found nothing and no feet remain.
                    if (!foundThisSweep && feet.isEmpty()) idleSweeps = Math.min(idleSweeps + 1, 100);
                    foundThisSweep = false;
                }
            }
        }

        // For example, radius 64 gives (64 / 16)^0.65 ≈ 2.46, the largest lod any foot may reach.
        double maxScale = Math.pow(radius / (double) REF_DIST, SIZE_EXP);
        double m = StreamsConfigNeo.particleSize();
        double rate = StreamsConfigNeo.particleRate();
        // The shared ceiling, adjusted for weather.
        int spawnLimit = SprayBudget.inWeather(Math.min(MAX_SPAWN_PER_TICK, StreamsConfigNeo.maxStreamParticles()), level);
        // Horizontal view direction, used to cull spray behind the player.
        Vec3 look = player.getViewVector(1.0F);
        double lookX = look.x;
        double lookZ = look.z;
        double lookLen = Math.sqrt(lookX * lookX + lookZ * lookZ);
        int spawned = 0;
        // Moved feet are re-keyed after iteration instead of mutating the map inside the loop.
        List<long[]> moved = null;

        Iterator<Map.Entry<Long, long[]>> it = feet.entrySet().iterator();
        // When the budget runs out, the remaining feet in iteration order are not drawn, expired
        // or rechecked this tick.
        while (it.hasNext() && spawned < spawnLimit) {
            Map.Entry<Long, long[]> e = it.next();
            long[] val = e.getValue();
            // Expiry runs before the distance test, so out-of-range feet still age out. 300 ticks
            // is 15 seconds at 20 ticks per second.
            if (now - val[1] > EXPIRE) {
                it.remove();
                continue;
            }
            long key = e.getKey();
            int fx = BlockPos.getX(key);
            int fy = BlockPos.getY(key);
            int fz = BlockPos.getZ(key);
            double dx = fx + 0.5 - player.getX();
            double dz = fz + 0.5 - player.getZ();
            double d2 = dx * dx + dz * dz;
            // Vanilla falls (kind 2) show from 4 blocks in; baked stream falls only past the near zone.
            double minD = (int) val[2] == 2 ? SCAN_FROM : NEAR;
            double maxD = radius + SCAN_FROM;
            if (d2 < minD * minD || d2 > maxD * maxD) continue;
            double d = Math.sqrt(d2);
            // Periodic rescan: drop vanished feet, re-key moved ones, refresh the rest.
            if (now - val[1] > REVERIFY) {
                int[] again = scanColumn(level, fx, fz, vanilla);
                if (again == null) {
                    it.remove();
                    continue;
                }
                if (again[1] != fy) {
                    it.remove();
                    if (moved == null) moved = new ArrayList<>();
                    // The layout is {newKey, height, lastSeen, kind}; the re-key loop below strips
                    // the key back into the {height, lastSeen, kind} layout of feet.
                    moved.add(new long[]{BlockPos.asLong(again[0], again[1], again[2]), again[3], now, again[4]});
                    continue;
                }
                val[0] = again[3];
                val[1] = now;
                val[2] = again[4];
            }
            if (SprayCull.behind(dx, dz, d, lookX, lookZ, lookLen)) continue;
            // Farther feet get larger particles, up to maxScale, at a correspondingly lower rate.
            double lod = Mth.clamp(Math.pow(d / REF_DIST, SIZE_EXP), 1.0, maxScale);
            double scale = lod * m;
            double localRate = Math.min(1.0, NEAR_RATE / (lod * lod));
            // Dividing by m² makes a larger particle size setting spawn fewer particles, which
            // keeps the covered area roughly even.
            double normalized = localRate * rate / (m * m);
            int made = emit(mc, level, fx, fy, fz, (int) val[0], (float) scale, normalized, spawnLimit - spawned);
            spawned += made;
            diagSpawned += made;
        }
        if (moved != null) {
            for (long[] mv : moved) {
                feet.put(mv[0], new long[]{mv[1], mv[2], mv[3]});
            }
        }
    }

    // ---- surface flow particles ----------------------------------------------------------

    /** The game tick the surface budget was last reset. */
    private static long surfaceTick = -1;
    private static int surfaceSpawned = 0;
    private static Object particleCheckLevel;
    private static boolean particlesAvailable;
    private static final int BAND_REACH = 48;

    /** Whether the stream particle types are registered; checked once per level. */
    private static boolean particlesAvailable(ClientLevel level) {
        if (particleCheckLevel == level) return particlesAvailable;
        particleCheckLevel = level;
        particlesAvailable = StreamParticles.STREAM_BUBBLE.isBound() && StreamParticles.STREAM_SPLASH.isBound()
            && StreamParticles.STREAM_FOAM.isBound() && StreamParticles.STREAM_LEAF.isBound()
            && StreamParticles.STREAM_STICK.isBound();
        if (!particlesAvailable) Constants.LOG.info("Stream spray is unavailable on this server, so stream water stays still. Nothing else changes.");
        return particlesAvailable;
    }

    /** Random probes within 16 blocks of the player; water surfaces on the flow grid emit motes. */
    private static void surfaceFlowEmit(ClientLevel level, LocalPlayer player, int mode, boolean audio) {
        long now = level.getGameTime();
        // Starting surfaceTick at -1 makes the first call reset the budget.
        if (now != surfaceTick) {
            surfaceTick = now;
            surfaceSpawned = 0;
        }
        // The budget is checked once per probe before emitSurfaceAt, so one probe can go past cap
        // by the few particles it spawns. It does not use the MAX_SPAWN_PER_TICK ceiling.
        int cap = SprayBudget.inWeather(StreamsConfigNeo.maxStreamParticles(), level);
        boolean particles = mode != 0 && particlesAvailable(level);
        if (!particles && !audio) return;
        boolean debris = StreamsConfigNeo.streamDebris();
        double drift = mode >= 2 ? 0.13 : 0.0;
        double pxd = player.getX();
        double pyd = player.getY();
        double pzd = player.getZ();
        int px0 = Mth.floor(pxd);
        int py0 = Mth.floor(pyd);
        int pz0 = Mth.floor(pzd);
        for (int i = 0; i < SURFACE_SAMPLES; i++) {
            // Offsets span [-16, 16] on each axis, a cube of 35937 blocks; 667 probes sample about
            // 1.9% of it per tick.
            int x = px0 + RAND.nextInt(33) - 16;
            int y = py0 + RAND.nextInt(33) - 16;
            int z = pz0 + RAND.nextInt(33) - 16;
            byte angle = ClientFlowGrids.angleAt(x, z);
            if (angle == StreamFlowGrid.NONE) continue;
            COL.set(x, y, z);
            if (!level.getFluidState(COL).is(FluidTags.WATER)) continue;
            // Only the top water block of a column counts as surface.
            COL.set(x, y + 1, z);
            if (level.getFluidState(COL).isEmpty() && particles && surfaceSpawned < cap) {
                emitSurfaceAt(level, x, y, z, angle, drift, debris);
            }
        }
    }

    /** Surface motes at one probed water block: bubbles, rare debris, speed-driven spray, and
     *  splashes where the flow meets a bank, a differing current or a drop ahead. */
    private static void emitSurfaceAt(ClientLevel level, int x, int y, int z,
                                       byte angle, double drift, boolean debris) {
        double fx = StreamFlowGrid.vx(angle);
        double fz = StreamFlowGrid.vz(angle);
        double sp = ClientFlowGrids.speedAt(x, z);
        double fast = Math.max(0, sp - 1.0);
        // Drift is zero below mode 2, so motes then stay in place whatever the speed.
        drift *= sp;

        double density = StreamsConfigNeo.particleRate();
        double px = x + RAND.nextDouble();
        double pz = z + RAND.nextDouble();
        // Bubble clumps drifting with the current; more frequent in faster water.
        if (RAND.nextDouble() < density * sp / 24.0) {
            int clump = 2 + RAND.nextInt(3);
            for (int i = 0; i < clump; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_BUBBLE.get(),
                    px + (RAND.nextDouble() - 0.5) * 0.4, y + 0.8, pz + (RAND.nextDouble() - 0.5) * 0.4,
                    fx * drift, 0.0, fz * drift);
            }
        }

        // Rare floating debris carried by the current.
        if (debris && RAND.nextDouble() < density / 120.0)
            surfaceSpawn(level, StreamParticles.STREAM_LEAF.get(), px, y + 0.9, pz, fx * drift, 0.0, fz * drift);
        if (debris && RAND.nextDouble() < density / 2000.0)
            surfaceSpawn(level, StreamParticles.STREAM_STICK.get(), px, y + 0.9, pz, fx * drift, 0.0, fz * drift);

        // Spray above speed 1, quadratic in the excess so calm water stays clear.
        if (fast > 0.0 && RAND.nextDouble() < density * fast * fast * 0.5) {
            int foam = 1 + RAND.nextInt(2);
            for (int i = 0; i < foam; i++) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(),
                    px + (RAND.nextDouble() - 0.5) * 0.7, y + 0.86, pz + (RAND.nextDouble() - 0.5) * 0.7,
                    fx * drift * 0.6, 0.05 + RAND.nextDouble() * 0.07, fz * drift * 0.6);
            }
        }

        // Bank contrast: a neighbour that is not water flowing the same way splashes, scaled by speed squared.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            byte na = ClientFlowGrids.angleAt(nx, nz);
            COL.set(nx, y, nz);
            boolean sameDir = na != StreamFlowGrid.NONE && level.getFluidState(COL).is(FluidTags.WATER)
                    && angleClose(na, angle);
            // At speed 1 and density 1, each non-matching side splashes with a 1/8 chance.
            if (!sameDir && RAND.nextDouble() < density * sp * sp / 8.0) {
                double bx = px + d.getStepX() * 0.5;
                double bz = pz + d.getStepZ() * 0.5;
                int flecks = 1 + RAND.nextInt(2);
                for (int i = 0; i < flecks; i++) {
                    double ang = RAND.nextDouble() * Math.PI * 2;
                    double spd = 0.05 * (0.5 + RAND.nextDouble()) * sp;
                    surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(),
                        bx + (RAND.nextDouble() - 0.5) * 0.25, y + 0.82, bz + (RAND.nextDouble() - 0.5) * 0.25,
                        Math.cos(ang) * spd, 0.06 + RAND.nextDouble() * 0.08, Math.sin(ang) * spd);
                }
            }
        }

        // No stream water directly ahead along the flow: splash forward.
        int aox = (int) Math.round(fx);
        int aoz = (int) Math.round(fz);
        if (aox != 0 || aoz != 0) {
            COL.set(x + aox, y, z + aoz);
            boolean streamAhead = ClientFlowGrids.angleAt(x + aox, z + aoz) != StreamFlowGrid.NONE
                    && level.getFluidState(COL).is(FluidTags.WATER);
            if (!streamAhead && RAND.nextDouble() < density * sp / 7.0) {
                surfaceSpawn(level, StreamParticles.STREAM_SPLASH.get(), px + aox * 0.4, y + 0.85, pz + aoz * 0.4,
                    fx * 0.12 * sp, 0.05 + RAND.nextDouble() * 0.07, fz * 0.12 * sp);
            }
        }

    }

    /** Within 32 of 256 angle steps (about 45 degrees), wrapping around. */
    private static boolean angleClose(byte a, byte b) {
        // Masking with 0xFF reads the signed bytes as 0..255. 255 and 1 differ by 254, which wraps
        // to 2 and so counts as close.
        int diff = Math.abs((a & 0xFF) - (b & 0xFF));
        if (diff > 128) diff = 256 - diff;
        return diff <= 32;
    }

    /** Counts a surface emission against the surface budget and the diagnostic tally. */
    private static void surfaceSpawn(ClientLevel level, ParticleOptions type, double x, double y, double z,
                                     double vx, double vy, double vz) {
        surfaceSpawned++;
        diagSpawned++;
        level.addParticle(type, x, y, z, vx, vy, vz);
    }

    /** Builds the sparse poll grid in 12-block rings from 4 blocks out; the cell step grows with distance. */
    private static void buildGrid(int radius) {
        gridOffsets.clear();
        final int band = 12;
        // Rings are 12 wide from 4 out, for example [4,16), [16,28) and so on, with the last one
        // clipped to radius. The half-open test puts each offset into exactly one ring.
        for (int dMin = 4; dMin < radius; dMin += band) {
            int dMax = Math.min(dMin + band, radius);
            double dMid = (dMin + dMax) * 0.5;
            // The step is chosen from the ring midpoint. With radius 64, the ring [52,64) has
            // midpoint 58 and polls every 3rd block, while rings nearer than 48 poll every 2nd.
            int step = dMid < 48.0 ? 2 : dMid < 96.0 ? 3 : dMid < 160.0 ? 5 : dMid < 320.0 ? 8 : 12;
            int dMinSq = dMin * dMin;
            int dMaxSq = dMax * dMax;
            for (int ox = -dMax; ox <= dMax; ox += step) {
                for (int oz = -dMax; oz <= dMax; oz += step) {
                    int dsq = ox * ox + oz * oz;
                    if (dsq >= dMinSq && dsq < dMaxSq) gridOffsets.add(new int[]{ox, oz, step});
                }
            }
        }
        gridRadius = radius;
        // Resetting the cursor keeps it inside the rebuilt, possibly shorter, list.
        scanCursor = 0;
    }

    /** Position-seeded multiply-xorshift hash, non-negative. */
    private static int cellHash(int x, int z, int salt) {
        // Int multiplication wraps. The final mask clears the sign bit so the result stays
        // non-negative.
        int h = x * 0x9E3779B1 ^ z * 0x85EBCA77 ^ salt;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return h & 0x7fffffff;
    }

    /** Finds a falling-water foot in the column: first below the heightmap top, then in the bands
     *  of each lower layer of the client flow grid. Returns {@code {x, y, z, height, kind}} or null. */
    private static int[] scanColumn(ClientLevel level, int x, int z, boolean vanilla) {
        int motion = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        int[] foot = scanBand(level, x, z, motion, motion - SCAN_DEPTH, vanilla);
        if (foot != null) return foot;
        byte[] g = ClientFlowGrids.gridAt(x >> 4, z >> 4);
        // Each layer of the chunk grid is 1536 bytes; index i addresses the column within a layer.
        if (g == null || g.length < StreamFlowGrid.LAYER) return null;
        int i = (x & 15) + (z & 15) * 16;
        int layers = g.length / StreamFlowGrid.LAYER;
        for (int l = 1; l < layers; l++) {
            if (g[l * StreamFlowGrid.LAYER + i] == StreamFlowGrid.NONE) continue;
            // Scan this layer's band, kept below the top scan and at most BAND_REACH blocks deep.
            int top = Math.min(motion - SCAN_DEPTH - 1, StreamFlowGrid.bandHi(g, l, i) + 1);
            int bottom = Math.max(StreamFlowGrid.bandLo(g, l, i) - 1, top - BAND_REACH);
            foot = scanBand(level, x, z, top, bottom, vanilla);
            if (foot != null) return foot;
        }
        return null;
    }

    /** Scans down for the lowest block of a falling stream with open air beside it: a foot needs
     *  falling fluid above, none below, and at least two falling blocks of height. */
    private static int[] scanBand(ClientLevel level, int x, int z, int top, int bottom, boolean vanilla) {
        // The lower bound is one above the world floor so the y - 1 probe stays inside the level.
        int floor = level.getMinBuildHeight() + 1;
        for (int y = top; y >= bottom && y >= floor; y--) {
            // A foot is a y whose block above is falling and whose block below is not; y itself
            // may be air or falling. The kind reported is that of the block above.
            int aboveKind = fluidKind(level, x, y + 1, z, vanilla);
            if (aboveKind == 0) continue;
            if (fluidKind(level, x, y - 1, z, vanilla) != 0) continue;
            boolean thisFalling = fluidKind(level, x, y, z, vanilla) != 0;
            int h = 0;
            // Counts falling blocks upward from the foot, or from the block above when the foot
            // itself is not falling. Because dy runs from 0 to MAX_FALL_SCAN inclusive, h is at
            // most 17.
            for (int dy = thisFalling ? 0 : 1; dy <= MAX_FALL_SCAN
                 && fluidKind(level, x, y + dy, z, vanilla) != 0; dy++) h++;
            // Open air is tested at the fall block above the foot, not at the foot itself.
            if (h >= 2 && fallInOpenAir(level, x, y + 1, z))
                return new int[]{x, y, z, h, aboveKind};
        }
        return null;
    }

    /** Whether any horizontal neighbour of the block is air. */
    private static boolean fallInOpenAir(ClientLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        return level.getBlockState(p.set(x + 1, y, z)).isAir() || level.getBlockState(p.set(x - 1, y, z)).isAir()
            || level.getBlockState(p.set(x, y, z + 1)).isAir() || level.getBlockState(p.set(x, y, z - 1)).isAir();
    }

    /** Kind of falling fluid the column scan treats as its own: 0 none, 1 the baked stream fluid,
     *  2 vanilla flowing water (opt-in). */
    private static int fluidKind(ClientLevel level, int x, int y, int z, boolean vanilla) {
        COL.set(x, y, z);
        FluidState fs = level.getFluidState(COL);
        // getValue requires the state to carry FALLING, so fluids without it are rejected first.
        if (fs.isEmpty() || !fs.hasProperty(FlowingFluid.FALLING)
            || !fs.getValue(FlowingFluid.FALLING)) return 0;
        if (customFlowing != null && fs.getType() == customFlowing) return 1;
        if (vanilla && fs.getType() == Fluids.FLOWING_WATER) return 2;
        return 0;
    }

    /** The baked stream flowing fluid, or null when the config disables it. */
    private static Fluid customFlowing;

    // Backoff for flowless worlds: consecutive all-empty grid sweeps, and a tick counter for the
    // every-8th-tick slowdown (see tick()).
    private static int idleSweeps;
    private static int throttleTick;

    /** Spawns spray at a fall's foot within the remaining budget. Skipped on minimal particles;
     *  decreased particles drop about a third. Returns the number spawned. */
    private static int emit(Minecraft mc, ClientLevel level, int fx, int fy, int fz, int h,
                             float scale, double rate, int budget) {
        // The ParticleStatus order is all, decreased, minimal, so 2 means minimal and 1 means
        // decreased.
        int video = mc.options.particles().get().ordinal();
        if (video >= 2) return 0;
        boolean thin = video == 1;
        double baseX = fx + 0.5;
        double baseZ = fz + 0.5;
        int count = 0;

        // Feet always have h ≥ 2, so spray ranges from 8 at h = 2 to the cap of 16 from h = 6.
        int spray = Mth.clamp(4 + h * 2, 4, 16); // scales with fall height
        double want = spray * rate;
        int sprayNow = (int) want;
        // Fractional part becomes a chance of one more particle.
        if (RAND.nextDouble() < want - sprayNow) sprayNow++;
        sprayNow = Math.min(sprayNow, budget);
        // Taller falls throw the spray harder.
        double power = 0.18 + h * 0.04;
        for (int i = 0; i < sprayNow; i++) {
            // Thinned particles still use up a loop turn but are not counted, so the spray shrinks
            // and not the budget.
            if (thin && RAND.nextInt(3) == 0) continue;
            double ang = RAND.nextDouble() * Math.PI * 2;
            double spd = power * (0.4 + RAND.nextDouble() * 0.8);
            double ox = Math.cos(ang);
            double oz = Math.sin(ang);
            mc.particleEngine.add(new StreamSplashParticle(level,
                baseX + ox * 0.25,
                fy + 0.6 + RAND.nextDouble() * 0.3,
                baseZ + oz * 0.25,
                ox * spd, 0.06 + RAND.nextDouble() * 0.08, oz * spd,
                scale, splashSprites));
            count++;
        }
        // Occasional slow-rising particle just above the splash.
        if (count < budget
                && !(thin && RAND.nextInt(3) == 0)
                && RAND.nextDouble() < Math.min(h, 3) / 5.0 * rate) {
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            mc.particleEngine.add(new StreamSplashParticle(level,
                baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2, baseZ + oz,
                ox * 0.04, 0.03 + RAND.nextDouble() * 0.03, oz * 0.04,
                scale, true, splashSprites));
            count++;
        }
        if (count < budget && h >= 2 && scale < 1.3
                && RAND.nextDouble() < Math.min(h, 9) / 9.0 * rate) {
            // A cascade integration may take the mist over: any nonzero result ends here, and a
            // positive one counts its particles. Otherwise a vanilla cloud puff is used.
            int partners = CascadeBridge.fireAt(level, (int) Math.floor(baseX), fy, (int) Math.floor(baseZ), h, true);
            // A negative result ends the method without adding to the count.
            if (partners != 0) {
                if (partners > 0) count += partners;
                return count;
            }
            double ox = (RAND.nextDouble() - 0.5) * 0.6;
            double oz = (RAND.nextDouble() - 0.5) * 0.6;
            level.addParticle(ParticleTypes.CLOUD, baseX + ox, fy + 0.9 + RAND.nextDouble() * 0.2, baseZ + oz,
                ox * 0.15, 0.04 + RAND.nextDouble() * 0.06, oz * 0.15);
            count++;
        }
        return count;
    }
}
