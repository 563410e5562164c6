/*
 * Saves and loads one boolean per dimension, the default-terrain flag, bound to the world seed.
 * The value goes in a small binary file: int magic, int version, long seed, then the flag. read
 * returns null for a missing file, a wrong header, another seed or any error, so the caller can
 * decide the mode again and write it.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

final class TerrainModeStore {

    private static final int MAGIC = 0x5352544D;

    /**
     * A file with any other version reads as absent.
     */
    private static final int VERSION = 3;

    private static final String FILE_NAME = "terrainmode.bin";

    private TerrainModeStore() {
    }

    private static Path filePath(ServerLevel level) {
        // "minecraft:overworld" becomes "minecraft_overworld"; slashes are replaced too, so each
        // dimension gets one directory under <world>/pritavan.
        String dimDir = level.dimension().location().toString().replace(':', '_').replace('/', '_');
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("pritavan")
                .resolve(dimDir)
                .resolve(FILE_NAME);
    }

    /**
     * Returns a Boolean so that null can mean "no usable record".
     */
    static Boolean read(ServerLevel level, long seed) {
        final Path file;
        try {
            file = filePath(level);
        } catch (RuntimeException e) {
            return null;
        }
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            // The version is read only if the magic matches.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                return null;
            }
            if (in.readLong() != seed) {
                return null;
            }
            return in.readBoolean();
        } catch (Exception e) {
            return null;
        }
    }

    static void write(ServerLevel level, long seed, boolean defaultTerrain) {
        try {
            Path file = filePath(level);
            Files.createDirectories(file.getParent());
            // newOutputStream with no options creates or truncates the file, so each write
            // replaces the whole record.
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeLong(seed);
                out.writeBoolean(defaultTerrain);
            }
        } catch (Exception e) {
            Constants.LOG.warn("Streams Reflowing: could not record this world's terrain mode ({}); it will be decided again next time.", e.toString());
        }
    }
}
