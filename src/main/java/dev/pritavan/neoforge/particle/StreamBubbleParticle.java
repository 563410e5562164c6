/*
 * Bubble particle for streams. When streamBubbles() is at least 2, it drifts with its spawn
 * velocity, falls until it finds water and then rides the surface. Otherwise it stays where it
 * spawned. In both cases it fades out over the last third of its life.
 */
package dev.pritavan.neoforge.particle;

import dev.pritavan.neoforge.StreamsConfigNeo;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;

public class StreamBubbleParticle extends CachedLightParticle {

    private static final double FALL_ACCEL = 0.045;
    /**
     * Fixed at construction, so later config changes do not affect a live bubble.
     */
    private final boolean pathed;
    /**
     * Reused by every surface lookup instead of allocating a position each tick.
     */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    protected StreamBubbleParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
        super(level, x, y, z);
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
        // Lives 24 to 47 ticks; size is scaled to 50 to 100 percent of the base size.
        lifetime = 24 + this.random.nextInt(24);
        this.quadSize *= 0.5F + this.random.nextFloat() * 0.5F;
        super.rCol = 0.82F;
        super.gCol = 0.9F;
        super.bCol = 1.0F;
        this.alpha = 0.75F;
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // This tick never calls the base tick, so the bubble moves only through move below, and an
        // unpathed one never moves. The post-increment removes the particle once its age already
        // equals lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        if (pathed) {
            double surfaceY = waterSurfaceNear(x, y, z);
            double ydelta;
            // With no fluid found, or more than 0.08 above the surface, downward speed grows by
            // 0.045 each tick (-0.045, -0.09, -0.135). Inside that band the bubble is set 0.06
            // above the surface in one move and its fall speed is reset.
            if (Double.isNaN(surfaceY) || y > surfaceY + 0.08) {
                yd -= FALL_ACCEL;
                ydelta = yd;
            } else {
                ydelta = surfaceY + 0.06 - y;
                yd = 0;
            }
            move(xd, ydelta, zd);
            xd *= 0.99;
            zd *= 0.99;
        }
        // Example: lifetime 30 gives fadeStart 20, and age 25 gives alpha 0.75 × 0.5 = 0.375.
        int fadeStart = this.lifetime * 2 / 3;
        if (this.age > fadeStart) {
            this.alpha = 0.75F * Math.max(0F, 1F - (float) (this.age - fadeStart) / (this.lifetime - fadeStart));
        }
    }

    /**
     * Checks four blocks from floor(y + 0.1) downward and returns the first fluid block's Y plus
     * its fluid height, or NaN if none has fluid. For y = 63.95 it checks blocks 64 down to 61.
     */
    private double waterSurfaceNear(double x, double y, double z) {
        int bx = net.minecraft.util.Mth.floor(x);
        int bz = net.minecraft.util.Mth.floor(z);
        int topY = net.minecraft.util.Mth.floor(y + 0.1);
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
            StreamBubbleParticle particle = new StreamBubbleParticle(level, x, y, z, vx, vy, vz);
            particle.pickSprite(this.sprites);
            return particle;
        }
    }
}
