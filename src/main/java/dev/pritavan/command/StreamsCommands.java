/*
 * Builds the /streams command tree, gated on permission level 2, and runs its diagnostics for the
 * column or area around the command source. Each handler floors the source position to block
 * coordinates and refuses to run outside the overworld through notOverworld. It then passes the
 * river engine and level to worldgen helpers, which write their results to the server log. Regen
 * is a two-call flow: the first call stores the request in static fields, and a matching second
 * call within 30 seconds records it through RegenPending.mark. The login welcome is gated by a
 * WelcomedPlayers flag kept in the overworld's saved data.
 */
package dev.pritavan.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.RiverFlowFields;
import dev.pritavan.worldgen.StreamBiomeBlacklist;
import dev.pritavan.worldgen.StreamPrefetcher;
import dev.pritavan.worldgen.StreamSnowCleanupFeature;
import dev.pritavan.worldgen.StreamVegetationFeature;
import dev.pritavan.worldgen.StreamsWorldgen;
import dev.pritavan.worldgen.UnderwaterFloraBlacklist;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class StreamsCommands {
	private StreamsCommands() {}

	/**
	 * Runs four prefetcher traces and the flora probe on one column, and only replies in chat.
	 * Returns 0 outside the overworld and 1 otherwise.
	 */
	private static int runTrace(final CommandSourceStack src) {
		final ServerLevel level = src.getLevel();
		if (notOverworld(src, level)) { return 0; }
		final Vec3 p = src.getPosition();
		// Flooring before the cast matters for negative positions: x = -0.5 becomes -1, while a
		// plain int cast would give 0 and pick the neighbouring column.
		final int x = (int) Math.floor(p.x);
		final int z = (int) Math.floor(p.z);
		final RiverEngine engine = StreamsWorldgen.engine(level);
		StreamPrefetcher.diagnoseColumn(engine, level, x, z);
		StreamPrefetcher.traceColumn(engine, level, x, z);
		StreamPrefetcher.superTrace(engine, level, x, z);
		// Only the flow trace takes a height, also floored from the source position.
		StreamPrefetcher.flowTrace(engine, level, x, (int) Math.floor(p.y), z);
		probeFlora(src, level, x, z);
		src.sendSuccess(() -> {
			return Component.literal("Full column trace for (" + x + ", " + z + ") written to the server log.");
		}, false);
		return 1;
	}

	/**
	 * The radius is the Brigadier argument (8 to 160) or 48 by default. The other maps use radii
	 * derived from it or fixed ones.
	 */
	private static int runMap(final CommandSourceStack src, final int radius) {
		final ServerLevel level = src.getLevel();
		if (notOverworld(src, level)) { return 0; }
		final Vec3 p = src.getPosition();
		final int x = (int) Math.floor(p.x);
		final int z = (int) Math.floor(p.z);
		StreamPrefetcher.segmentMap(StreamsWorldgen.engine(level), level, x, z, radius);
		// The water map gets the radius divided by 16, at least 1: the default 48 gives 3, and 8
		// gives 0, which is raised to 1. For comparison, the flow and deep maps below get 12 from
		// 48, and 8 from 8, since 8 / 4 = 2 is raised to 8.
		RiverCarverFeature.waterMap(level, BlockPos.containing(p.x, p.y, p.z), Math.max(1, radius / 16));
		// --- Tint field map.
		StreamSnowCleanupFeature.tintMap(level, x, z);
		// --- Flow and deep maps at a quarter of the segment radius (at least 8).
		RiverFlowFields.flowMap(x, z, Math.max(8, radius / 4));
		RiverFlowFields.deepMap(x, z, Math.max(8, radius / 4));
		// --- Bank map used by bank vegetation.
		StreamVegetationFeature.bankMap(level, x, z);
		// Passing false means the reply is not broadcast to other operators.
		src.sendSuccess(() -> {
			return Component.literal("Segment + water-attribution + tint + river-current maps for ("
					+ x + ", " + z + ") radius " + radius + " written to the server log.");
		}, false);
		return 1;
	}

	// --- Pending /streams regen confirmation: the same chunk and radius must be given again before
	// --- the expiry for the mark to be written.
	private static long regenConfirmExpiry;
	/**
	 * Holds the chunk coordinates and radius of the request awaiting confirmation, or null when
	 * none is pending. Both fields are static, so one pending request is shared by every command
	 * source, and a new request from anyone replaces it.
	 */
	private static int[] regenConfirmWhat; // cx, cz, radius

	/**
	 * A call confirms only when the same chunk and radius were requested less than 30 seconds
	 * earlier. For example, standing at x = 100, z = -20 gives chunk (6, -2), so a repeat from x =
	 * 110 still matches. A repeat from x = 130 lands in chunk 8 and starts a new confirmation
	 * instead.
	 */
	private static int runRegen(final CommandSourceStack src, final int radiusChunks) {
		final ServerLevel level = src.getLevel();
		if (notOverworld(src, level)) { return 0; }
		final Vec3 p = src.getPosition();
		final int x = (int) Math.floor(p.x);
		final int z = (int) Math.floor(p.z);
		// The arithmetic shift floors toward negative infinity, so z = -20 gives chunk -2, not -1.
		final int[] what = {x >> 4, z >> 4, radiusChunks};
		final boolean confirmed = regenConfirmWhat != null
				&& Arrays.equals(regenConfirmWhat, what)
				&& System.nanoTime() < regenConfirmExpiry;
		if (!confirmed) {
			regenConfirmWhat = what;
			// 30 seconds, expressed in nanoseconds.
			regenConfirmExpiry = System.nanoTime() + 30_000_000_000L;
			// A radius of r covers a square of 2r + 1 chunks per side: 1 gives 3x3, and 6 gives
			// 13x13.
			final int side = radiusChunks * 2 + 1;
			src.sendSuccess(() -> Component.literal("This will PERMANENTLY regenerate the " + side + "x" + side
					+ " chunks around (" + x + ", " + z + ") at next world open -- everything in them, including "
					+ "anything built, is discarded.").withStyle(ChatFormatting.RED)
					.append(Component.literal("\nRun the same command again within 30 seconds to confirm.")
						.withStyle(ChatFormatting.GOLD)), false);
			return 1;
		}
		// The pending request is cleared before the write. If the write fails, the next call
		// starts a fresh confirmation rather than retrying.
		regenConfirmWhat = null;
		try {
			// The mark receives block coordinates and derives the chunks itself.
			RegenPending.mark(level, x, z, radiusChunks);
		} catch (final IOException e) {
			src.sendFailure(Component.literal("Could not record the regen mark: " + e.getMessage()));
			return 0;
		}
		final int side = radiusChunks * 2 + 1;
		src.sendSuccess(() -> Component.literal("Marked the " + side + "x" + side + " chunks around (" + x + ", " + z
				+ ") for regeneration.").withStyle(ChatFormatting.GRAY)
					.append(Component.literal("\nQuit and reopen the world").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
					.append(Component.literal(" -- the wipe happens at world open. Then return here: the area "
							+ "regenerates fresh, with the full carve trace written to the log.")
						.withStyle(ChatFormatting.GRAY)), false);
		return 1;
	}

	/**
	 * The requires check on the root node applies to every subcommand below it.
	 */
	public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
		// --- Each diagnostic writes to the server log; permission level 2 is required.
		dispatcher.register(Commands.literal("streams")
			.requires(src -> src.hasPermission(2))
			.then(Commands.literal("trace").executes(ctx -> runTrace(ctx.getSource())))
			.then(Commands.literal("map")
				.executes(ctx -> runMap(ctx.getSource(), 48))
				.then(Commands.argument("radius", IntegerArgumentType.integer(8, 160))
					.executes(ctx -> runMap(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
			// --- Region regeneration: /streams regen [radius 1-6, default 1] marks the chunks around
			// --- you in regen_pending.txt; at the next world open they are wiped and regenerate with
			// --- the carve trace armed for the marked area.
			.then(Commands.literal("regen")
				.executes(ctx -> runRegen(ctx.getSource(), 1))
				.then(Commands.argument("radius", IntegerArgumentType.integer(1, 6))
					.executes(ctx -> runRegen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
			// --- Client diagnostics, looked up reflectively; without the client classes the failure
			// --- is reported in chat.
			.then(Commands.literal("client").executes(ctx -> {
				final CommandSourceStack src = ctx.getSource();
				try {
					// invoke(null) calls a static method. Catching Throwable covers a missing
					// class, a missing method and an exception thrown inside the call.
					final Object s = Class.forName("dev.pritavan.client.StreamAudio")
							.getMethod("debugSummary").invoke(null);
					// String.valueOf turns a null summary into the text "null". Each line of the
					// summary is sent as its own chat message.
					for (final String line : String.valueOf(s).split("\n")) {
						src.sendSuccess(() -> Component.literal(line), false);
					}
					// If this second lookup fails, the audio lines already sent stay in chat,
					// followed by the failure message.
					Class.forName("dev.pritavan.client.ClientTintDebug").getMethod("run").invoke(null);
					src.sendSuccess(() -> Component.literal("Client tint map written to the log."), false);
				} catch (final Throwable e) {
					src.sendSuccess(() -> Component.literal("client diagnostics need the integrated client ("
							+ e.getClass().getSimpleName() + ")."), false);
				}
				return 1;
			}))
			// --- Perch census over a square around the player; results go to the server log.
			.then(Commands.literal("census").then(Commands.argument("radius", IntegerArgumentType.integer(1, 8192))
				.executes(ctx -> {
					final CommandSourceStack src = ctx.getSource();
					final ServerLevel level = src.getLevel();
					if (notOverworld(src, level)) { return 0; }
					final Vec3 p = src.getPosition();
					final int x = (int) Math.floor(p.x);
					final int z = (int) Math.floor(p.z);
					final int radius = IntegerArgumentType.getInteger(ctx, "radius");
					// A false result means a census is already running. The new request is
					// rejected, not queued.
					final boolean started = StreamPrefetcher.startCensus(StreamsWorldgen.engine(level), level, x, z, radius);
					if (!started) {
						src.sendFailure(Component.literal("A perch census is already running."));
						return 0;
					}
					// The reported side is twice the radius: radius 8192 gives 16384x16384 blocks,
					// which does not overflow an int.
					src.sendSuccess(() -> Component.literal("Perch census started (" + (radius * 2) + "x" + (radius * 2)
							+ " blocks around " + x + ", " + z + "); results go to the server log."), false);
					return 1;
				}))));
	}

	/**
	 * Returns true after sending the failure, so callers can return 0 at once.
	 */
	private static boolean notOverworld(final CommandSourceStack src, final ServerLevel level) {
		if (level.dimension().equals(Level.OVERWORLD)) { return false; }
		src.sendFailure(Component.literal("Streams only generate in the overworld."));
		return true;
	}

	// --- Logs each underwater-flora gate for the column under the player, then a combined verdict.
	private static void probeFlora(final CommandSourceStack src, final ServerLevel level, final int x, final int z) {
		// Gathers each gate separately so the log shows which one fails, even when several do.
		final RiverEngine engine = StreamsWorldgen.engine(level);
		final ColumnPlan plan = engine.plan(x, z);
		// The NONE check runs first, so inChannel and waterSurfaceY are never read from the empty
		// plan. Integer.MIN_VALUE marks "no plan" for ws.
		final boolean inChannel = plan != ColumnPlan.NONE && plan.inChannel();
		final int ws = plan == ColumnPlan.NONE ? Integer.MIN_VALUE : plan.waterSurfaceY();
		// The OCEAN_FLOOR heightmap gives the Y just above the topmost motion-blocking block,
		// ignoring fluids. Subtracting 1 selects the floor block itself.
		final int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
		final BlockPos floorPos = new BlockPos(x, floorY, z);
		final BlockState floor = level.getBlockState(floorPos);
		final BlockState above = level.getBlockState(floorPos.above());
		final Holder<Biome> biome = level.getBiome(floorPos);

		final int floraLevel = Services.PLATFORM.underwaterFlora();
		final int percent = Services.PLATFORM.underwaterFloraPercent();
		final double temp = biome.value().getBaseTemperature();
		final double wet = Services.PLATFORM.biomeWetness(biome);
		// --- Temperature and wetness scale the configured percent into the effective chance.
		final double cold = Mth.clamp((temp - 0.15) / 0.35, 0.0, 1.0);
		final double dry = Mth.clamp((wet - 0.10) / 0.30, 0.0, 1.0);
		// Example: a base temperature of 0.5 gives cold = 0.35 / 0.35 = 1. A wetness of 0.25 gives
		// dry = 0.15 / 0.30 = 0.5. A configured percent of 40 then yields eff = 20. Any
		// temperature at or below 0.15, or any wetness at or below 0.10, forces eff to 0.
		final int eff = (int) Math.round(percent * cold * dry);

		final boolean inTag = floor.is(StreamsWorldgen.UNDERWATER_VEGETATION_FLOOR);
		final boolean waterAbove = above.is(Blocks.WATER);
		// --- Submerged compares the floor Y with the planned water surface, separately from the
		// --- block-above check; the blacklists can each opt the biome out.
		final boolean submerged = ws != Integer.MIN_VALUE && floorY < ws;
		// The stream blacklist appears both as a gate and as its own log line. The flora blacklist
		// is checked independently of it.
		final boolean streamBlocked = StreamBiomeBlacklist.isBlocked(biome);
		final boolean floraBlocked = UnderwaterFloraBlacklist.isBlocked(biome);

		line(src, "== flora probe @ " + x + ", " + floorY + ", " + z + " ==", ChatFormatting.AQUA);
		line(src, "underwaterFlora level = " + floraLevel + " (need >= 2 for streams, 3 for all water)"
				+ " | percent = " + percent, floraLevel >= 2 ? ChatFormatting.GRAY : ChatFormatting.RED);
		line(src, "in stream channel: " + inChannel
				+ (ws != Integer.MIN_VALUE ? " (waterSurfaceY=" + ws + ")" : ""),
				inChannel ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
		line(src, "submerged (floorY " + floorY + " < waterSurfaceY "
				+ (ws == Integer.MIN_VALUE ? "n/a" : ws) + "): " + submerged,
				submerged ? ChatFormatting.GREEN : ChatFormatting.RED);
		line(src, "floor block: " + key(floor) + "  | in underwater_vegetation_floor: " + inTag,
				inTag ? ChatFormatting.GREEN : ChatFormatting.RED);
		line(src, "block above floor: " + key(above) + "  | is minecraft:water: " + waterAbove,
				waterAbove ? ChatFormatting.GREEN : ChatFormatting.RED);
		line(src, "biome: " + biome.unwrapKey().map(k -> k.location().toString()).orElse("?"),
				ChatFormatting.GRAY);
		line(src, String.format("temp=%.2f -> cold=%.2f | downfall=%.2f -> dry=%.2f  => eff=%d%%",
				temp, cold, wet, dry, eff), eff > 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
		if (streamBlocked) {
			line(src, "biome is in the STREAM blacklist -> no channel carved here", ChatFormatting.RED);
		}
		if (floraBlocked) {
			line(src, "biome is in the UNDERWATER-FLORA blacklist (#no_underwater_flora) -> opted out",
					ChatFormatting.RED);
		}
		// The verdict needs all eight gates to pass at once. The roll itself is only named, never
		// performed.
		final boolean ok = floraLevel >= 2 && inChannel && submerged && !streamBlocked && inTag && !floraBlocked && eff > 0 && waterAbove;
		line(src, ok ? "VERDICT: would plant here (subject to the " + eff + "% roll)"
				: "VERDICT: BLOCKED -> fix the red gate(s) above",
				ok ? ChatFormatting.GREEN : ChatFormatting.RED);
	}

	/**
	 * Returns the registry id of the block, such as minecraft:water, for the log lines.
	 */
	private static String key(final BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}

	// --- Flora probe lines go to the server log; the color is not used.
	private static void line(final CommandSourceStack src, final String text, final ChatFormatting color) {
		// Neither the source nor the color is used; all output goes through the log.
		Constants.LOG.info("[SR-FLORA] {}", text);
	}

	/**
	 * Builds a new component tree on each call and reads no state.
	 */
	public static Component welcomeMessage() {
		return Component.literal("\n").append(Component.literal("Streams Reflowing")
				.withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
			.append(Component.literal("\n"))
			.append(Component.literal("Rivers and streams are now weaving across your world. Chunks may "
					+ "load a little slowly for the first few minutes, and when you explore quickly into "
					+ "fresh regions.").withStyle(ChatFormatting.GRAY))
			.append(Component.literal("\n"))
			.append(Component.literal("It also ships a ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal("very comprehensive config").withStyle(ChatFormatting.AQUA))
			.append(Component.literal(": detailed performance and quality options, plus a toggle for "
					+ "every single feature in the mod. Open it to tailor Streams Reflowing to your "
					+ "world and hardware.").withStyle(ChatFormatting.GRAY));
	}

	public static boolean shouldWelcome(final ServerPlayer player) {
		// When the welcome is turned off in config, the saved data is never loaded or created.
		if (!Services.PLATFORM.welcomeMessage()) { return false; }
		final ServerLevel overworld = player.getServer().overworld();
		// The flag always lives in overworld storage, whatever dimension the player logs into.
		// computeIfAbsent creates it on first use.
		final WelcomedPlayers data = overworld.getDataStorage().computeIfAbsent(
				WelcomedPlayers.factory(), WelcomedPlayers.ID);
		// Returns true only on the first call per world, so only the first player to log in is
		// welcomed.
		return data.markWelcomed();
	}
}
