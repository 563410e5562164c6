// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

// A moving point with a lifetime; tick() moves it by its velocity under gravity (0.04 blocks/tick²
// times its gravity factor) and friction.
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.lifetime = 4 + random.nextInt(37);
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    // With physics on, each axis stops (and its speed is dropped) where the next block blocks motion.
    public void move(double dx, double dy, double dz) {
        if (hasPhysics) {
            if (dy != 0.0 && blocked(x, y + dy, z)) {
                dy = 0.0;
                yd = 0.0;
            }
            if (dx != 0.0 && blocked(x + dx, y + dy, z)) {
                dx = 0.0;
                xd = 0.0;
            }
            if (dz != 0.0 && blocked(x + dx, y + dy, z + dz)) {
                dz = 0.0;
                zd = 0.0;
            }
        }
        x += dx;
        y += dy;
        z += dz;
    }

    private boolean blocked(double px, double py, double pz) {
        return level.getBlockState(BlockPos.containing(px, py, pz)).blocksMotion();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    // Full sky and block light: there is no light engine on this side.
    protected int getLightColor(float partialTick) {
        return 0xF000F0;
    }

    public abstract ParticleRenderType getRenderType();

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);
}
