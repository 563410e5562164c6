/*
 * Leaf particle tinted with the local foliage color and drawn as a quad tilted to lie nearly flat.
 * In pathed mode it drifts with its spawn velocity, falls to water, then eases toward a point just
 * above the surface; otherwise it stays in place. It fades over the last third of its life.
 */
package dev.pritavan.neoforge.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

import org.joml.Quaternionf;

public class StreamLeafParticle extends CachedLightParticle {

    private static final double FALL_ACCEL = 0.045;
    private final boolean pathed;
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamLeafParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z);
        // Read once at construction and shares the bubble particle's config setting.
        pathed = StreamsConfigNeo.streamBubbles() >= 2;
        if (pathed) {
            xd = vx;
            zd = vz;
        } else {
            xd = 0;
            zd = 0;
        }
        yd = 0;
        gravity = 0;
        friction = 1.0F;
        hasPhysics = false;
        // Lifetime 60 to 119 ticks; size is set outright to 0.2 to 0.3.
        lifetime = 60 + this.random.nextInt(60);
        this.quadSize = 0.2F + this.random.nextFloat() * 0.1F;
        // Foliage color is sampled once at the spawn block and unpacked as 0xRRGGBB, so 0x336699
        // gives 0.2, 0.4 and 0.6.
        int fc = BiomeColors.getAverageFoliageColor(level, BlockPos.containing(x, y, z));
        super.rCol = ((fc >> 16) & 0xFF) / 255.0F;
        super.gCol = ((fc >> 8) & 0xFF) / 255.0F;
        super.bCol = (fc & 0xFF) / 255.0F;
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // This tick never calls the base tick, so movement comes only from move below, and an
        // unpathed leaf stays put.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (pathed) {
            double surfaceY = waterSurfaceNear(x, y, z);
            double ydelta;
            // The bubble's fall rule, but at 0.12 above the surface, toward which the leaf eases
            // instead of snapping.
            if (Double.isNaN(surfaceY) || y > surfaceY + 0.12) {
                yd -= FALL_ACCEL;
                ydelta = yd;
            } else {
                // Closes 5 percent of the gap each tick: a leaf 0.10 below its target rises 0.005,
                // then 0.00475, and so on.
                ydelta = (surfaceY + 0.12 - y) * 0.05;
                yd = 0;
            }
            move(xd, ydelta, zd);
            xd *= 0.99;
            zd *= 0.99;
        }
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            // No base factor here, so alpha drops from 1 at fadeStart to 0 at lifetime. With
            // lifetime 90, fadeStart is 60 and age 75 gives 0.5.
            this.alpha = Math.max(0F, 1F - (float) (this.age - fadeStart) / (lifetime - fadeStart));
        }
    }

    /**
     * Same scan as the bubble: up to four blocks down from floor(y + 0.1), returning the first
     * fluid's block Y plus its height, or NaN.
     */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int topY = Mth.floor(y + 0.1);
        for (int dy = 0; dy <= 3; dy++) {
            int by = topY - dy;
            scan.set(bx, by, bz);
            FluidState fs = this.level.getFluidState(scan);
            if (!fs.isEmpty()) {
                return by + fs.getHeight(this.level, scan);
            }
        }
        return Double.NaN;
    }

    // Tilts the quad to lie almost flat on the water.
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // The rotation is fixed rather than taken from the camera, so the leaf does not turn to
        // face the viewer.
        Quaternionf q = new Quaternionf().rotationX(-1.4807963F);
        renderRotatedQuad(buffer, camera, q, partialTick);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double vx, double vy, double vz) {
            StreamLeafParticle particle = new StreamLeafParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(this.sprites);
            return particle;
        }
    }
}
