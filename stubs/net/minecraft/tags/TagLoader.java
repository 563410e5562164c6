// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Reads tag files from a data folder laid out as data/<namespace>/tags/<registry path>/<tag path>.json
 * ({"replace": bool, "values": ["ns:id", "#ns:tag", {"id": "ns:id", "required": false}]}) and binds
 * them on the registry, after the entries the tag already has (the game's own, other packs') unless the
 * file replaces them. Entries are kept as written; "#" entries are resolved when asked.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static String getTagDir(ResourceKey<? extends Registry<?>> registry) {
        return "tags/" + registry.location().getPath();
    }

    /** Loads every registry's tags found under dataRoot (the folder holding the namespaces). */
    public static int loadAll(Path dataRoot, RegistryAccess access) {
        int count = 0;
        for (Registry<?> registry : access.registries().toList()) count += loadInto(dataRoot, registry);
        return count;
    }

    public static <T> int loadInto(Path dataRoot, Registry<T> registry) {
        if (!Files.isDirectory(dataRoot)) return 0;
        int count = 0;
        try (Stream<Path> namespaces = Files.list(dataRoot)) {
            for (Path ns : namespaces.filter(Files::isDirectory).sorted().toList()) {
                Path dir = ns.resolve(getTagDir(registry.key()));
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                        String rel = dir.relativize(file).toString().replace('\\', '/');
                        String path = rel.substring(0, rel.length() - ".json".length());
                        TagKey<T> tag = TagKey.create(registry.key(), ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString(), path));
                        bind(registry, tag, file);
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count;
    }

    private static <T> void bind(Registry<T> registry, TagKey<T> tag, Path file) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(file)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<String> entries = new ArrayList<>();
        boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
        if (!replace && registry instanceof net.minecraft.core.MappedRegistry<T> mapped) entries.addAll(mapped.boundEntries(tag));
        if (json.has("values")) {
            for (JsonElement value : json.getAsJsonArray("values")) {
                entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
        }
        registry.bindTag(tag, entries);
    }
}
