/*
 * Copies a coarse grid's heights into a float array, writes and reads it as five ints followed by
 * the heights, and samples it bilinearly in global coordinates. Heights are laid out row by row:
 * sample (column, row) sits at column + row * nx. A record whose first int is zero or negative
 * reads back as null, which is how writeAbsent marks a missing relief.
 */
package dev.pritavan.core;

import dev.pritavan.core.diag.MemBytes;
import dev.pritavan.core.grid.LowResGrid;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The height grid the network was derived over, at its native resolution
 * and footprint, frozen at float precision alongside the rest of the
 * network.
 */
public final class Relief {
    private final int nx;
    private final int nz;
    private final int originX;
    private final int originZ;
    private final int spacing;
    private final float[] heights;

    private Relief(final int nx, final int nz, final int originX, final int originZ,
                   final int spacing, final float[] heights) {
        this.nx = nx;
        this.nz = nz;
        this.originX = originX;
        this.originZ = originZ;
        this.spacing = spacing;
        this.heights = heights;
    }

    public static Relief of(final LowResGrid grid) {
        // Each height is copied by its flat index, so the grid's own layout is kept, and it is
        // narrowed to float.
        final float[] copy = new float[grid.nx * grid.nz];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (float) grid.height(i);
        }
        return new Relief(grid.nx, grid.nz, grid.originX, grid.originZ, grid.spacing, copy);
    }

    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.nx);
        output.writeInt(this.nz);
        output.writeInt(this.originX);
        output.writeInt(this.originZ);
        output.writeInt(this.spacing);
        for (final float v : this.heights) {
            output.writeFloat(v);
        }
    }

    public static Relief read(final DataInput input) throws IOException {
        // With no caller budget, only the array-size ceiling limits how many bytes the heights may
        // take.
        return read(input, Integer.MAX_VALUE - 8L);
    }

    public static Relief read(final DataInput input, final long budget) throws IOException {
        final int nx = input.readInt();
        // A lone zero from writeAbsent stops here, before any further ints are read.
        if (nx <= 0) {
            return null; // stored as an absent marker
        }
        final int nz = input.readInt();
        final int originX = input.readInt();
        final int originZ = input.readInt();
        final int spacing = input.readInt();
        // The byte count is formed in long so a large nx * nz cannot wrap. For example, 50000 by
        // 50000 is 10^10 bytes, which is rejected before anything is allocated.
        if (nz <= 0 || spacing <= 0 || (long) nx * nz * 4L > Math.min(budget, Integer.MAX_VALUE - 8L)) {
            throw new IOException("relief record out of range");
        }
        final float[] heights = new float[nx * nz];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = input.readFloat();
        }
        return new Relief(nx, nz, originX, originZ, spacing, heights);
    }

    public long approxBytes() {
        return MemBytes.object(24) + MemBytes.array(this.heights.length, 4);
    }

    /** The absent marker — a header-only write, read back as null. */
    public static void writeAbsent(final DataOutput output) throws IOException {
        output.writeInt(0);
    }

    /**
     * Bounds are inclusive and end at the last sample. With origin 0, nx 5 and spacing 32, x
     * covers 0 to 128.
     */
    boolean covers(final double x, final double z) {
        return x >= this.originX && z >= this.originZ
            && x <= this.originX + (double) (this.nx - 1) * this.spacing
            && z <= this.originZ + (double) (this.nz - 1) * this.spacing;
    }

    /**
     * Bilinear height at one global point, with the cell clamped to the
     * grid; -1000 when any of the four corners is nodata.
     */
    double sampleHeight(final double x, final double z) {
        final double fx = (x - this.originX) / this.spacing;
        final double fz = (z - this.originZ) / this.spacing;
        final int x0 = (int) Math.floor(fx);
        final int z0 = (int) Math.floor(fz);
        // The cell is clamped to the last full cell so that cx + 1 and cz + 1 stay inside the
        // grid.
        final int cx = Math.max(0, Math.min(this.nx - 2, x0));
        final int cz = Math.max(0, Math.min(this.nz - 2, z0));
        // Past an edge, t is clamped to the cell. With nx 5 and fx 6.5, cx is 3 and tx is 1, so
        // the result is the edge sample's height.
        final double tx = Math.max(0.0, Math.min(1.0, fx - cx));
        final double tz = Math.max(0.0, Math.min(1.0, fz - cz));
        final double h00 = this.heights[cx + cz * this.nx];
        final double h10 = this.heights[cx + 1 + cz * this.nx];
        final double h01 = this.heights[cx + (cz + 1) * this.nx];
        final double h11 = this.heights[cx + 1 + (cz + 1) * this.nx];
        // Heights at or below this mark carry no data; no slope is interpolated through them.
        final double NODATA = -999.0;
        if (h00 <= NODATA || h10 <= NODATA || h01 <= NODATA || h11 <= NODATA) {
            return -1000.0;
        }
        // The code interpolates along x on both rows first, then blends the two results along z.
        final double h0 = h00 * (1 - tx) + h10 * tx;
        final double h1 = h01 * (1 - tx) + h11 * tx;
        return h0 * (1 - tz) + h1 * tz;
    }
}
