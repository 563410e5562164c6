package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.core.math.Hashing;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Client-side tinting for the stream biome: wherever a color is resolved for our biome, the color of
 * the nearest surrounding non-stream biome is used instead, blended bilinearly across 8-block cells.
 * Neighbouring biomes are learned from the surface of each chunk as it arrives on the client.
 */
public final class StreamTint {
    /** The mod's stream biome. */
    public static final ResourceKey<Biome> STREAM_BIOME = ResourceKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("pritavan", "stream"));

    /** Cell size in blocks. */
    private static final int GRID = 8;
    private static final int MAX_RINGS = 6;
    /** Upper bound on cached cells before the cache is dropped. */
    private static final int MAX_ENTRIES = 32768;

    public enum Kind { WATER, GRASS, FOLIAGE }

    /** Land biome per cell, or {@link #NO_LAND} / {@link #INCOMPLETE}. */
    private static final ConcurrentHashMap<Long, Object> CACHE = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so these identity-compared sentinels stand for
     * "searched, none found" and "search hit unloaded cells".
     */
    private static final Object NO_LAND = new Object();
    /** A cell whose search hit cells without a node yet; retried later. */
    private static final Object INCOMPLETE = new Object();
    private static volatile Biome oursInstance;
    private static volatile Object oursLevel;

    private static long cellKey(int gx, int gz) {
        // gz is masked to its low 32 bits so a negative gz does not sign-extend over gx in the
        // high half. Every map here is keyed through this method, so NODES, CACHE and lookups all
        // agree on cell identity.
        return Hashing.mix(((long) gx << 32) ^ (gz & 0xFFFFFFFFL));
    }

    private StreamTint() {}

    public static void clear() {
        CACHE.clear();
        NODES.clear();
        RETRY.clear();
        oursInstance = null;
        oursLevel = null;
    }

    /**
     * Wraps a color resolver so that for our biome the color is taken from the nearby land biomes,
     * bilinearly blended between the four surrounding cell centers. Other biomes go to the delegate.
     * A {@code null} delegate yields {@code null}.
     */
    public static ColorResolver wrap(ColorResolver delegate, Kind kind) {
        if (delegate == null) {
            return null;
        }
        return (biome, x, z) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || biome != ourBiome(level)) {
                return delegate.getColor(biome, x, z);
            }
            int xi = (int) Math.floor(x);
            int zi = (int) Math.floor(z);
            int gx = Math.floorDiv(xi, GRID);
            int gz = Math.floorDiv(zi, GRID);
            // Offset from the cell center, in cell units; picks the lower-left of the four cells to blend.
            double fx = (x - (gx * GRID + GRID * 0.5)) / GRID;
            double fz = (z - (gz * GRID + GRID * 0.5)) / GRID;
            int x0 = fx < 0 ? gx - 1 : gx;
            int z0 = fz < 0 ? gz - 1 : gz;
            double tx = fx < 0 ? fx + 1 : fx;
            double tz = fz < 0 ? fz + 1 : fz;
            int c00 = cellColor(biome, kind, x0, z0, x, z);
            int c10 = cellColor(biome, kind, x0 + 1, z0, x, z);
            int c01 = cellColor(biome, kind, x0, z0 + 1, x, z);
            int c11 = cellColor(biome, kind, x0 + 1, z0 + 1, x, z);
            // This is an exact equality check. A single differing channel still goes through the
            // blend.
            if (c00 == c10 && c00 == c01 && c00 == c11) {
                return c00; // all four agree: no blending needed
            }
            return lerp2(c00, c10, c01, c11, tx, tz);
        };
    }

    /**
     * Logs a 7x7 map of the cell cache around the player, lines prefixed {@code [SR-TINTCLIENT]},
     * together with a legend of the borrowed biomes and some samples of cells of our biome.
     */
    public static void debugMap() {
        ClientLevel level = Minecraft.getInstance().level;
        LocalPlayer player = Minecraft.getInstance().player;
        if (level == null || player == null) {
            return;
        }
        int pgx = Math.floorDiv((int) player.getX(), GRID);
        int pgz = Math.floorDiv((int) player.getZ(), GRID);
        Biome ours = ourBiome(level);
        Constants.LOG.info(
                "[SR-TINTCLIENT] around cell ({},{}) oursRegistered={} cache={} retryBacklog={}",
                pgx, pgz, ours != null, CACHE.size(), RETRY.size());
        // Symbols: '.' = not cached, 'N' = cached no-land, letters = a cached land biome (see legend).
        StringBuilder samples = new StringBuilder();
        LinkedHashMap<Biome, Character> letters = new LinkedHashMap<>();
        for (int gz = pgz - 3; gz <= pgz + 3; gz++) {
            StringBuilder row = new StringBuilder();
            for (int gx = pgx - 3; gx <= pgx + 3; gx++) {
                long key = cellKey(gx, gz);
                Object hit = CACHE.get(key);
                char c;
                if (hit == null || hit == INCOMPLETE) {
                    c = '.';
                } else if (hit == NO_LAND) {
                    c = 'N';
                } else {
                    Biome borrowed = (Biome) hit;
                    Character known = letters.get(borrowed);
                    if (known == null) {
                        // Letters wrap after 26 biomes, so the legend can repeat a letter.
                        known = (char) ('a' + letters.size() % 26);
                        letters.put(borrowed, known);
                    }
                    c = known;
                }
                // For uncached or no-land cells whose surface is our biome, rerun the search to see
                // what it would find now: 'R' = cached no-land but land found now, 'f' = uncached and
                // land found, 'i' = search incomplete, 'N' = still no land.
                if (c == '.' || c == 'N') {
                    int cx = gx * GRID + GRID / 2;
                    int cz = gz * GRID + GRID / 2;
                    // One is subtracted so the biome is sampled at the surface block itself rather
                    // than the air above it.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, cx, cz) - 1;
                    boolean cellIsOurs = level.getBiome(new BlockPos(cx, y, cz)).value() == ours;
                    if (cellIsOurs) {
                        boolean[] inc = {false};
                        Biome found = nodeSpiral(gx, gz, inc);
                        // A cached no-land cell that finds land now shows R, an uncached one shows
                        // f. With no land found it shows i if any node was missing, otherwise N.
                        c = found != null ? (c == 'N' ? 'R' : 'f') : (inc[0] ? 'i' : 'N');
                        if (samples.length() < 700) {
                            samples.append(String.format(" (%d,%d %c y=%d found=%s inc=%b)",
                                    cx, cz, c, y, found == null ? "-" : found.toString().hashCode() % 1000, inc[0]));
                        }
                    }
                }
                row.append(c);
            }
            Constants.LOG.info("[SR-TINTCLIENT]   {}", row);
        }
        Registry<Biome> reg = level.registryAccess().registry(Registries.BIOME).orElse(null);
        for (Map.Entry<Biome, Character> e : letters.entrySet()) {
            String name = reg != null
                    ? String.valueOf(reg.getKey(e.getKey())) : "?";
            Constants.LOG.info("[SR-TINTCLIENT] legend {} = {} water=#{} grass=#{}",
                    e.getValue(), name,
                    Integer.toHexString(e.getKey().getWaterColor()),
                    Integer.toHexString(e.getKey().getGrassColor(0, 0)));
        }
        if (ours != null) {
            Constants.LOG.info("[SR-TINTCLIENT] ours registered water=#{} (the fallback blue)",
                    Integer.toHexString(ours.getWaterColor()));
        }
        Constants.LOG.info(
                "[SR-TINTCLIENT] other: N=cached-noland(FALLBACK BLUE) R=stale-noland-would-fix f=uncached-would-find i=incomplete(unloaded) .=dry/never-queried; samples:{}",
                samples);
    }

    private static int cellColor(Biome self, Kind kind, int gx, int gz, double x, double z) {
        Biome land = landBiomeAt(gx * GRID + GRID / 2, gz * GRID + GRID / 2);
        // If no land is found, our own biome's color is used, so the cell blends toward it.
        Biome src = land != null ? land : self; // no land found: keep our own color
        return switch (kind) {
            case WATER -> src.getWaterColor();
            // Grass color is taken at the queried position, not at the cell center.
            case GRASS -> src.getGrassColor(x, z);
            case FOLIAGE -> src.getFoliageColor();
        };
    }

    private static int lerp2(int c00, int c10, int c01, int c11, double tx, double tz) {
        int r = ch(c00, 16, c10, c01, c11, tx, tz);
        int g = ch(c00, 8, c10, c01, c11, tx, tz);
        int b = ch(c00, 0, c10, c01, c11, tx, tz);
        // Only RGB is rebuilt, so any alpha byte in the inputs is dropped.
        return (r << 16) | (g << 8) | b;
    }

    private static int ch(int c00, int shift, int c10, int c01, int c11, double tx, double tz) {
        double a = ((c00 >> shift) & 0xFF) * (1 - tx) + ((c10 >> shift) & 0xFF) * tx;
        double b = ((c01 >> shift) & 0xFF) * (1 - tx) + ((c11 >> shift) & 0xFF) * tx;
        int v = (int) Math.round(a * (1 - tz) + b * tz);
        // The weights lie in [0,1], so v stays within 0..255; the clamp only guards rounding.
        return v < 0 ? 0 : Math.min(v, 255);
    }

    private static Biome ourBiome(ClientLevel level) {
        // This is an identity check on the level. The registry lookup reruns only after the level
        // changes. A null result (biome not registered) sends every color to the delegate.
        if (oursLevel != level) {
            oursInstance = level.registryAccess().registry(Registries.BIOME)
                    .flatMap(reg -> reg.getOptional(STREAM_BIOME)).orElse(null);
            oursLevel = level;
        }
        return oursInstance;
    }

    // ------------------------------------------------------------------------
    // Per-cell surface samples taken from arriving chunks.
    // ------------------------------------------------------------------------

    /** Surface biome of a cell and the Y of its surface block. */
    private record Node(Biome biome, int surfaceY) {}

    private static final ConcurrentHashMap<Long, Node> NODES = new ConcurrentHashMap<>();
    private static final int NODE_MAX_ENTRIES = 262_144;
    private static volatile Object nodesLevel;

    /**
     * Records one node per 8x8 cell of the arriving chunk: the biome at the surface of the cell center.
     * Switching to another level drops all collected state.
     */
    public static void onChunkArrived(LevelChunk chunk) {
        Object lvl = chunk.getLevel();
        // A new level invalidates every cell, cached result and pending retry, because they all
        // refer to the old level's chunks.
        if (nodesLevel != lvl) {
            nodesLevel = lvl;
            NODES.clear();
            CACHE.clear();
            RETRY.clear();
        }
        // The node map is dropped wholesale, with no eviction. Cells fill in again as chunks
        // arrive.
        if (NODES.size() > NODE_MAX_ENTRIES) {
            NODES.clear();
        }
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // A 16-block chunk holds 2x2 cells of 8 blocks. Each cell is sampled at its center, for
        // example block offsets 4 and 12.
        for (int nx = 0; nx < 2; nx++) {
        for (int nz = 0; nz < 2; nz++) {
            int wx = minX + nx * GRID + GRID / 2;
            int wz = minZ + nz * GRID + GRID / 2;
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, wx & 15, wz & 15);
            // Noise biomes are stored at quarter resolution, so block coordinates are shifted
            // right by 2.
            Biome b = chunk.getNoiseBiome(wx >> 2, y >> 2, wz >> 2).value();
            // The key uses world cell coordinates so it matches cellKey lookups made from any
            // position.
            NODES.put(cellKey(Math.floorDiv(wx, GRID), Math.floorDiv(wz, GRID)), new Node(b, y - 1));
        }
        }
    }

    /** Nearest land biome for the cell around (x,z), memoized. */
    private static Biome landBiomeAt(int x, int z) {
        int gx = Math.floorDiv(x, GRID);
        int gz = Math.floorDiv(z, GRID);
        long key = cellKey(gx, gz);
        Object hit = CACHE.get(key);
        if (hit != null) {
            // An incomplete cell is re-queued on every lookup and shows our own color until a
            // retry completes it.
            if (hit == INCOMPLETE) {
                retryLater(gx, gz, x, z);
                return null;
            }
            return hit == NO_LAND ? null : (Biome) hit;
        }
        // The whole cache is dropped once it exceeds the bound, not trimmed.
        if (CACHE.size() > MAX_ENTRIES) {
            CACHE.clear();
        }
        boolean[] incomplete = {false};
        Biome found = nodeSpiral(gx, gz, incomplete);
        // Only a fully visited search is cached as NO_LAND. An incomplete one could still find
        // land once more chunks arrive.
        if (found == null && incomplete[0]) {
            // Some cells had no node yet: don't cache as no-land, mark for a later retry instead.
            CACHE.put(key, INCOMPLETE);
            retryLater(gx, gz, x, z);
        } else {
            CACHE.put(key, found == null ? NO_LAND : found);
        }
        return found;
    }

    /** Queues the section at the cell's surface for a later re-render, if the cell has a node. */
    private static void retryLater(int gx, int gz, int x, int z) {
        Node node = NODES.get(cellKey(gx, gz));
        if (node != null) {
            // The section Y comes from the stored surface, so the section re-rendered is the one
            // holding the visible surface.
            RETRY.add(SectionPos.asLong(x >> 4, node.surfaceY() >> 4, z >> 4));
        }
    }

    /** Searches square rings around (gx,gz) for the first node whose biome is not ours.
     * {@code incomplete[0]} is set when any visited cell had no node. */
    private static Biome nodeSpiral(int gx, int gz, boolean[] incomplete) {
        // This is the value last cached by ourBiome, not a fresh lookup. If it is null, every node
        // counts as land and the first visited node is returned.
        Biome ours = oursInstance;
        // Ring 0, the cell itself, is never checked. Each ring's four corners are visited twice. A
        // land node returns at once, so the result is the first hit in iteration order within the
        // nearest ring that has land, not necessarily the closest by distance.
        for (int ring = 1; ring <= COARSE_RINGS; ring++) {
            for (int i = -ring; i <= ring; i++) {
                long[] keys = {
                        cellKey(gx + i, gz - ring), cellKey(gx + i, gz + ring),
                        cellKey(gx - ring, gz + i), cellKey(gx + ring, gz + i)};
                for (long k : keys) {
                    Node n = NODES.get(k);
                    if (n == null) {
                        // The search keeps going after a missing node. A land hit later on still
                        // wins, and the caller then caches it normally.
                        incomplete[0] = true;
                    } else if (n.biome() != ours) {
                        return n.biome();
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // Retry of incomplete cells.
    // ------------------------------------------------------------------------

    /** Search radius in cells. */
    private static final int COARSE_RINGS = 24;
    /** Sections holding cells whose search was incomplete. */
    private static final Set<Long> RETRY = ConcurrentHashMap.newKeySet();
    private static int retryTicks;

    public static void clientTick() {
        if (++retryTicks % 40 != 0 || RETRY.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.levelRenderer == null) {
            RETRY.clear();
            return;
        }
        // INCOMPLETE entries are dropped before sections are marked dirty. The re-render's color
        // lookups then rerun the search instead of hitting the sentinel and queueing the same
        // section again.
        CACHE.values().removeIf(v -> v == INCOMPLETE);
        int budget = 64; // at most 64 sections per pass
        Iterator<Long> it = RETRY.iterator();
        while (it.hasNext() && budget-- > 0) {
            long s = it.next();
            // An entry is removed before its section is dirtied. Entries beyond the budget stay
            // queued for the next pass, every 40 ticks.
            it.remove();
            int sx = SectionPos.x(s);
            int sy = SectionPos.y(s);
            int sz = SectionPos.z(s);
            mc.level.onChunkLoaded(new ChunkPos(sx, sz));
            mc.levelRenderer.setSectionDirty(sx, sy, sz);
        }
    }
}
