package dev.pritavan.flow;

import dev.pritavan.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Region-file persistence for {@link RawFlowTiles} — one gzipped file per
 * 32×32-chunk region, holding a presence bitmap followed by the tiles that
 * carry flow. Each file records the fingerprint it was written under; a file
 * with another fingerprint or format version reads as empty.
 *
 * <p>Resident regions that are clean and have not been touched for a while
 * are dropped from memory once more than {@link #MAX_IDLE_REGIONS} are
 * resident.</p>
 */
public final class RawFlowTileStore {
    private RawFlowTileStore() {}

    private static final int MAGIC = 0x53525431; // "SRT1"
    /** Serialized-Tile layout version. */
    private static final int VERSION = 2;
    /** 32×32 chunks per region file: 1024 bitmap bits = 128 bytes. */
    private static final int REGION_CHUNKS = 32;
    private static final int PER_REGION = REGION_CHUNKS * REGION_CHUNKS;

    private static volatile Path storeDir;   // null = disabled
    private static volatile long fingerprint;

    private static final class Region {
        final RawFlowTiles.Tile[] tiles = new RawFlowTiles.Tile[PER_REGION];
        volatile boolean dirty;            // touched since the last write-out
        volatile long lastTouch = System.nanoTime(); // idle-eviction clock
    }
    private static final java.util.Map<Long, Region> REGIONS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Diagnostic: {resident regions, resident tiles, bytes}. */
    public static long[] memoryStats() {
        long regions = 0, tiles = 0, bytes = 0;
        for (Region r : REGIONS.values()) {
            regions++;
            // Adds the tile array and the Region object via MemBytes estimates, then each non-null
            // tile's own size.
            bytes += dev.pritavan.core.diag.MemBytes.array(r.tiles.length, 4)
                    + dev.pritavan.core.diag.MemBytes.object(8);
            for (RawFlowTiles.Tile t : r.tiles) {
                if (t != null) {
                    tiles++;
                    bytes += dev.pritavan.flow.RawFlowTiles.tileBytes(t);
                }
            }
        }
        bytes += dev.pritavan.core.diag.MemBytes.hashMapNodes(regions);
        return new long[] { regions, tiles, bytes };
    }

    /** Idle regions are only dropped while more than this many are resident. */
    private static final int MAX_IDLE_REGIONS = 16;

    /** A region counts as idle once it has not been touched for this long. */
    private static final long IDLE_NANOS = 30L * 1_000_000_000L;

    /** Point the store at a directory ({@code null} disables) and drop any
     *  resident regions. */
    public static void initStore(Path dir, long fp) {
        storeDir = dir;
        fingerprint = fp;
        // Resident regions are dropped without being written, so nothing loaded under the previous
        // directory or fingerprint is written under the new one.
        REGIONS.clear();
    }

    private static boolean enabled() { return storeDir != null; }

    private static long regionKey(int rx, int rz) {
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    /** Bitmap/array slot for a chunk within its region. */
    private static int slot(int cx, int cz) {
        // Row-major slot 0..1023: z * 32 + x inside the region; floorMod maps cx = -1 to 31, not
        // -1.
        return (Math.floorMod(cz, REGION_CHUNKS) * REGION_CHUNKS)
                + Math.floorMod(cx, REGION_CHUNKS);
    }

    /** The stored tile for a chunk, or {@code null}. Reads the region file on
     *  the first touch. */
    public static RawFlowTiles.Tile load(int cx, int cz) {
        if (!enabled()) return null;
        // floorDiv, not /, so cx = -1 lands in region -1 rather than region 0.
        int rx = Math.floorDiv(cx, REGION_CHUNKS);
        int rz = Math.floorDiv(cz, REGION_CHUNKS);
        // The region file is read at most once per resident region; later loads hit the map.
        Region r = REGIONS.computeIfAbsent(regionKey(rx, rz), k -> readRegion(rx, rz));
        r.lastTouch = System.nanoTime();
        return r.tiles[slot(cx, cz)];
    }

    /**
     * Remember a chunk's raw tile. Marks the region dirty; the actual file
     * write happens at {@link #flush()}.
     *
     * <p>If the region was evicted from the map between fetching it and
     * writing the tile, the tile is written again into the live region.</p>
     */
    public static void store(int cx, int cz, RawFlowTiles.Tile tile) {
        if (!enabled()) return;
        int rx = Math.floorDiv(cx, REGION_CHUNKS);
        int rz = Math.floorDiv(cz, REGION_CHUNKS);
        long key = regionKey(rx, rz);
        Region r = REGIONS.computeIfAbsent(key, k -> readRegion(rx, rz));
        r.lastTouch = System.nanoTime();
        r.tiles[slot(cx, cz)] = tile;
        r.dirty = true;
        if (REGIONS.get(key) == r) return; // normal path: still our instance, flush sees it
        // Evicted in the window between the computeIfAbsent and the write above.
        Region live = REGIONS.computeIfAbsent(key, k -> readRegion(rx, rz));
        live.lastTouch = System.nanoTime();
        live.tiles[slot(cx, cz)] = tile;
        live.dirty = true;
    }

    private static Path fileFor(int rx, int rz) {
        return storeDir.resolve("t." + rx + "." + rz + ".srt");
    }

    private static Region readRegion(int rx, int rz) {
        Region r = new Region();
        Path f = fileFor(rx, rz);
        if (!Files.isRegularFile(f)) return r;
        try (InputStream raw = Files.newInputStream(f);
             DataInputStream in = new DataInputStream(
                     new GZIPInputStream(new BufferedInputStream(raw)))) {
            // Header order is magic, version, fingerprint; any mismatch yields an empty region,
            // and the next write replaces the file under the current header.
            if (in.readInt() != MAGIC || in.readInt() != VERSION
                    || in.readLong() != fingerprint) return r; // stale → empty
            byte[] present = new byte[PER_REGION / 8];
            in.readFully(present);
            for (int i = 0; i < PER_REGION; i++) {
                // Bit i lives in byte i >> 3 at bit i & 7; slot 10 is byte 1, bit 2.
                if ((present[i >> 3] & (1 << (i & 7))) == 0) continue;
                // Each tile record is 256 + 256 bytes of direction, then 256 + 256 shorts: 1,536
                // bytes before gzip, in the same order writeRegion uses.
                byte[] dirX = new byte[RawFlowTiles.COLUMNS], dirZ = new byte[RawFlowTiles.COLUMNS];
                short[] surfaceY = new short[RawFlowTiles.COLUMNS], bedY = new short[RawFlowTiles.COLUMNS];
                in.readFully(dirX);
                in.readFully(dirZ);
                for (int c = 0; c < RawFlowTiles.COLUMNS; c++) surfaceY[c] = in.readShort();
                for (int c = 0; c < RawFlowTiles.COLUMNS; c++) bedY[c] = in.readShort();
                r.tiles[i] = new RawFlowTiles.Tile(dirX, dirZ, surfaceY, bedY);
            }
            return r;
        } catch (IOException | RuntimeException e) {
            // Corrupt/truncated file: start empty and let the next write replace it.
            Constants.LOG.debug("Flow-tile region ({},{}) unreadable, rebuilding: {}",
                    rx, rz, e.toString());
            // A fresh region, not r, so a truncated file leaves no half-read tiles behind.
            return new Region();
        }
    }

    // --- background flush ---
    // One flush in flight at a time; dirty bits set during a flush are picked
    // up by the next one.
    private static final java.util.concurrent.ExecutorService FLUSH_EXEC =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pritavan-tileflush");
                // Daemon, so a pending flush never keeps the JVM alive; close() is what waits for
                // it.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    private static final java.util.concurrent.atomic.AtomicBoolean
            FLUSHING = new java.util.concurrent.atomic.AtomicBoolean();

    /** Fire-and-forget flush on the background thread; coalesces — a call that
     *  finds a flush in flight just returns. */
    public static void flushAsync() {
        // Only the caller that flips the flag schedules a flush; others return at once.
        if (!enabled() || !FLUSHING.compareAndSet(false, true)) return;
        FLUSH_EXEC.execute(() -> {
            // Reset in finally so a flush that throws does not block every later flush.
            try { flush(); }
            finally { FLUSHING.set(false); }
        });
    }

    /**
     * Write out (and clear the dirty bit of) every dirty region, then drop
     * idle regions. A store racing the write sets the bit again and the next
     * flush picks it up.
     */
    public static void flush() {
        if (!enabled()) return;
        for (java.util.Map.Entry<Long, Region> e : REGIONS.entrySet()) {
            Region r = e.getValue();
            if (!r.dirty) continue;
            // Cleared before the write, not after: a store during the write sets it again and
            // survives to the next flush.
            r.dirty = false;
            long k = e.getKey();
            writeRegion((int) (k >> 32), (int) k, r);
        }
        dropIdleRegions();
    }

    /** Evict clean, idle regions, oldest touch first, until at most
     *  {@link #MAX_IDLE_REGIONS} remain or no idle region is left. Dirty
     *  regions and regions touched within {@link #IDLE_NANOS} are never
     *  evicted. */
    private static void dropIdleRegions() {
        // Counts every resident region, dirty or recently touched ones too; e.g. 20 resident
        // allows at most 4 drops.
        int over = REGIONS.size() - MAX_IDLE_REGIONS;
        if (over <= 0) return;
        long now = System.nanoTime();
        java.util.List<java.util.Map.Entry<Long, Region>> idle = new java.util.ArrayList<>();
        for (java.util.Map.Entry<Long, Region> e : REGIONS.entrySet()) {
            Region r = e.getValue();
            if (!r.dirty && now - r.lastTouch > IDLE_NANOS) idle.add(e);
        }
        idle.sort(java.util.Comparator.comparingLong(
                (java.util.Map.Entry<Long, Region> e) -> e.getValue().lastTouch));
        for (int i = 0; i < idle.size() && over > 0; i++) {
            Region r = idle.get(i).getValue();
            // Re-check at drop time: a concurrent store may have touched it since the snapshot.
            if (r.dirty || now - r.lastTouch <= IDLE_NANOS) continue;
            // Removes only if the key still maps to this instance, so a region reloaded meanwhile
            // stays.
            if (REGIONS.remove(idle.get(i).getKey(), r)) over--;
        }
    }

    private static void writeRegion(int rx, int rz, Region r) {
        try {
            Files.createDirectories(storeDir);
            byte[] present = new byte[PER_REGION / 8];
            int count = 0;
            for (int i = 0; i < PER_REGION; i++) {
                // Tiles without flow get no bit and no record, so they read back as null.
                if (r.tiles[i] != null && hasFlow(r.tiles[i])) {
                    present[i >> 3] |= (1 << (i & 7));
                    count++;
                }
            }
            // Write to a temp then move: a crash mid-write leaves the
            // previous file intact instead of a truncated one.
            Path tmp = fileFor(rx, rz).resolveSibling(fileFor(rx, rz).getFileName() + ".tmp");
            try (OutputStream raw = Files.newOutputStream(tmp);
                 DataOutputStream out = new DataOutputStream(
                         new GZIPOutputStream(new BufferedOutputStream(raw)))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(fingerprint);
                out.write(present);
                for (int i = 0; i < PER_REGION; i++) {
                    if ((present[i >> 3] & (1 << (i & 7))) == 0) continue;
                    RawFlowTiles.Tile t = r.tiles[i];
                    out.write(t.dirX());
                    out.write(t.dirZ());
                    for (short s : t.surfaceY()) out.writeShort(s);
                    for (short s : t.bedY()) out.writeShort(s);
                }
            }
            // The region file only changes here, after the temp file is fully written and closed.
            Files.move(tmp, fileFor(rx, rz),
                    StandardCopyOption.REPLACE_EXISTING);
            Constants.LOG.debug("Saved flow-tile region ({},{}): {} chunks with flow", rx, rz, count);
        } catch (IOException | RuntimeException e) {
            // Keep the region dirty so it is retried and never evicted as clean.
            r.dirty = true;
            Constants.LOG.warn("Could not save flow-tile region ({},{}): {}",
                    rx, rz, e.toString());
        }
    }

    /** Tiles with an all-zero direction field are not written. */
    private static boolean hasFlow(RawFlowTiles.Tile t) {
        for (int i = 0; i < t.dirX().length; i++) {
            if (t.dirX()[i] != 0 || t.dirZ()[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** Flush pending tiles, then drop resident regions and disable the store. */
    public static void close() {
        // Flush on the background thread (after any in-flight flush); if that
        // fails or times out, flush on this thread.
        try {
            // The single flush thread runs this after any flush already queued or running.
            FLUSH_EXEC.submit(RawFlowTileStore::flush)
                    .get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            flush();
        }
        REGIONS.clear();
        // With storeDir null, load, store and flush do nothing until initStore is called again.
        storeDir = null;
    }
}
