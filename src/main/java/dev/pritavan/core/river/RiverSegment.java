package dev.pritavan.core.river;

/**
 * One straight river segment between two end points, with bed height, width and flow speed
 * at each end, linearly interpolated along the segment.
 *
 * @param y1  bed height at the first end
 * @param w1  width at the first end
 * @param sp1 flow speed at the first end
 * @param sp2 flow speed at the second end
 */
public record RiverSegment(double x1, double z1, double y1, double w1,
                           double x2, double z2, double y2, double w2,
                           double sp1, double sp2) {

    /** Segment with a flow speed of 1.0 at both ends. */
    public RiverSegment(double x1, double z1, double y1, double w1,
                        double x2, double z2, double y2, double w2) {
        // 1.0 is used as the neutral speed at both ends.
        this(x1, z1, y1, w1, x2, z2, y2, w2, 1.0, 1.0);
    }

    /** Flow speed at parameter {@code t}. */
    public double speedAt(double t) {
        // t outside [0, 1] extrapolates; pass a value from clampParam to stay on the segment.
        return sp1 + (sp2 - sp1) * t;
    }

    /** Parameter of the point's projection onto the segment, clamped to [0, 1]. */
    public double clampParam(double x, double z) {
        double dx = x2 - x1, dz = z2 - z1;
        double lenSq = dx * dx + dz * dz;
        // A segment shorter than about 3e-5 is treated as its first end point, which avoids
        // dividing by a near-zero length.
        if (lenSq <= 1e-9) {
            return 0.0;
        }
        // Segment (0,0) to (10,0): point (4,3) gives 0.4, and point (-2,1) is clamped to 0.
        double t = ((x - x1) * dx + (z - z1) * dz) / lenSq;
        return t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
    }

    /** Distance from the point to the segment point at parameter {@code t}. */
    public double distanceAt(double x, double z, double t) {
        // Given t from clampParam, this is the distance to the segment rather than to its infinite
        // line.
        double px = x1 + (x2 - x1) * t;
        double pz = z1 + (z2 - z1) * t;
        double dx = x - px, dz = z - pz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Bed height at parameter {@code t}. */
    public double gradeAt(double t) {
        return y1 + (y2 - y1) * t;
    }

    /** Width at parameter {@code t}. */
    public double widthAt(double t) {
        return w1 + (w2 - w1) * t;
    }

    public double minX() {
        return Math.min(x1, x2);
    }

    public double maxX() {
        return Math.max(x1, x2);
    }

    public double minZ() {
        return Math.min(z1, z2);
    }

    public double maxZ() {
        return Math.max(z1, z2);
    }
}
