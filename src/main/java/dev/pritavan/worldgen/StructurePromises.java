/*
 * Keeps a per-dimension record of which structure ids have been promised at which chunks. Each
 * ledger file is read once into a concurrent set cached by path. promise adds a key and appends it
 * as a line to the file. promised only checks the cached set. forget drops a dimension's cached
 * set, so the next call reloads it from disk.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class StructurePromises {

    private static final String LEDGER_FILE_NAME = "structure_promises.txt";

    /**
     * One set per ledger file; the sets come from ConcurrentHashMap.newKeySet, so callers on
     * several threads can add and test keys.
     */
    private static final ConcurrentHashMap<Path, Set<String>> ledgers = new ConcurrentHashMap<>();

    private StructurePromises() {
    }

    /**
     * One ledger per dimension, at <world>/pritavan/<dimension
     * path>/structure_promises.txt. The dimension namespace is not part of the path.
     */
    private static Path ledgerPath(ServerLevel level) {
        String dimPath = level.dimension().location().getPath();
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("pritavan")
                .resolve(dimPath)
                .resolve(LEDGER_FILE_NAME);
    }

    private static String promiseKey(String idPath, int chunkX, int chunkZ) {
        // For example "village_plains", 3, -7 gives "village_plains 3 -7", one line in the file.
        return idPath + ' ' + chunkX + ' ' + chunkZ;
    }

    private static Set<String> loadLedger(Path ledger) {
        // The file is read only on the first call for a path; later calls reuse the cached set
        // even if the file changes.
        return ledgers.computeIfAbsent(ledger, path -> {
            Set<String> entries = ConcurrentHashMap.newKeySet();
            try {
                if (Files.exists(path)) {
                    entries.addAll(Files.readAllLines(path));
                }
            } catch (IOException e) {
                Constants.LOG.warn("Could not read the structure promise ledger at {} -- promises made before now may not be kept.", path, e);
            }
            return entries;
        });
    }

    public static boolean promise(ServerLevel level, String idPath, int chunkX, int chunkZ) {
        Path ledger = ledgerPath(level);
        Set<String> entries = loadLedger(ledger);
        String key = promiseKey(idPath, chunkX, chunkZ);
        // A duplicate returns false and writes nothing. The key is added to memory before the
        // write, so a failed write still leaves it promised for the rest of the session.
        if (!entries.add(key)) {
            return false;
        }
        try {
            Files.createDirectories(ledger.getParent());
            // CREATE makes the file on the first promise; APPEND keeps earlier lines.
            Files.writeString(ledger, key + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Constants.LOG.warn("Could not record a structure promise in {} -- the compass may point at a structure that is later removed.", ledger, e);
        }
        return true;
    }

    public static boolean promised(ServerLevel level, String idPath, int chunkX, int chunkZ) {
        return loadLedger(ledgerPath(level)).contains(promiseKey(idPath, chunkX, chunkZ));
    }

    public static void forget(ServerLevel level) {
        // Only the cached set is dropped; the file stays on disk.
        ledgers.remove(ledgerPath(level));
    }
}
