// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

// No audio: keeps the sounds playing and every sound started. A sound plays only when
// assets/<ns>/sounds.json defines its event.
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> started = new ArrayList<>();
    private final List<ResourceLocation> unknown = new ArrayList<>();
    private final Map<String, Set<String>> events = new HashMap<>();

    public void play(SoundInstance sound) {
        if (!isKnown(sound.getLocation())) {
            unknown.add(sound.getLocation());
            return;
        }
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        playing.add(sound);
        started.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    // A tickable sound is ticked and dropped once stopped; a one-shot sound ends after its tick.
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!s.isLooping()) {
                playing.remove(s);
            }
        }
    }

    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(playing);
    }

    public List<SoundInstance> started() {
        return Collections.unmodifiableList(started);
    }

    public List<ResourceLocation> unknown() {
        return Collections.unmodifiableList(unknown);
    }

    private boolean isKnown(ResourceLocation id) {
        Set<String> names = events.computeIfAbsent(id.getNamespace(), SoundManager::readEvents);
        return names.contains(id.getPath());
    }

    private static Set<String> readEvents(String namespace) {
        String path = "assets/" + namespace + "/sounds.json";
        // Reads one classpath copy per namespace, once; Minecraft merges sounds.json from every
        // resource pack on each reload.
        try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Set.of();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return Set.copyOf(json.keySet());
        } catch (Exception e) {
            // A malformed file throws here, where Minecraft logs a warning and skips that pack's
            // definitions.
            throw new IllegalStateException("Bad sound definitions " + path, e);
        }
    }
}
