// Stand-in for ReTerraForged: written from PritaVan's callers, not the real class.
package raccoonman.reterraforged.world.worldgen;

// The flow of a chunk's 16x16 columns, one byte each: top three bits set where water flows,
// low five bits the direction in 32 steps.
public class ChunkFlowField {
    private final byte[] raw;

    public ChunkFlowField(byte[] raw) {
        if (raw.length != 256) throw new IllegalArgumentException("256 columns expected, got " + raw.length);
        this.raw = raw;
    }

    public boolean hasRivers() {
        for (byte b : raw) {
            if (((b & 0xFF) >>> 5) != 0) return true;
        }
        return false;
    }

    public byte[] getRawGrid() {
        return raw;
    }
}
