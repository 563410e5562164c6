// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

// The client's copy of a level: chunks the host hands to its chunk cache, particles sent to the
// particle engine, tints blended over the biomes around a position.
public class ClientLevel extends Level implements BlockAndTintGetter {
    private static final int BIOME_BLEND_RADIUS = 2;

    private final ClientChunkCache chunkSource;
    private final Holder<Biome> defaultBiome;
    private final Set<Long> chunksReady = new LinkedHashSet<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minBuildHeight, int height,
                       int seaLevel, Holder<Biome> defaultBiome) {
        super(dimension, registryAccess, true, minBuildHeight, height, seaLevel);
        this.defaultBiome = defaultBiome;
        this.chunkSource = new ClientChunkCache(this, defaultBiome);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return defaultBiome;
    }

    public void tickTime() {
        gameTime++;
    }

    // Random blocks within 16 and within 32 of (x, y, z) get their block's and their fluid's
    // animateTick, 667 of each a tick (the client's ambient effects around the player).
    public void animateTick(int x, int y, int z) {
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 667; i++) {
            for (int range = 16; range <= 32; range += 16) {
                pos.set(x + random.nextInt(range) - random.nextInt(range), y + random.nextInt(range) - random.nextInt(range),
                        z + random.nextInt(range) - random.nextInt(range));
                net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
                state.getBlock().animateTick(state, this, pos, random);
                net.minecraft.world.level.material.FluidState fluid = getFluidState(pos);
                if (!fluid.isEmpty()) fluid.animateTick(this, pos, random);
            }
        }
    }

    public void setRainLevel(float rain) {
        rainLevel = rain;
    }

    public void setThunderLevel(float thunder) {
        thunderLevel = thunder;
    }

    // The chunk's sections may now be drawn; kept so a run can tell which chunks were readied.
    public void onChunkLoaded(ChunkPos pos) {
        synchronized (chunksReady) {
            chunksReady.add(pos.toLong());
        }
    }

    public Set<Long> chunksReady() {
        synchronized (chunksReady) {
            return Set.copyOf(chunksReady);
        }
    }

    // Decreased drops one particle in three, minimal all of them.
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft mc = Minecraft.getInstance();
        ParticleStatus status = mc.options.particles().get();
        if (status == ParticleStatus.MINIMAL) return;
        if (status == ParticleStatus.DECREASED && random.nextInt(3) == 0) return;
        mc.particleEngine.createParticle(particle, x, y, z, xd, yd, zd, this);
    }

    // The colours of the columns within the blend radius, averaged per channel.
    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        int r = 0;
        int g = 0;
        int b = 0;
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -BIOME_BLEND_RADIUS; dx <= BIOME_BLEND_RADIUS; dx++) {
            for (int dz = -BIOME_BLEND_RADIUS; dz <= BIOME_BLEND_RADIUS; dz++) {
                p.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
                int c = resolver.getColor(getBiome(p).value(), p.getX(), p.getZ());
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
                n++;
            }
        }
        return (r / n) << 16 | (g / n) << 8 | (b / n);
    }
}
