// Stand-in for Sable: written from PritaVan's callers, not the real class.
package dev.ryanhcode.sable.companion.math;

// An integer block box, both ends inclusive.
public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
