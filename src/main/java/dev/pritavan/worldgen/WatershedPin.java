/*
 * Decides which watershed size a world uses and records it in a pin file inside the river network
 * directory, so later runs of the same world reuse it. resolveWatershedSize reads the pin first.
 * When there is no usable pin, it calls inferStoredWatershedSize, which samples segment midpoints
 * from stored .srn files and uses plateMatchRate to score candidate sizes. A size scores well when
 * a PlateLattice built at that size puts each sample on the plate it was stored under. The chosen
 * size, or the preferred setting when nothing fits, is written to the pin, and any exception
 * returns the preferred size.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.config.StreamsConfig;
import dev.pritavan.core.config.WatershedSize;
import dev.pritavan.core.plate.PlateKey;
import dev.pritavan.core.plate.PlateLattice;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.core.river.RiverSegment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Keeps an existing world's physical scale stable across watershed-size changes.
 *
 * <p>Each world records its watershed size in a pin file. Once pinned, later
 * changes to the watershedSize setting only apply to new worlds.</p>
 */
final class WatershedPin {

    private static final String PIN_FILE_NAME = "watershed.pin";
    /**
     * Caps how many plates that actually yield segments contribute samples; files that are skipped
     * do not count toward it.
     */
    private static final int SAMPLE_PLATE_COUNT = 12;
    /**
     * A pinned value below this is treated as no pin, so inference runs and the pin is
     * overwritten.
     */
    private static final int MIN_WATERSHED_SIZE = 64;
    /**
     * With fewer sample points than this, inference gives up and returns -1.
     */
    private static final int MIN_SAMPLE_POINTS = 12;

    private WatershedPin() { }

    /**
     * Returns the size a world owns. Existing worlds hold their recorded size;
     * unpinned worlds retain the configured default. Stored streams override
     * that by inferring the size the world already uses, then the pin records it.
     */
    static int resolveWatershedSize(Path network, long seed, int preferred) {
        try {
            Path pin = network.resolve(PIN_FILE_NAME);
            if (Files.isRegularFile(pin)) {
                // Content that is not an integer throws NumberFormatException, which the catch
                // below turns into the preferred size, leaving the pin file untouched.
                int pinned = Integer.parseInt(Files.readString(pin).trim());
                if (pinned >= MIN_WATERSHED_SIZE) {
                    if (pinned != preferred) {
                        Constants.LOG.info("Streams Reflowing: this world keeps its watershed size of {} blocks; "
                                + "the watershedSize setting ({}) applies to new worlds.", pinned, preferred);
                    }
                    return pinned;
                }
            }
            int resolved = preferred;
            String source = "the watershedSize setting";
            // A result of -1 means inference could not decide, so the setting is kept and pinned.
            int inferred = inferStoredWatershedSize(network, seed, preferred);
            if (inferred > 0) {
                resolved = inferred;
                source = "this world's stored streams";
            }
            // Creating the directory lets a brand-new world be pinned before any stream files
            // exist.
            Files.createDirectories(network);
            Files.writeString(pin, resolved + System.lineSeparator());
            Constants.LOG.info("Streams Reflowing: this world's watershed size is {} blocks (from {}); "
                    + "it keeps that size for good.", resolved, source);
            return resolved;
        } catch (Exception e) {
            Constants.LOG.warn("Streams Reflowing: could not read or write the world's watershed pin in {}; "
                    + "using the setting ({})", network, preferred, e);
            return preferred;
        }
    }

