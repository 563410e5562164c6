// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/** One gradient-noise lattice: random offsets and a shuffled 256-entry permutation. */
public final class ImprovedNoise {
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1},
            {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}
    };

    private final int[] p = new int[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        this.xo = random.nextDouble() * 256.0;
        this.yo = random.nextDouble() * 256.0;
        this.zo = random.nextDouble() * 256.0;
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            int tmp = p[i];
            p[i] = p[i + j];
            p[i + j] = tmp;
        }
    }

    private int p(int i) {
        return p[i & 0xFF];
    }

    /**
     * Only the plain sample is here; the game's class also has a y-scaled overload and a variant
     * that returns derivatives.
     */
    public double noise(double x, double y, double z) {
        double dx = x + xo;
        double dy = y + yo;
        double dz = z + zo;
        int fx = (int) Math.floor(dx);
        int fy = (int) Math.floor(dy);
        int fz = (int) Math.floor(dz);
        dx -= fx;
        dy -= fy;
        dz -= fz;
        int h0 = p(fx);
        int h1 = p(fx + 1);
        int h00 = p(h0 + fy);
        int h01 = p(h0 + fy + 1);
        int h10 = p(h1 + fy);
        int h11 = p(h1 + fy + 1);
        double v000 = grad(p(h00 + fz), dx, dy, dz);
        double v100 = grad(p(h10 + fz), dx - 1.0, dy, dz);
        double v010 = grad(p(h01 + fz), dx, dy - 1.0, dz);
        double v110 = grad(p(h11 + fz), dx - 1.0, dy - 1.0, dz);
        double v001 = grad(p(h00 + fz + 1), dx, dy, dz - 1.0);
        double v101 = grad(p(h10 + fz + 1), dx - 1.0, dy, dz - 1.0);
        double v011 = grad(p(h01 + fz + 1), dx, dy - 1.0, dz - 1.0);
        double v111 = grad(p(h11 + fz + 1), dx - 1.0, dy - 1.0, dz - 1.0);
        double ux = fade(dx);
        double uy = fade(dy);
        double uz = fade(dz);
        double x00 = lerp(ux, v000, v100);
        double x10 = lerp(ux, v010, v110);
        double x01 = lerp(ux, v001, v101);
        double x11 = lerp(ux, v011, v111);
        return lerp(uz, lerp(uy, x00, x10), lerp(uy, x01, x11));
    }

    private static double grad(int hash, double x, double y, double z) {
        int[] g = GRADIENTS[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
