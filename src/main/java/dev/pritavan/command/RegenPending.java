package dev.pritavan.command;

import dev.pritavan.Constants;
import dev.pritavan.worldgen.RiverCarverFeature;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class RegenPending {
	private RegenPending() {}

	private static Path pendingFile(final Path worldRoot) {
		return worldRoot.resolve("pritavan").resolve("regen_pending.txt");
	}

	// --- Records a region regeneration marker: a "trace" line (center + radius = 8 + chunks*16)
	// --- plus one "chunk" line per chunk in the square. Appends to existing markers, so several
	// --- regens can be queued before the next reopen. Applied at the next world open (see applyAtBoot).
	public static void mark(final ServerLevel level, final int x, final int z, final int radiusChunks) throws IOException {
		// Loads the whole existing marker file and rewrites it with the new lines added, so
		// earlier marks survive.
		final Path root = level.getServer().getWorldPath(LevelResource.ROOT);
		final Path file = pendingFile(root);
		Files.createDirectories(file.getParent());
		final StringBuilder sb = new StringBuilder();
		if (Files.exists(file)) {
			sb.append(Files.readString(file, StandardCharsets.UTF_8));
		}
		// --- 8 + radiusChunks*16 makes the trace radius cover the marked square.
		sb.append("trace ").append(x).append(' ').append(z).append(' ').append(8 + radiusChunks * 16).append('\n');
		// An arithmetic shift floors negative coordinates too, so x = -1 gives chunk -1 rather
		// than 0.
		final int ccx = x >> 4;
		final int ccz = z >> 4;
		for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
			for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
				sb.append("chunk ").append(ccx + dx).append(' ').append(ccz + dz).append('\n');
			}
		}
		Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
	}

	// --- Reads the marker, wipes the marked chunks' entries from every region file, arms the trace
	// --- for that area, and deletes the marker.
	public static void applyAtBoot(final MinecraftServer server) {
		final Path root = server.getWorldPath(LevelResource.ROOT);
		final Path file = pendingFile(root);
		if (!Files.exists(file)) { return; }
		final List<int[]> chunks = new ArrayList<>();
		int[] trace = null;
		try {
			for (final String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				// Blank or unknown lines are skipped. When several marks are queued, the last
				// trace line wins, but every chunk line is kept.
				final String[] p = line.trim().split("\\s+");
				if (p.length == 4 && p[0].equals("trace")) {
					trace = new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])};
				} else if (p.length == 3 && p[0].equals("chunk")) {
					chunks.add(new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])});
				}
			}
		} catch (final IOException | NumberFormatException e) {
			Constants.LOG.warn("[SR-REGEN] unreadable regen_pending.txt; ignoring", e);
			return;
		}
		int wiped = 0;
		for (final String dir : new String[] {"region", "entities", "poi"}) {
			final Map<Path, List<int[]>> byRegion = new HashMap<>();
			for (final int[] c : chunks) {
				// Thirty-two chunks per region file, floored: chunk -1 lands in r.-1, chunk 33 in
				// r.1.
				final Path mca = root.resolve(dir).resolve("r." + (c[0] >> 5) + "." + (c[1] >> 5) + ".mca");
				// A chunk whose region file does not exist was never saved, so there is nothing to
				// wipe.
				if (Files.exists(mca)) { byRegion.computeIfAbsent(mca, k -> new ArrayList<>()).add(c); }
			}
			for (final Map.Entry<Path, List<int[]>> e : byRegion.entrySet()) {
				try (RandomAccessFile raf = new RandomAccessFile(e.getKey().toFile(), "rw")) {
					for (final int[] c : e.getValue()) {
						// Slot in the 32x32 header table, for example chunk (33, -1) gives 1 +
						// 31*32 = 993.
						final int idx = (c[0] & 31) + (c[1] & 31) * 32;
						// Zeroing the 4-byte location entry makes the chunk read as absent, so it
						// generates again. The second 4096-byte table holds timestamps and is
						// cleared to match.
						raf.seek(idx * 4L);
						raf.writeInt(0);
						raf.seek(4096L + idx * 4L);
						raf.writeInt(0);
						// Counted only for the block region file, so each chunk is counted once
						// rather than three times.
						if (dir.equals("region")) { wiped++; }
					}
				} catch (final IOException ex) {
					// A failed file loses all of its chunks, but the other files are still wiped
					// and the marker is still deleted.
					Constants.LOG.warn("[SR-REGEN] failed wiping {} -- skipped", e.getKey(), ex);
				}
			}
		}
		if (trace != null) { RiverCarverFeature.armTraceOverride(trace[0], trace[1], trace[2]); }
		// --- The marker is removed once the wipe has run, so it is not applied twice.
		try { Files.delete(file); } catch (final IOException ignore) {}
		Constants.LOG.info("[SR-REGEN] wiped {} chunk(s) for regeneration; carve trace armed{}",
				wiped, trace == null ? "" : " at (" + trace[0] + "," + trace[1] + ") r=" + trace[2]);
	}
}
