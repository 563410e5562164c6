package dev.pritavan.core.diag;

import dev.pritavan.Constants;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * One plate's terrain read trace, an offline research probe: every read is recorded with its
 * coordinates, the {@link HeightCensus} site current on the calling thread, and its kind.
 * <p>Enabled per process with {@code -Dstreamsreflowing.readtrace=true}.
 * <p>Thread-safe: recording and snapshotting synchronize on the trace.
 */
public final class ReadTrace {

    public static final boolean ON = Boolean.getBoolean("pritavan.readtrace");

    public static final char HEIGHT = 'h';

    public static final char GROUND = 'g';

    public static final char GROUND_EXACT = 'x';

    public static final char SURFACE = 's';

    public static final char GROUND_REAL = 'r';

    public static final char SURFACE_REAL = 'R';

    public static final char BATCH_HEIGHT = 'b';

    public static final char BATCH_GROUND = 'B';

    // int quads [x, z, site, kind] in emission order.
    private int[] samples = new int[32768];
    /**
     * Counts ints, not reads: the number of reads is sampleCount / 4.
     */
    private int sampleCount;

    public synchronized void add(int x, int z, char kind, double elevation) {
        // Each add writes exactly four ints, and the capacity stays a multiple of four, so
        // doubling always makes room for a whole quad.
        if (this.sampleCount + 4 > this.samples.length) {
            this.samples = Arrays.copyOf(this.samples, this.samples.length * 2);
        }
        this.samples[this.sampleCount++] = x;
        this.samples[this.sampleCount++] = z;
        // The site is whatever HeightCensus scope the recording thread has open when the read is
        // made. With the census off, it is always OTHER.
        this.samples[this.sampleCount++] = dev.pritavan.core.diag.HeightCensus.current();
        // A negative kind marks a read that returned -1000, written out as the ocean flag.
        this.samples[this.sampleCount++] = elevation == -1000.0 ? -kind : kind;
    }

    /**
     * Writes {@code pritavan-readtrace/<seed>/plate_<x>_<z>.txt}, one space-separated line per
     * read after the header rows: {@code x z site kind ocean}. Best-effort: a failure is logged, never
     * thrown.
     */
    public void write(long seedTag, int plateX, int plateZ, int gridSpacing, int sampleSpacing, int terrainFit, int lakeSampleSpacing) {
        final int[] snapshot;
        final int count;
        synchronized (this) {
            // Only the reference and the count are taken under the lock. add only appends, and a
            // growth copies into a new array, so entries below count never change while the file
            // is written without the lock.
            snapshot = this.samples;
            count = this.sampleCount;
        }
        try {
            // The path is relative, so it resolves against the process's working directory.
            final Path directory = Path.of("pritavan-readtrace", Long.toString(seedTag));
            Files.createDirectories(directory);
            final Path file = directory.resolve("plate_" + plateX + "_" + plateZ + ".txt");
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                w.write("# seed " + seedTag + " plate " + plateX + " " + plateZ + " grid " + gridSpacing
                        + " sample " + sampleSpacing + " fit " + terrainFit + " lakePitch " + lakeSampleSpacing + "\n");
                w.write("# sites " + String.join(",", HeightCensus.siteNames()) + "\n");
                w.write("# x z site kind ocean\n");
                final StringBuilder line = new StringBuilder(64);
                // Steps one quad at a time: x, z, site, signed kind.
                for (int i = 0; i < count; i += 4) {
                    final int kind = snapshot[i + 3];
                    line.setLength(0);
                    line.append(snapshot[i]).append(' ').append(snapshot[i + 1]).append(' ')
                            .append(snapshot[i + 2]).append(' ').append((char) Math.abs(kind)).append(' ')
                            .append(kind < 0 ? 1 : 0).append('\n');
                    w.write(line.toString());
                }
            }
            Constants.LOG.info("[SR-READTRACE] plate {},{}: {} reads written to {}",
                    plateX, plateZ, count / 4, file.toAbsolutePath());
        } catch (IOException | RuntimeException failure) {
            Constants.LOG.warn("[SR-READTRACE] plate {},{}: could not write the read trace", plateX, plateZ, failure);
        }
    }
}
