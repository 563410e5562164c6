/*
 * Stores each plate's traced river network as one binary file in a directory and reads it back.
 * save writes a fixed sequence of records (header, segments, lakes, sinks, terrain record,
 * per-lake rounding) to a temporary file and then moves it over the plate's file. load must read
 * the same records in the same order, gating the later ones on the stored version. A fingerprint
 * of the seed and the network-shaping settings is computed once at construction and written into
 * every header, but on load a mismatch only logs a notice. Both paths log I/O and runtime failures
 * instead of throwing them, and load answers null for every rejected file.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.Relief;
import dev.pritavan.core.api.Sink;
import dev.pritavan.core.cache.NetworkStore;
import dev.pritavan.core.config.HydraulicGeometry;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.river.Lake;
import dev.pritavan.core.river.NetworkTracer;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Persists traced river networks as one small binary file per plate. Each file carries a magic number, a format
 * version and a settings fingerprint: files of an unreadable version are rebuilt on demand (with a warning), while a
 * fingerprint mismatch keeps the stored network and only logs a notice.
 */
public final class FileNetworkStore implements NetworkStore {

    private static final int magic = 0x53524E31; // "SRN1"
    // v30 added the sink list, v31 the terrain record, v32 the lake rounding record
    private static final int writeVersion = 32;
    /**
     * Files whose version lies from 29 to 32 inclusive are read; anything else returns null.
     * Raising writeVersion needs a matching version gate in load for each new record.
     */
    private static final int oldestReadableVersion = 29;
    /**
     * Byte sizes of one record, used only as sanity bounds in load: a segment is ten doubles (10 ×
     * 8 = 80), a lake header eight ints (8 × 4 = 32, mask words excluded) and a sink six doubles
     * (6 × 8 = 48). A count is rejected when count times size exceeds the whole file, e.g. a
     * 1000-byte file allows at most 12 segments, since 13 × 80 = 1040.
     */
    private static final long segmentRecordBytes = 80L;
    private static final long lakeRecordBytes = 32L;
    private static final long sinkRecordBytes = 48L;
    /**
     * Mixed in first, so changing it changes every fingerprint and every existing world would log
     * the settings notice.
     */
    private static final long fingerprintTag = 6L;
    /**
     * Only used to derive the default minSeaChainNodes in computeFingerprint, as seaChainSpan /
     * gridSpacing with integer division.
     */
    private static final int seaChainSpan = 50;
    /**
     * The minLengthScope value that computeFingerprint leaves out of the hash.
     */
    private static final int minLengthScopeDefault = 2;

    private final Path directory;
    private final StreamsConfig config;
    /**
     * Computed once from the constructor's seed and config and never recomputed afterwards.
     */
    private final long fingerprint;
    /**
     * Set after the first successful createDirectories so later saves skip the call.
     */
    private volatile boolean directoryReady;
    /**
     * Each notice flag limits its log message to once per store instance.
     */
    private volatile boolean settingsMismatchNoted;
    private volatile boolean unreadableVersionNoted;

    public FileNetworkStore(Path directory, long seed, StreamsConfig config) {
        this.directory = directory;
        this.config = config;
        this.fingerprint = computeFingerprint(seed, config);
    }

    /** Hash of the seed and the settings that shape stored networks. */
    public long fingerprint() {
        return fingerprint;
    }