    /** Infers the size already in use from the stored river networks, or -1 if it can't be told. */
    private static int inferStoredWatershedSize(Path network, long seed, int preferred) throws IOException {
        if (!Files.isDirectory(network)) return -1;
        List<Path> files;
        try (Stream<Path> stream = Files.list(network)) {
            // Keeps names shaped like r.<x>.<z>.srn; sorting makes the sampled set the same on
            // every run, and limit(48) bounds the work.
            files = stream.filter(path -> {
                String name = path.getFileName().toString();
            return name.startsWith("r.") && name.endsWith(".srn");
        }).sorted().limit(48).toList();
        }
        if (files.isEmpty()) return -1;

        StreamsConfig base = StreamsConfig.defaults();
        FileNetworkStore store = new FileNetworkStore(network, seed, base);
        List<double[]> points = new ArrayList<>();
        List<PlateKey> owners = new ArrayList<>();
        int sampledPlates = 0;
        for (Path file : files) {
            if (sampledPlates >= SAMPLE_PLATE_COUNT) break;
            String[] parts = file.getFileName().toString().split("\\.");
            // A name such as r.3.-2.srn splits into exactly four parts; names with extra dots are
            // skipped, as are non-numeric coordinates below.
            if (parts.length != 4) continue;
            final PlateKey key;
            try {
                key = new PlateKey(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // The store is built with default config, so plates are read back independently of the
            // world's current settings.
            RiverNetwork plate = store.load(key);
            if (plate == null || plate.segments().isEmpty()) continue;
            List<RiverSegment> segments = plate.segments();
            // Thins each plate to about 64 samples: 200 segments give stride 3, sampling indices
            // 0, 3, …, 198, which is 67 midpoints.
            int stride = Math.max(1, segments.size() / 64);
            for (int i = 0; i < segments.size(); i += stride) {
                RiverSegment segment = segments.get(i);
                points.add(new double[]{(segment.x1() + segment.x2()) * 0.5, (segment.z1() + segment.z2()) * 0.5});
                owners.add(key);
            }
            sampledPlates++;
        }
        if (points.size() < MIN_SAMPLE_POINTS) return -1;

        double jitter = base.plateJitter();
        int bestSize = -1;
        double bestRate = -1.0D;
        List<Integer> candidates = new ArrayList<>();
        // Candidates are every preset size plus the preferred size if it is not a preset, tried in
        // ascending order.
        for (WatershedSize size : WatershedSize.values()) candidates.add(size.blocks());
        if (!candidates.contains(preferred)) candidates.add(preferred);
        candidates.sort(Integer::compare);
        for (int candidate : candidates) {
            double rate = plateMatchRate(seed, candidate, jitter, points, owners);
            // A larger candidate must beat the current best by more than 0.005 to replace it, so
            // near-ties keep the smaller size: 0.980 at one size followed by 0.984 at the next
            // keeps the first.
            if (rate > bestRate + 0.005D) {
                bestRate = rate;
                bestSize = candidate;
            }
        }
        // A preset that places at least 97% of samples on their own plates is accepted without the
        // slower scan.
        if (bestRate >= 0.97D) return bestSize;

        // No preset size fits well enough: scan every size in the range against a
        // thinned-out sample, preferring sizes closer to the setting on ties.
        List<double[]> coarsePoints = new ArrayList<>();
        List<PlateKey> coarseOwners = new ArrayList<>();
        // Thins the samples to roughly 160 points, since the scan below builds one lattice per
        // size: 700 points give stride 4 and 175 coarse points.
        int coarseStride = Math.max(1, points.size() / 160);
        for (int i = 0; i < points.size(); i += coarseStride) {
            coarsePoints.add(points.get(i));
            coarseOwners.add(owners.get(i));
        }
        int coarseSize = -1;
        double coarseRate = -1.0D;
        // Tries all 7937 sizes from 256 to 8192 inclusive.
        for (int candidate = 256; candidate <= 8192; candidate++) {
            double rate = plateMatchRate(seed, candidate, jitter, coarsePoints, coarseOwners);
            // coarseSize starts at -1, but the first candidate always wins on rate, since any
            // rate exceeds -1.
            if (rate > coarseRate + 1.0e-9D
                    || (Math.abs(rate - coarseRate) <= 1.0e-9D
                        && Math.abs(candidate - preferred) < Math.abs(coarseSize - preferred))) {
                coarseRate = rate;
                coarseSize = candidate;
            }
        }
        // The scanned size wins only if it reaches 90% and strictly beats the best preset rate;
        // the two rates come from different sample sets.
        if (coarseRate >= 0.90D && coarseRate > bestRate) return coarseSize;
        // Otherwise a preset is still accepted down to 80%, and below that the size cannot be
        // told.
        return bestRate >= 0.80D ? bestSize : -1;
    }

    /**
     * Fraction of sample points whose plate under a lattice of the given size equals the plate key
     * they were loaded from; a fresh lattice is built on every call.
     */
    private static double plateMatchRate(long seed, int size, double jitter,
                                         List<double[]> points, List<PlateKey> owners) {
        PlateLattice lattice = new PlateLattice(seed, size, jitter);
        int matches = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] point = points.get(i);
            if (lattice.plateAt(point[0], point[1]).equals(owners.get(i))) matches++;
        }
        return (double) matches / points.size();
    }
}
