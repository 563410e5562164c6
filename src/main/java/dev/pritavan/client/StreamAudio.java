package dev.pritavan.client;

import dev.pritavan.flow.ClientFlowGrids;
import dev.pritavan.flow.StreamFlowGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Client-side water ambience: looping voices for gentle streams, broken water, waterfall drops
 * and a roar, placed around the player from the client flow grids.
 */
public final class StreamAudio {
    private StreamAudio() {}

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("pritavan", path);
    }

    // --- stream layer tuning ---------------------------------------------------------------

    private static final int SCAN_R = 40;
    private static final double BROKEN_COS = 0.5;
    private static final double EMITTER_SPACING = 13.0;
    private static final double LOCAL_R = 9.0;
    private static final double LOCAL_REF = 45.0;
    private static final double GENTLE_VOL = 0.1;
    private static final double GENTLE_MAX_VOL = 0.25;
    private static final double BROKEN_VOL = 0.35;
    private static final double BROKEN_MAX_VOL = 0.75;
    private static final double STREAM_PRESENCE = 0.5;
    private static final double GENTLE_HOLD = 4.0;
    private static final double GENTLE_GONE = 24.0;
    private static final double BROKEN_HOLD = 6.0;
    private static final double BROKEN_GONE = 32.0;
    private static final double V_SLACK = 10.0;
    private static final double LINK_DIST = 6.0;
    private static final int MAX_FEET = 256;

    private static final int WF_VOICES = 4;
    private static final double WF_HOLD = 12.0;
    private static final double WF_GONE = 64.0;
    private static final double WF_ENERGY_REF = 8.0;
    private static final double WF_BASE = 0.30;
    private static final double WF_MAX_VOL = 0.55;
    private static final double WF_PRESENCE = 0.4;
    private static final double ROAR_THRESHOLD = 0.8;
    private static final double ROAR_BASE = 0.32;
    private static final double ROAR_MAX_VOL = 1.0;
    private static final double ROAR_PRESENCE = 1.0;
    private static final double ROAR_FAR_HOLD = 20.0;
    private static final double ROAR_FAR_GONE = 96.0;

    /** Loudness gain per doubling of the source amount, in dB. */
    private static final double DB_PER_DOUBLE = 1.5;
    /** ln 2, for counting doublings. */
    private static final double LN2 = Math.log(2.0);

    private static final double SMOOTH = 0.30;
    private static final double POS_SMOOTH = 0.12;
    private static final int SILENT_GRACE_TICKS = 60;
    /** World facts refresh this often, in ticks. */
    private static final int TICKS_PER_UPDATE = 5;
    private static final float SLEW = 0.04F;
    private static final float AUDIBLE = 0.008F;

    // ── the layer set ────────────────────────────────────────────────────────────────────────────

    private static final ResourceLocation[] IDS = {
            // Slots 0-3: gentle water.
            rl("stream_gentle"), rl("stream_gentle"), rl("stream_gentle"), rl("stream_gentle"),
            // Slots 4-6: broken water.
            rl("stream_small"), rl("stream_small"), rl("stream_small"),
            // Slots 7-9: waterfall drops.
            rl("waterfall_large_close"), rl("waterfall_large_close"), rl("waterfall_large_close"),
            // Slot 10: the roar.
            rl("waterfall_roar_close")
    };
    /**
     * The slot layout must match the order of IDS and the names in debugSummary. ROAR must be the
     * last slot.
     */
    private static final int GENTLE_VOICES = 4;
    private static final int BROKEN_VOICES = 3;
    private static final int BROKEN_BASE_IDX = GENTLE_VOICES;
    private static final int GENTLE_BASE_IDX = 0;
    private static final int WF_BASE_IDX = GENTLE_VOICES + BROKEN_VOICES;
    private static final int ROAR = 10;

    private static final Voice[] VOICES = new Voice[IDS.length];
    /** Per-slot target volume, set on each recompute. */
    private static final float[] target = new float[IDS.length];
    /** Per-slot world position of each voice. */
    private static final double[][] at = new double[IDS.length][3];

    private static int tickCounter;

    private static ClientLevel lastLevel;

    /** Smoothed total waterfall weight that drives the roar. */
    private static double smRoar;
    private static Map<Long, long[]> lastFeet;
    /** Debug counts from the last update: flat columns, broken columns, and how many of them
     *  were heard from a layer below the surface. */
    private static int lastFlat;
    private static int lastCave;
    private static int lastBroken;

    public static void tick(
            ClientLevel level,
            LocalPlayer player,
            Map<Long, long[]> feet,
            boolean enabled,
            double masterVolume
    ) {
        // Recorded before the off check so the debug readout reflects them even when ambience is
        // off.
        lastFeet = feet;
        lastMaster = masterVolume;
        // A new level invalidates the chunk masks and the voices, since chunk coordinates now
        // refer to other terrain.
        if (level != lastLevel) {
            stopAll();
            lastLevel = level;
            WET.clear();
        }
        if (!enabled || masterVolume <= 0.0) {
            // The master switch cuts it AT the source — inaudible is not off, these loop forever.
            stopAll();
            return;
        }
        // Targets are recomputed every TICKS_PER_UPDATE ticks; voices are driven every tick in
        // between.
        if (++tickCounter >= TICKS_PER_UPDATE) {
            tickCounter = 0;
            recompute(level, player, feet, masterVolume);
        }
        for (int i = 0; i < VOICES.length; i++) {
            drive(i);
        }
    }

    private static double lastMaster;
    private static double lastRoar;
    private static int lastUnderFloor;

    // ── world facts → targets ────────────────────────────────────────────────────────────────────

    private static void recompute(ClientLevel level, LocalPlayer player, Map<Long, long[]> feet, double master) {
        // Any slot not placed in this update gets a zero target and fades out.
        Arrays.fill(target, 0.0F);
        double px = player.getX(), py = player.getY(), pz = player.getZ();
        // The walk budget and the under-floor count are reset before both layers, which share
        // the FLOOR_WALKS_PER_UPDATE walks.
        floorWalksLeft = FLOOR_WALKS_PER_UPDATE;
        lastUnderFloor = 0;

        streamLayer(level, px, py, pz, master);

        fallComponents(level, feet, px, py, pz, master);
    }

    // ── streaming water → three layers ───────────────────────────────────────────────────────────

    /** Per-chunk cache of which flow layers have open water in each column, and at what height. */
    private record WetMask(byte[] layers, short[] waterY, long time) {}

    private static final HashMap<Long, WetMask> WET = new HashMap<>();
    /**
     * Marks a layer or column with no water height; it lies below any build height.
     */
    private static final short DRY = Short.MIN_VALUE;
    private static int wetCursor;
    private static final int WET_MAX_AGE = 120;

    /** How far below the motion-blocking top the surface layer is searched for water. */
    private static final int CANOPY_REACH = 24;
    private static final int FLOOR_BLOCKS = 3;
    private static final int FLOOR_SLACK = 2;
    private static final int FLOOR_REACH = 48;
    private static final int FLOOR_WALKS_PER_UPDATE = 96;

    private static int floorWalksLeft;
    private static final BlockPos.MutableBlockPos FLOOR_POS = new BlockPos.MutableBlockPos();

    /**
     * Whether this water lies beneath the ground the player stands on: at least FLOOR_BLOCKS
     * solid blocks between it and the player's feet. The number of walks per update is capped.
     */
    private static boolean underFloor(ClientLevel level, int x, int waterY, int z, int feetY) {
        // Water within FLOOR_SLACK blocks below the feet, level with them or above them counts as
        // open. When the budget is spent, everything counts as open.
        if (feetY - waterY <= FLOOR_SLACK || floorWalksLeft <= 0) {
            return false;
        }
        floorWalksLeft--;
        // Walks at most FLOOR_REACH blocks up from the water. For example, water at y 10 with feet
        // at y 70 checks only y 11 to 58.
        int top = Math.min(feetY, waterY + FLOOR_REACH);
        int solid = 0;
        for (int y = waterY + 1; y <= top; y++) {
            // The FLOOR_BLOCKS occluding blocks need not be contiguous.
            if (level.getBlockState(FLOOR_POS.set(x, y, z)).canOcclude() && ++solid >= FLOOR_BLOCKS) {
                lastUnderFloor++;
                return true;
            }
        }
        return false;
    }

    private interface SoundInstanceAttenuationNone {}

    private static final int MAX_LAYERS = 8;
    private static final int BAND_REACH = 48;
    private static final int CAVE_HEAR_REACH = 32;

    /**
     * Returns the cached wet mask of a chunk, rebuilding it when it is missing, or when it is
     * stale and this chunk may refresh.
     */
    private static WetMask wetMask(ClientLevel level, int cx, int cz, long now, boolean allowRefresh, byte[] grid) {
        // Packs cx into the high 32 bits and cz into the low 32. The mask keeps a negative cz from
        // sign-extending over cx, so (0, -1) and (-1, -1) get different keys.
        long key = (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
        WetMask m = WET.get(key);
        if (m != null && now - m.time() <= WET_MAX_AGE) {
            return m;
        }
        if (m != null && !allowRefresh) {
            // Only one chunk per update may rebuild; the others keep their stale mask for now.
            return m;
        }
        // An unloaded chunk loses its cached mask, and callers skip it.
        if (!level.hasChunk(cx, cz)) {
            WET.remove(key);
            return null;
        }
        // Capped at MAX_LAYERS because each column's wet flags are one byte, one bit per layer (1
        // << l for l below 8).
        int layers = Math.min(MAX_LAYERS, StreamFlowGrid.layerCount(grid));
        boolean banded = grid.length >= StreamFlowGrid.LAYER;
        byte[] wet = new byte[StreamFlowGrid.SIZE];
        short[] waterY = new short[layers * StreamFlowGrid.SIZE];
        Arrays.fill(waterY, DRY);
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = lz * 16 + lx;
                int wx = (cx << 4) + lx, wz = (cz << 4) + lz;
                for (int l = 0; l < layers; l++) {
                    // An angle of -1 means the layer has no flow in this column.
                    if (grid[l * StreamFlowGrid.LAYER + i] == StreamFlowGrid.NONE) {
                        continue;
                    }
                    int from;
                    int floor;
                    if (l == 0) {
                        // The surface layer is searched from just under the MOTION_BLOCKING top
                        // down CANOPY_REACH blocks, not below the build floor.
                        from = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                        floor = Math.max(minY, from - CANOPY_REACH);
                    } else if (banded) {
                        // Band layers are searched from one above the band's top to one below its
                        // bottom, but never more than BAND_REACH blocks.
                        from = Math.min(maxY, StreamFlowGrid.bandHi(grid, l, i) + 1);
                        floor = Math.max(minY, Math.max(StreamFlowGrid.bandLo(grid, l, i) - 1, from - BAND_REACH));
                    } else {
                        continue;
                    }
                    // Walks down to the first water block and stops there. The column is marked
                    // wet only if the block above that water is air, so covered water marks
                    // nothing and lower water in the same layer is never reached.
                    for (int y = from; y >= floor; y--) {
                        if (!level.getFluidState(p.set(wx, y, wz)).is(FluidTags.WATER)) {
                            continue;
                        }
                        if (level.getBlockState(p.set(wx, y + 1, wz)).isAir()) {
                            wet[i] |= (byte) (1 << l);
                            waterY[l * StreamFlowGrid.SIZE + i] = (short) y;
                        }
                        break;
                    }
                }
            }
        }
        WetMask out = new WetMask(wet, waterY, now);
        WET.put(key, out);
        // Past 4096 chunks the whole cache is dropped, including the mask just built. The next
        // lookup rebuilds it.
        if (WET.size() > 4096) {
            WET.clear();
        }
        return out;
    }

    /**
     * Scans the water columns around the player, classifies each as flat or broken, and places
     * the stream emitters.
     */
    private static void streamLayer(ClientLevel level, double px, double py, double pz, double master) {
        int ipx = Mth.floor(px), ipz = Mth.floor(pz), ipy = Mth.floor(py);
        int side = 2 * SCAN_R + 1;
        // Flow angle of the picked layer per column. -1 = dry.
        byte[] ang = new byte[side * side];
        Arrays.fill(ang, StreamFlowGrid.NONE);
        // Water surface height of the picked layer per column.
        short[] wy = new short[side * side];
        Arrays.fill(wy, DRY);
        byte[] occ = new byte[side * side];
        int caveCount = 0;

        int x0 = ipx - SCAN_R, x1 = ipx + SCAN_R;
        int z0 = ipz - SCAN_R, z1 = ipz + SCAN_R;
        long now = level.getGameTime();
        int chunksWide = (x1 >> 4) - (x0 >> 4) + 1;
        int chunksDeep = (z1 >> 4) - (z0 >> 4) + 1;
        // Only one chunk per update may rebuild its stale mask, chosen round-robin by wetCursor.
        // The 81-block scan spans 6 or 7 chunks a side, so 36 to 49 chunks share the work. A full
        // cycle (180 to 245 ticks) is longer than WET_MAX_AGE, so stale masks are normal.
        int refreshSlot = chunksWide * chunksDeep > 0 ? wetCursor++ % (chunksWide * chunksDeep) : 0;
        for (int cz = z0 >> 4, slot = 0; cz <= z1 >> 4; cz++) {
            for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
                // The slot counter advances even for chunks without a grid, so each chunk keeps
                // the same slot across updates.
                boolean mayRefresh = slot++ == refreshSlot;
                byte[] g = ClientFlowGrids.gridAt(cx, cz);
                if (g == null) {
                    continue;
                }
                WetMask wet = wetMask(level, cx, cz, now, mayRefresh, g);
                if (wet == null) {
                    continue;
                }
                int layers = Math.min(MAX_LAYERS, StreamFlowGrid.layerCount(g));
                int bx0 = Math.max(x0, cx << 4), bx1 = Math.min(x1, (cx << 4) + 15);
                int bz0 = Math.max(z0, cz << 4), bz1 = Math.min(z1, (cz << 4) + 15);
                for (int wz = bz0; wz <= bz1; wz++) {
                    int dz = wz - ipz;
                    int row = (dz + SCAN_R) * side;
                    int gz = (wz & 15) * 16;
                    for (int wx = bx0; wx <= bx1; wx++) {
                        int dx = wx - ipx;
                        if (dx * dx + dz * dz > SCAN_R * SCAN_R) {
                            continue;
                        }
                        int li = gz + (wx & 15);
                        int bits = wet.layers()[li];
                        if (bits == 0) {
                            continue;
                        }
                        // Pick the layer nearest the player's height; lower layers only within reach.
                        int pick = -1;
                        int pickDist = Integer.MAX_VALUE;
                        for (int l = 0; l < layers; l++) {
                            if ((bits & (1 << l)) == 0) continue;
                            // The layer closest to the player's height wins, and ties keep the
                            // lower layer index. Layer 0 may be at any height; deeper layers only
                            // within CAVE_HEAR_REACH.
                            int d = Math.abs(ipy - wet.waterY()[l * StreamFlowGrid.SIZE + li]);
                            if (l > 0 && d > CAVE_HEAR_REACH) continue;
                            if (d < pickDist) { pickDist = d; pick = l; }
                        }
                        if (pick >= 0) {
                            ang[row + dx + SCAN_R] = g[pick * StreamFlowGrid.LAYER + li];
                            wy[row + dx + SCAN_R] = wet.waterY()[pick * StreamFlowGrid.SIZE + li];
                            if (pick > 0) caveCount++;
                        }
                    }
                }
            }
        }

        // A column is broken when the flow of a direct neighbour turns away from its own.
        byte[] kind = new byte[side * side];
        int flatCount = 0, brokenCount = 0, wetN = 0;
        for (int i = 0; i < ang.length; i++) {
            if (ang[i] == StreamFlowGrid.NONE) continue;
            int ix = i % side, iz = i / side;
            boolean broken = false;
            for (int n = 0; n < 4 && !broken; n++) {
                int nx = ix + (n == 0 ? -1 : n == 1 ? 1 : 0);
                int nz = iz + (n == 2 ? -1 : n == 3 ? 1 : 0);
                if (nx < 0 || nz < 0 || nx >= side || nz >= side) {
                    continue;
                }
                byte na = ang[nz * side + nx];
                if (na != StreamFlowGrid.NONE) {
                    double dot = StreamFlowGrid.vx(na) * StreamFlowGrid.vx(ang[i]) + StreamFlowGrid.vz(na) * StreamFlowGrid.vz(ang[i]);
                    // More than 60 degrees of turn against a neighbour.
                    if (dot < BROKEN_COS) broken = true;
                }
            }
            // kind: 0 is dry, 1 is flat, 2 is broken. These are the values placeEmitters matches
            // with want.
            kind[i] = (byte) (broken ? 2 : 1);
            // wetIdx holds one entry per scan column, so every wet column fits. Only the first
            // wetN entries are valid this update.
            if (wetN < wetIdx.length) {
                wetIdx[wetN++] = i;
            }
            if (broken) {
                brokenCount++;
            } else {
                flatCount++;
            }
        }

        lastFlat = flatCount;
        lastBroken = brokenCount;
        lastCave = caveCount;
        placeEmitters(level, kind, wy, occ, wetIdx, wetN, (byte) 1, side, ipx, ipz, px, py, pz, master, GENTLE_BASE_IDX, GENTLE_VOICES, GENTLE_VOL, GENTLE_MAX_VOL, GENTLE_HOLD, GENTLE_GONE);
        placeEmitters(level, kind, wy, occ, wetIdx, wetN, (byte) 2, side, ipx, ipz, px, py, pz, master, BROKEN_BASE_IDX, BROKEN_VOICES, BROKEN_VOL, BROKEN_MAX_VOL, BROKEN_HOLD, BROKEN_GONE);
    }

    /**
     * Places up to {@code voices} emitters on the nearest columns of the wanted kind, at least
     * EMITTER_SPACING apart and skipping water under a floor. Loudness grows with the number of
     * such columns within LOCAL_R of the emitter.
     */
    private static void placeEmitters(ClientLevel level, byte[] kind, short[] wy, byte[] occ,
            int[] wetIdx, int wetN, byte want, int side, int ipx, int ipz, double px, double py,
            double pz, double master, int baseIdx, int voices, double vol, double maxVol, double hold, double gone) {
        for (int v = 0; v < voices; v++) {
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int w = 0; w < wetN; w++) {
                int i = wetIdx[w];
                if (kind[i] != want) continue;
                double wx = ipx + i % side - SCAN_R, wz = ipz + i / side - SCAN_R;
                double d = Math.hypot(wx - px, wz - pz);
                if (d >= bestD) continue;
                boolean tooClose = false;
                for (int u = 0; u < v && !tooClose; u++) {
                    tooClose = Math.hypot(wx - at[baseIdx + u][0], wz - at[baseIdx + u][2]) < EMITTER_SPACING;
                }
                if (tooClose) continue;
                // occ: 0 = not yet asked, 1 = open, 2 = under a floor.
                if (occ[i] == 0) {
                    // The floor test is done once per column per update and stored in occ, because
                    // each walk spends the shared budget.
                    occ[i] = (wy[i] != DRY && underFloor(level, (int) wx, wy[i], (int) wz, Mth.floor(py))) ? (byte) 2 : (byte) 1;
                }
                if (occ[i] == 2) continue;
                bestD = d;
                best = i;
            }
            // No eligible column is left, so the remaining voices of this layer stay silent.
            if (best < 0) return;

            int bx = best % side, bz = best / side;
            double wx = ipx + bx - SCAN_R, wz = ipz + bz - SCAN_R;
            // Counts columns of the same kind, this one included, in a disc of radius LOCAL_R
            // around the emitter (at most 253 columns).
            int n = 0, r = (int) LOCAL_R;
            for (int dz = -r; dz <= r; dz++) {
                int zz = bz + dz;
                if (zz < 0 || zz >= side) {
                    continue;
                }
                for (int dx = -r; dx <= r; dx++) {
                    int xx = bx + dx;
                    if (xx >= 0 && xx < side && dx * dx + dz * dz <= LOCAL_R * LOCAL_R && kind[zz * side + xx] == want) {
                        n++;
                    }
                }
            }

            double wyv = wy[best] == DRY ? waterHeight(level, wx, wz, py) : wy[best] + 1.0;
            // The first V_SLACK blocks of height difference are ignored, so water a few blocks
            // below still counts as near.
            double dyEff = Math.max(0.0, Math.abs(py - wyv) - V_SLACK);
            double d = Math.sqrt((wx - px) * (wx - px) + (wz - pz) * (wz - pz) + dyEff * dyEff);
            // For example, n = 90 gives amount 2: one doubling, +1.5 dB, about ×1.19 of vol. n =
            // 22 gives amount 0.49, below STREAM_PRESENCE, so vol × 0.98.
            double loud = decibelLevel(n / LOCAL_REF, vol, maxVol, STREAM_PRESENCE) * linearFade(d, hold, gone);
            // The first inaudible emitter ends this layer. Its voice and the rest keep the zero
            // target set in recompute.
            if (loud < AUDIBLE) {
                return;
            }
            setAt(baseIdx + v, wx, wyv, wz);
            target[baseIdx + v] = (float) (master * loud);
        }
    }

    private static final int[] wetIdx = new int[(2 * SCAN_R + 1) * (2 * SCAN_R + 1)];

    /** Cached surface heights for columns without a known water height. */
    private static final HashMap<Long, Double> heightCache = new HashMap<>();

    /** Surface height of a column from the WORLD_SURFACE heightmap, cached. */
    private static double waterHeight(ClientLevel level, double wx, double wz, double fallback) {
        int x = Mth.floor(wx), z = Mth.floor(wz);
        long k = (long) x << 32 ^ (z & 0xFFFFFFFFL);
        Double c = heightCache.get(k);
        if (c != null) {
            return c;
        }
        double h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        // The cache is dropped whole past 256 entries. stopAll also clears it on a level change or
        // when ambience is off.
        if (heightCache.size() > 256) {
            heightCache.clear();
        }
        heightCache.put(k, h);
        return h;
    }

    // ── fall points → the god roar and the loudest bodies ────────────────────────────────────────

    /**
     * Links waterfall drops within LINK_DIST of each other into clusters, voices the heaviest
     * clusters and drives the roar from the smoothed total weight.
     */
    private static void fallComponents(ClientLevel level, Map<Long, long[]> feet, double px, double py, double pz, double master) {
        if (feet == null || feet.isEmpty()) {
            // No drops: the roar decays toward silence.
            smRoar += (0.0 - smRoar) * SMOOTH;
            lastRoar = smRoar;
            return;
        }

        int n = feet.size();
        // Only the first MAX_FEET entries in the map's iteration order are used. Skipped
        // under-floor drops do not count toward the cap.
        if (n > MAX_FEET) {
            n = MAX_FEET;
        }
        double[] fx = new double[n], fy = new double[n], fz = new double[n];
        double[] fw = new double[n];
        int[] parent = new int[n];
        int k = 0;

        // Drops under a floor are skipped; the rest are weighted down by their distance.
        for (var e : feet.entrySet()) {
            if (k >= n) {
                break;
            }
            long packed = e.getKey();
            if (underFloor(level, BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed), Mth.floor(py))) {
                continue;
            }
            fx[k] = BlockPos.getX(packed) + 0.5;
            fy[k] = BlockPos.getY(packed) + 0.5;
            fz[k] = BlockPos.getZ(packed) + 0.5;
            double dx = fx[k] - px, dy = fy[k] - py, dz = fz[k] - pz;
            // The drop's weight is value[0] divided by 1 + d²/576. At 24 blocks it is halved; at
            // 48 blocks it is a fifth.
            fw[k] = e.getValue()[0] / (1.0 + (dx * dx + dy * dy + dz * dz) / 576.0);
            parent[k] = k;
            k++;
        }
        n = k;

        // All pairs are compared: at most 256 drops means about 32,600 distance checks per update.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double dx = fx[i] - fx[j], dy = fy[i] - fy[j], dz = fz[i] - fz[j];
                if (dx * dx + dy * dy + dz * dz <= LINK_DIST * LINK_DIST) {
                    union(parent, i, j);
                }
            }
        }

        HashMap<Integer, double[]> groups = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Per cluster: [0] is the total weight and [1..3] are weighted position sums, divided
            // below into a centroid.
            double[] g = groups.computeIfAbsent(find(parent, i), r -> new double[4]);
            g[0] += fw[i];
            g[1] += fx[i] * fw[i]; g[2] += fy[i] * fw[i]; g[3] += fz[i] * fw[i];
        }

        double total = 0;
        List<double[]> events = new ArrayList<>(groups.size());
        for (double[] g : groups.values()) {
            // Zero-weight clusters are dropped, so the centroid division never divides by zero.
            if (g[0] <= 0) continue;
            total += g[0];
            events.add(new double[] { g[0], g[1] / g[0], g[2] / g[0], g[3] / g[0] });
        }
        events.sort((a, b) -> Double.compare(b[0], a[0]));

        // Fall voices use slots 7 to 9, below ROAR. Only three clusters get a voice even though
        // WF_VOICES is 4.
        for (int v = 0; v < WF_VOICES && v < events.size() && WF_BASE_IDX + v < ROAR; v++) {
            double[] g = events.get(v);
            double d = Math.sqrt((g[1] - px) * (g[1] - px) + (g[2] - py) * (g[2] - py) + (g[3] - pz) * (g[3] - pz));
            double loud = decibelLevel(g[0] / WF_ENERGY_REF, WF_BASE, WF_MAX_VOL, WF_PRESENCE) * linearFade(d, WF_HOLD, WF_GONE);
            if (loud < AUDIBLE) break;
            setAt(WF_BASE_IDX + v, g[1], g[2], g[3]);
            target[WF_BASE_IDX + v] = (float) (master * loud);
        }

        // Smoothed with factor SMOOTH once per update. The sum uses all clusters, voiced or not.
        smRoar += (total / WF_ENERGY_REF - smRoar) * SMOOTH;
        lastRoar = smRoar;
        // The roar starts only above ROAR_THRESHOLD. For example, smRoar 1.8 gives amount 1 and
        // volume 0.32; smRoar 1.3 gives 0.5 and volume 0.16.
        double roar = decibelLevel(smRoar - ROAR_THRESHOLD, ROAR_BASE, ROAR_MAX_VOL, ROAR_PRESENCE);
        if (roar > 0 && !events.isEmpty()) {
            // The roar plays at the loudest cluster.
            double[] g = events.get(0);
            double d = Math.sqrt((g[1] - px) * (g[1] - px) + (g[2] - py) * (g[2] - py) + (g[3] - pz) * (g[3] - pz));
            setAt(ROAR, g[1], g[2], g[3]);
            target[ROAR] = (float) (master * roar * linearFade(d, ROAR_FAR_HOLD, ROAR_FAR_GONE));
        }
    }

    private static int find(int[] parent, int i) {
        // Path halving: each step points a node at its grandparent, which keeps later finds short.
        while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i]; }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        if (ra != rb) parent[rb] = ra;
    }

    // ── distance ─────────────────────────────────────────────────────────────────────────────────

    /**
     * Volume for an amount of water: {@code base}, raised by DB_PER_DOUBLE per doubling of the
     * amount above 1, scaled down below {@code presence} and capped at {@code max}.
     */
    private static double decibelLevel(double amount, double base, double max, double presence) {
        if (amount <= 0) {
            return 0;
        }
        // Amounts at or below 1 add no doublings. For example, amount 4 is 2 doublings, +3 dB,
        // about ×1.41.
        double doublings = Math.log(Math.max(1.0, amount)) / LN2;
        double amp = Math.pow(10.0, DB_PER_DOUBLE * doublings / 20.0);
        // Below presence the volume scales linearly. For example, amount 0.25 with presence 0.5
        // gives base × 0.5.
        return Math.min(max, base * Math.min(1.0, amount / presence) * amp);
    }

    /** A straight volume ramp from hold to gone. */
    private static double linearFade(double d, double hold, double gone) {
        if (d <= hold) {
            return 1.0;
        }
        if (d >= gone) {
            return 0.0;
        }
        // For example, hold 4 and gone 24 at distance 14 give 0.5.
        return 1.0 - (d - hold) / (gone - hold);
    }

    /** A cosine volume ramp from hold to gone. */
    private static double fadeOut(double d, double hold, double gone) {
        if (d <= hold) {
            return 1.0;
        }
        if (d >= gone) {
            return 0.0;
        }
        return 0.5 * (1.0 + Math.cos(Math.PI * (d - hold) / (gone - hold)));
    }

    private static double fadeIn(double d, double hold, double gone) {
        return 1.0 - fadeOut(d, hold, gone);
    }

    // ── voice management ─────────────────────────────────────────────────────────────────────────

    private static void setAt(int i, double x, double y, double z) {
        at[i][0] = x;
        at[i][1] = y;
        at[i][2] = z;
    }

    /** Starts a voice once its target is audible, and hands it the target and position. */
    private static void drive(int i) {
        Minecraft mc = Minecraft.getInstance();
        Voice v = VOICES[i];
        float want = target[i];
        // A voice the sound manager has stopped or dropped is replaced, but only when its target
        // is audible again.
        boolean live = v != null && !v.isStopped() && mc.getSoundManager().isActive(v);
        if (!live) {
            if (want < AUDIBLE) {
                return;
            }
            v = new Voice(IDS[i]);
            // Starts just above AUDIBLE rather than at zero, since the sound manager may not start
            // a sound whose volume is zero.
            v.set(at[i][0], at[i][1], at[i][2], 0.012F);
            VOICES[i] = v;
            mc.getSoundManager().play(v);
        }
        // Runs every tick, so a live voice follows its slot's position and target between
        // recomputes.
        v.approach(want, at[i][0], at[i][1], at[i][2]);
    }

    /** Readout of the last update and of each voice, for the sound debug command. */
    public static String debugSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("ambience volume: ").append(String.format("%.2f", lastMaster))
                .append(lastMaster <= 0 ? "  (OFF -- set waterAmbience in the client config)" : "")
                .append('\n');
        sb.append("flat columns: ").append(lastFlat)
                .append("   broken: ").append(lastBroken)
                .append(lastFlat + lastBroken == 0 ? "  (no flowing water found near you)" : "")
                .append("    roar drive: ").append(String.format("%.2f", lastRoar)).append('\n');
        sb.append("cave columns: ").append(lastCave)
                .append(" (of the above, heard from a layer below the surface)").append('\n');
        sb.append("under a floor: ").append(lastUnderFloor)
                .append(" source(s) muted this update -- water beneath the ground you stand on")
                .append('\n');
        var feet = lastFeet;
        sb.append("waterfall drops: ").append(feet == null ? 0 : feet.size()).append('\n');
        String[] names = {
                "gentle_1", "gentle_2", "gentle_3", "gentle_4",
                "broken_1", "broken_2", "broken_3",
                "fall_1", "fall_2", "fall_3", "roar"
        };
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < names.length && i < VOICES.length; i++) {
            Voice v = VOICES[i];
            boolean live = v != null && !v.isStopped() && mc.getSoundManager().isActive(v);
            sb.append(String.format("  %-10s target %.3f  actual %.3f  %s%n",
                    names[i], target[i], v == null ? 0f : v.getVolume(), live ? "playing" : "-"));
        }
        return sb.toString();
    }

    private static void stopAll() {
        // Resets the roar smoothing so it does not resume from an old level or from before
        // ambience was off.
        smRoar = 0;
        heightCache.clear();
        for (int i = 0; i < VOICES.length; i++) {
            if (VOICES[i] != null) {
                VOICES[i].kill();
                VOICES[i] = null;
            }
            target[i] = 0;
        }
    }

    /**
     * A looping ambient voice. Its volume moves toward the wanted level by at most SLEW per tick;
     * it stops once killed and silent, or after SILENT_GRACE_TICKS silent ticks.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        private float want;
        private boolean dying;
        private int silentTicks;

        private Voice(ResourceLocation id) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = 0.0F;
            this.pitch = 1.0F;
            // No engine distance attenuation: distance is applied here through linearFade, so the
            // volume set is the volume heard.
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        void set(double x, double y, double z, float vol) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = vol;
        }

        /** Sets the wanted volume and moves the voice to the given position. */
        void approach(float w, double x, double y, double z) {
            this.want = w;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        void kill() {
            // A killed voice still fades at SLEW and stops once silent. stopAll drops its
            // reference, so drive may start a fresh voice in the slot meanwhile.
            this.dying = true;
            this.want = 0.0F;
        }

        @Override
        public void tick() {
            float d = want - volume;
            // At SLEW 0.04 per tick, going from 0 to full volume takes 25 ticks.
            volume += Mth.clamp(d, -SLEW, SLEW);
            // A voice counts as silent only when both its current and wanted volume are below
            // AUDIBLE. Any audible tick resets the grace count.
            if (volume < AUDIBLE && want < AUDIBLE) {
                volume = 0.0F;
                if (dying) {
                    stop();
                } else if (++silentTicks > SILENT_GRACE_TICKS) {
                    stop();
                }
            } else {
                silentTicks = 0;
            }
        }
    }
}
