// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Writes a CompoundTag tree as gzip-compressed typed entries and reads it back. */
public final class NbtIo {
    private static final int END = 0;
    private static final int BYTE = 1;
    private static final int COMPOUND = 10;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream stream = Files.newOutputStream(file);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            // Writes the root's entries directly, with no leading type byte and root name as
            // Minecraft's NbtIo writes, so files from one cannot be read by the other. Only byte
            // and compound entries are supported.
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream stream = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(in);
        }
    }

    private static void write(CompoundTag tag, DataOutput out) throws IOException {
        for (String key : tag.getAllKeys()) {
            Object v = tag.getRaw(key);
            if (v instanceof Byte b) {
                out.writeByte(BYTE);
                out.writeUTF(key);
                out.writeByte(b);
            } else if (v instanceof CompoundTag c) {
                out.writeByte(COMPOUND);
                out.writeUTF(key);
                write(c, out);
            } else {
                throw new IOException("Cannot write " + key + " = " + v);
            }
        }
        out.writeByte(END);
    }

    private static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        while (true) {
            int type = in.readByte();
            if (type == END) return tag;
            String key = in.readUTF();
            switch (type) {
                case BYTE -> tag.putRaw(key, in.readByte());
                case COMPOUND -> tag.putRaw(key, read(in));
                default -> throw new IOException("Unknown entry type " + type);
            }
        }
    }
}
