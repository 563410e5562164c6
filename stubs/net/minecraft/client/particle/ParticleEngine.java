// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.particle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

// Keeps the live particles in a list and ticks them; providers come from RegisterParticleProvidersEvent.
public class ParticleEngine {
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final int ATLAS_CELLS = 32;

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    /**
     * There is no cap here, unlike Minecraft, which keeps at most 16384 particles per render type
     * and drops the oldest.
     */
    private final List<Particle> particles = new ArrayList<>();
    private final List<Particle> added = new ArrayList<>();
    private int spritesLoaded;
    private long totalAdded;

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /**
     * The sprites are read from the classpath at once, unlike Minecraft, which fills the set on
     * each resource reload.
     */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(loadSprites(type)));
    }

    public void add(Particle particle) {
        synchronized (added) {
            added.add(particle);
            totalAdded++;
        }
    }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd,
                                  ClientLevel level) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public void tick() {
        synchronized (added) {
            particles.addAll(added);
            added.clear();
        }
        for (Particle p : particles) {
            if (p.isAlive()) p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        for (Particle p : particles) p.render(buffer, camera, partialTick);
    }

    public String countParticles() {
        synchronized (added) {
            return String.valueOf(particles.size() + added.size());
        }
    }

    // Live particles, oldest first (those added since the last tick are not in it yet).
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    public long totalAdded() {
        synchronized (added) {
            return totalAdded;
        }
    }

    // The sprites listed in assets/<ns>/particles/<path>.json, each given its own cell of the atlas.
    private SpriteSet loadSprites(ParticleType<?> type) {
        ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        if (id != null) {
            String path = "assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
            try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonArray textures = json.getAsJsonArray("textures");
                    for (JsonElement t : textures) sprites.add(nextSprite(ResourceLocation.parse(t.getAsString())));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Bad particle definition " + path, e);
            }
        }
        if (sprites.isEmpty()) sprites.add(nextSprite(ResourceLocation.withDefaultNamespace("missingno")));
        return new Sprites(List.copyOf(sprites));
    }

    /**
     * Cells are handed out in load order, row by row: the 33rd sprite gets cell 32, so u0 0 and v0
     * 1/32, and past 1024 sprites the cells repeat; Minecraft instead stitches the real textures
     * into its atlas.
     */
    private TextureAtlasSprite nextSprite(ResourceLocation name) {
        int cell = spritesLoaded++;
        float step = 1.0F / ATLAS_CELLS;
        float u0 = (cell % ATLAS_CELLS) * step;
        float v0 = (cell / ATLAS_CELLS % ATLAS_CELLS) * step;
        return new TextureAtlasSprite(name, u0, u0 + step, v0, v0 + step);
    }

    private record Sprites(List<TextureAtlasSprite> list) implements SpriteSet {
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return list.get(age * (list.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return list.get(random.nextInt(list.size()));
        }
    }
}
