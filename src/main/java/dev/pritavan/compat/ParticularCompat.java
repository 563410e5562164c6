package dev.pritavan.compat;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Optional Particular integration: resolves the {@code particular:cascade} particle from the
 * particle type registry by id, without a compile-time dependency.
 *
 * <p>Resolution happens once and the result is cached; when the mod is absent the particle is
 * {@code null} and callers spawn nothing.
 */
public final class ParticularCompat {
    private static final ResourceLocation CASCADE_ID = ResourceLocation.fromNamespaceAndPath("particular", "cascade");

    /**
     * Set after the first lookup. A null result is cached too, so a particle registered later is
     * never seen.
     */
    private static boolean resolved = false;
    private static ParticleOptions cascade = null;

    private ParticularCompat() {}

    /**
     * The {@code particular:cascade} particle, or {@code null} if it is not registered or is not
     * usable as particle options. Resolved once; callers must null-check and skip.
     */
    public static ParticleOptions cascade() {
        if (!resolved) {
            // An unregistered id yields no ParticleOptions, and cascade stays null.
            ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(CASCADE_ID);
            cascade = type instanceof ParticleOptions po ? po : null; // simple particle types are their own options
            resolved = true;
        }
        return cascade;
    }
}
