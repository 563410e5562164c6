package dev.pritavan.core.plate;

/**
 * A single plate of a {@link PlateLattice}, identified by its {@link PlateKey}.
 *
 * <p>Exposes the plate's seed center and an axis-aligned bounding box around it, plus
 * membership and border-distance queries delegated to the lattice.
 */
public final class PlateDomain {

    private final PlateLattice lattice;
    private final PlateKey plateKey;

    /** Seed center of the plate in lattice space. */
    public final double centerX, centerZ;

    /** Bounding box: the seed center extended by one lattice scale in every direction. */
    public final int minX, minZ, maxX, maxZ;

    public PlateDomain(PlateLattice lattice, PlateKey plateKey) {
        this.lattice = lattice;
        this.plateKey = plateKey;
        this.centerX = lattice.seedX(plateKey.cx(), plateKey.cz());
        this.centerZ = lattice.seedZ(plateKey.cx(), plateKey.cz());
        double scale = lattice.scale();
        // Floor on the minimum and ceil on the maximum make the integer box enclose the whole seed
        // ± scale range; center 10.3 with scale 4 gives 6 to 15.
        this.minX = (int) Math.floor(centerX - scale);
        this.minZ = (int) Math.floor(centerZ - scale);
        this.maxX = (int) Math.ceil(centerX + scale);
        this.maxZ = (int) Math.ceil(centerZ + scale);
    }

    /** Key of this plate. */
    public PlateKey key() { return plateKey; }

    /** Whether the point's nearest plate is this one. */
    public boolean contains(double x, double z) {
        // Compared with equals because plateAt builds a new key on every call.
        return lattice.plateAt(x, z).equals(plateKey);
    }

    /** Distance from the point to the nearest plate border of the lattice. */
    public double borderDistance(double x, double z) {
        // Gives the same value whichever plate asks, and does not check that the point lies inside
        // this plate.
        return lattice.borderDistance(x, z);
    }
}
