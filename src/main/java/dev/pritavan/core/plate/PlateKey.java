package dev.pritavan.core.plate;

/**
 * Identifies one plate of a {@link PlateLattice} by its lattice cell. Plates key caches and sets, and name their
 * stored file {@code r.<cx>.<cz>.srn}.
 */
public record PlateKey(int cx, int cz) {}