    /**
     * Reads the plate's file, if any, and rebuilds a network through NetworkTracer.assemble.
     * Returns null when the file is missing, lacks the magic number, has a version outside the
     * readable range, fails a count-against-size check, or throws while reading; the missing-file,
     * magic and count cases return without logging.
     */
    @Override
    public RiverNetwork load(PlateKey region) {
        Path file = directory.resolve(fileNameFor(region));
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream inputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            // The file size bounds each count read below, keeping a corrupt count from sizing a
            // list or mask array larger than the file could fill.
            long fileBytes = Files.size(file);
            if (inputStream.readInt() != magic) {
                return null;
            }
            int version = inputStream.readInt();
            if (version < oldestReadableVersion || version > writeVersion) {
                if (!unreadableVersionNoted) {
                    unreadableVersionNoted = true;
                    Constants.LOG.warn("Streams Reflowing: some of this world's stored streams were saved by a version this one cannot read; those regions are being prepared again.");
                }
                return null;
            }
            // a settings mismatch keeps the stored network so existing land is unchanged; one notice, logged once
            if (inputStream.readLong() != fingerprint && !settingsMismatchNoted) {
                settingsMismatchNoted = true;
                Constants.LOG.info("Streams Reflowing: this world's streams were built under different settings; keeping them so existing land is unchanged. New settings apply to land not generated yet.");
            }
            int segmentCount = inputStream.readInt();
            // segmentRecordBytes is a long, so the product is computed in long arithmetic and a
            // count near Integer.MAX_VALUE cannot wrap negative and pass.
            if (segmentCount < 0 || segmentCount * segmentRecordBytes > fileBytes) {
                return null;
            }
            List<RiverSegment> segments = new ArrayList<>(segmentCount);
            for (int index = 0; index < segmentCount; index++) {
                // The ten doubles are handed to the constructor in the order save writes them: x1,
                // z1, y1, w1, x2, z2, y2, w2, sp1, sp2.
                segments.add(new RiverSegment(
                        inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble(),
                        inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble(),
                        inputStream.readDouble(), inputStream.readDouble()));
            }
            int lakeCount = inputStream.readInt();
            if (lakeCount < 0 || lakeCount * lakeRecordBytes > fileBytes) {
                return null;
            }
            List<Lake> lakes = new ArrayList<>(lakeCount);
            for (int index = 0; index < lakeCount; index++) {
                int level = inputStream.readInt();
                int digDepth = inputStream.readInt();
                int spacing = inputStream.readInt();
                int cellMinX = inputStream.readInt();
                int cellMinZ = inputStream.readInt();
                int cellsWide = inputStream.readInt();
                int cellsHigh = inputStream.readInt();
                int maskWords = inputStream.readInt();
                // maskWords * 8L is long arithmetic; the bound applies to each lake's mask alone,
                // not to the sum over all lakes.
                if (maskWords < 0 || maskWords * 8L > fileBytes) {
                    return null;
                }
                long[] mask = new long[maskWords];
                for (int word = 0; word < maskWords; word++) {
                    mask[word] = inputStream.readLong();
                }
                // Lakes built here carry no rounding value; the version-32 record below may
                // replace them.
                lakes.add(new Lake(level, digDepth, spacing, cellMinX, cellMinZ, cellsWide, cellsHigh, mask));
            }
            // v30+ files carry the sink list; older files have none
            int sinkCount = version >= 30 ? inputStream.readInt() : 0;
            if (sinkCount < 0 || sinkCount * sinkRecordBytes > fileBytes) {
                return null;
            }
            List<Sink> sinks = new ArrayList<>(sinkCount);
            for (int index = 0; index < sinkCount; index++) {
                sinks.add(new Sink(
                        inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble(),
                        inputStream.readDouble(), inputStream.readDouble(), inputStream.readDouble()));
            }
            // v31+: the terrain record; an unreadable one is skipped rather than failing the load
            Relief storedRelief = null;
            if (version >= 31) {
                try {
                    // Relief.read also receives the file size; on failure the network is assembled
                    // with a null relief, and the stream position is not restored, so the rounding
                    // record that follows may fail to read too.
                    storedRelief = Relief.read(inputStream, fileBytes);
                } catch (IOException unreadable) {
                    Constants.LOG.debug("Stored river region {} has an unreadable terrain record ({}); loaded without it", region, unreadable.toString());
                }
            }
            // v32: one rounding value per lake; a miscounted or torn record leaves the lakes unrounded
            if (version >= 32) {
                try {
                    int roundedLakes = inputStream.readInt();
                    // When the stored count differs from the lakes read, none of the values is
                    // read and every lake stays as loaded; values of zero or below also leave a
                    // lake unchanged, e.g. values [0, 3] rebuild only the second lake, with
                    // rounding 3.
                    if (roundedLakes == lakes.size()) {
                        for (int index = 0; index < roundedLakes; index++) {
                            int rounding = inputStream.readInt();
                            Lake source = lakes.get(index);
                            if (rounding > 0) {
                                lakes.set(index, new Lake(source.level(), source.digDepth(), source.spacing(), source.cellMinX(), source.cellMinZ(), source.cellsWide(), source.cellsHigh(), source.mask(), rounding));
                            }
                        }
                    }
                } catch (IOException unreadable) {
                    Constants.LOG.debug("Stored river region {} has an unreadable lake rounding record ({}); its lakes keep the original shoreline", region, unreadable.toString());
                }
            }
            // Assembly uses this store's current config, not the settings the file was built
            // under, even after a fingerprint mismatch.
            RiverNetwork network = NetworkTracer.assemble(region, segments, lakes, sinks, storedRelief, config);
            NetworkTracer.dumpLoadedSegments(region, segments, lakes);
            Constants.LOG.debug("Loaded river region {} from cache ({} segments, {} lakes)", region, segmentCount, lakeCount);
            return network;
        } catch (IOException | RuntimeException failure) {
            Constants.LOG.warn("Failed to read cached river region {} ({}); rebuilding", region, failure.toString());
            return null;
        }
    }

    /**
     * Writes the network in exactly the order load reads it. Every IOException or RuntimeException
     * is logged and swallowed, so the caller is not told when a save did not happen.
     */
    @Override
    public void save(PlateKey region, RiverNetwork network) {
        try {
            ensureDirectory();
            Path file = directory.resolve(fileNameFor(region));
            // Writing to a sibling .tmp file and moving it only after the stream has closed means
            // the final file is replaced only by a fully written one; a failed write leaves the
            // previous file under the final name.
            Path temporary = directory.resolve(fileNameFor(region) + ".tmp");
            List<RiverSegment> segments = network.segments();
            try (DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                outputStream.writeInt(magic);
                outputStream.writeInt(writeVersion);
                outputStream.writeLong(fingerprint);
                // Each list is preceded by its int count; load rejects a negative count or one
                // whose records could not fit in the file.
                outputStream.writeInt(segments.size());
                for (RiverSegment segment : segments) {
                    outputStream.writeDouble(segment.x1());
                    outputStream.writeDouble(segment.z1());
                    outputStream.writeDouble(segment.y1());
                    outputStream.writeDouble(segment.w1());
                    outputStream.writeDouble(segment.x2());
                    outputStream.writeDouble(segment.z2());
                    outputStream.writeDouble(segment.y2());
                    outputStream.writeDouble(segment.w2());
                    outputStream.writeDouble(segment.sp1());
                    outputStream.writeDouble(segment.sp2());
                }
                List<Lake> lakes = network.lakes();
                outputStream.writeInt(lakes.size());
                for (Lake lake : lakes) {
                    outputStream.writeInt(lake.level());
                    outputStream.writeInt(lake.digDepth());
                    outputStream.writeInt(lake.spacing());
                    outputStream.writeInt(lake.cellMinX());
                    outputStream.writeInt(lake.cellMinZ());
                    outputStream.writeInt(lake.cellsWide());
                    outputStream.writeInt(lake.cellsHigh());
                    long[] mask = lake.mask();
                    // The mask length precedes its words because load needs it to size the array
                    // before reading them.
                    outputStream.writeInt(mask.length);
                    for (long word : mask) {
                        outputStream.writeLong(word);
                    }
                }
                // the sink list (v30)
                List<Sink> sinks = network.sinks();
                outputStream.writeInt(sinks.size());
                for (Sink sink : sinks) {
                    outputStream.writeDouble(sink.x());
                    outputStream.writeDouble(sink.z());
                    outputStream.writeDouble(sink.y());
                    outputStream.writeDouble(sink.width());
                    outputStream.writeDouble(sink.acc());
                    outputStream.writeDouble(sink.chainLength());
                }
                // the terrain record (v31), or the absent marker when the network has none
                Relief relief = network.relief();
                // A terrain record is always written, the absent marker when relief is null, so
                // version-32 readers find the rounding record right after it.
                if (relief == null) {
                    Relief.writeAbsent(outputStream);
                } else {
                    relief.write(outputStream);
                }
                // v32: one rounding value per lake, in lake order
                outputStream.writeInt(lakes.size());
                for (Lake lake : lakes) {
                    outputStream.writeInt(lake.rounding());
                }
            }
            // REPLACE_EXISTING lets a resave overwrite the plate's earlier file.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException failure) {
            Constants.LOG.warn("Failed to persist river region {} ({})", region, failure.toString());
        }
    }

    private void ensureDirectory() throws IOException {
        if (!directoryReady) {
            Files.createDirectories(directory);
            directoryReady = true;
        }
    }

    /**
     * For example cx = -3, cz = 7 gives r.-3.7.srn; negative coordinates keep their minus sign.
     */
    private static String fileNameFor(PlateKey region) {
        return "r." + region.cx() + "." + region.cz() + ".srn";
    }

    /** FNV-style hash of the seed and the settings that shape stored networks. */
    private static long computeFingerprint(long seed, StreamsConfig config) {
        // The order of the mixHash calls is part of the value: reordering them or inserting an
        // unconditional call changes every fingerprint, and stored worlds would then log the
        // settings notice on load.
        long fingerprint = 1469598103934665603L;
        fingerprint = mixHash(fingerprint, fingerprintTag);
        fingerprint = mixHash(fingerprint, seed);
        fingerprint = mixHash(fingerprint, config.seaLevel());
        // Doubles are hashed by their raw bits, so any change in value, even 0.0 versus -0.0,
        // gives a different fingerprint.
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.plateScale()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.plateJitter()));
        fingerprint = mixHash(fingerprint, config.gridSpacing());
        fingerprint = mixHash(fingerprint, config.terrainSampleSpacing());
        fingerprint = mixHash(fingerprint, config.valleySnapRadius());
        fingerprint = mixHash(fingerprint, config.terrainFit());
        fingerprint = mixHash(fingerprint, config.lakeSampleSpacing());
        fingerprint = mixHash(fingerprint, config.legacyShaping() ? 1L : 0L);
        fingerprint = mixHash(fingerprint, config.adaptiveGridRead() ? 1L : 0L);
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.minRiverAccumulation()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.wetnessMultiplier()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.baseWidth()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.maxWidth()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.widthScale()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.borderMargin()));
        fingerprint = mixHash(fingerprint, config.smoothingPasses());
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.meanderStrength()));
        fingerprint = mixHash(fingerprint, config.seaLevelExtension());
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.reconnectRadius()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.wetnessDryCutoff()));
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.wetnessWetReference()));
        fingerprint = mixHash(fingerprint, config.sinkRooted() ? 1L : 0L);
        fingerprint = mixHash(fingerprint, config.growFromWater() ? 1L : 0L);
        fingerprint = mixHash(fingerprint, Double.doubleToLongBits(config.growDensity()));
        fingerprint = mixHash(fingerprint, config.confineToBanks() ? 1L : 0L);
        // A null outletBiomes hashes as 0, the same input as any set whose hashCode is 0.
        fingerprint = mixHash(fingerprint, config.outletBiomes() == null ? 0L : config.outletBiomes().hashCode());
        // these two hash only when non-default, so default-config fingerprints stay unchanged
        if (config.minSeaChainNodes() != seaChainSpan / config.gridSpacing()) {
            fingerprint = mixHash(fingerprint, config.minSeaChainNodes());
        }
        if (config.minLengthScope() != minLengthScopeDefault) {
            fingerprint = mixHash(fingerprint, config.minLengthScope());
        }
        // hydraulic coefficients count only when the geometry shapes the network
        HydraulicGeometry hydraulics = config.hydraulics();
        // A null hydraulics, or one whose shapesNetwork is false, adds nothing, so its four
        // coefficients can change without changing the fingerprint.
        if (hydraulics != null && hydraulics.shapesNetwork()) {
            fingerprint = mixHash(fingerprint, Double.doubleToLongBits(hydraulics.widthSlope()));
            fingerprint = mixHash(fingerprint, Double.doubleToLongBits(hydraulics.widthClimate()));
            fingerprint = mixHash(fingerprint, Double.doubleToLongBits(hydraulics.widthVariation()));
            fingerprint = mixHash(fingerprint, Double.doubleToLongBits(hydraulics.deltaMouths()));
        }
        return fingerprint;
    }

    /**
     * XOR the value in, then multiply by the fixed constant; long multiplication wraps on
     * overflow, which keeps every result within 64 bits.
     */
    private static long mixHash(long fingerprint, long value) {
        fingerprint ^= value;
        return fingerprint * 1099511628211L;
    }
}
