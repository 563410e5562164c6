// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.fml.event.config.ModConfigEvent;

// Every registered config; the host loads them from TOML files. The first load of a config posts
// ModConfigEvent.Loading on its mod's bus, each later load of the same file ModConfigEvent.Reloading.
// Loaded files are watched: a file changed on disk is loaded again (as NeoForge's file watcher does).
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Path, ModConfig> watched = new ConcurrentHashMap<>();
    private final Map<Path, FileTime> seen = new ConcurrentHashMap<>();
    private Thread watcher;

    private ConfigTracker() {
    }

    synchronized void trackConfig(ModConfig config) {
        configs.add(config);
    }

    public synchronized List<ModConfig> configs(ModConfig.Type type) {
        return configs.stream().filter(c -> c.getType() == type).toList();
    }

    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig c : configs(type)) {
            Path file = configDir.resolve(c.getFileName());
            loadConfig(c, file);
            watched.put(file, c);
        }
        synchronized (this) {
            if (watcher != null) return;
            watcher = new Thread(this::watch, "config watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(100);
                for (Map.Entry<Path, ModConfig> e : watched.entrySet()) {
                    FileTime time = Files.getLastModifiedTime(e.getKey());
                    if (!time.equals(seen.get(e.getKey()))) loadConfig(e.getValue(), e.getKey());
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                System.err.println("config watcher: " + e);
            }
        }
    }

    // Reads the file (a missing one counts as empty), corrects it against the spec, writes it back
    // when the correction changed anything, then hands it to the spec and tells the mod.
    public void loadConfig(ModConfig config, Path file) {
        CommentedConfig data = CommentedConfig.of(LinkedHashMap::new, TomlFormat.instance());
        try {
            if (Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    TomlFormat.instance().createParser().parse(r, data, ParsingMode.REPLACE);
                }
            }
            if (config.getSpec().correct(data) || !Files.isRegularFile(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
            }
            seen.put(file, Files.getLastModifiedTime(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config " + file, e);
        }
        boolean first = config.getLoadedConfig() == null;
        config.setLoaded(data);
        config.getContainer().getEventBus().post(first ? new ModConfigEvent.Loading(config)
                : new ModConfigEvent.Reloading(config));
    }
}
