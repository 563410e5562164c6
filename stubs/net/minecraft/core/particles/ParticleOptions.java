// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
