package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.flow.FlowTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Self-flying test pilot for unattended runs.
 *
 * <p>With {@code -Dstreamsreflowing.harness=fly} it confirms world-load prompts, waits for the world to settle, climbs to a cruise
 * height and then flies along +x while the chunk ahead is loaded, logging flow statistics periodically. With
 * {@code -Dstreamsreflowing.harness=tint} it searches for a stream-water frontier, hovers over it, logs a map of the water tints
 * around it and takes a screenshot.
 */
public final class HarnessPilot {
    /**
     * Both modes read the same property, so at most one of FLY and TINT is true.
     */
    private static final boolean FLY = "fly".equals(System.getProperty("pritavan.harness"));
    /** Probe mode: place the player at a water frontier and record the tints there. */
    private static final boolean TINT = "tint".equals(System.getProperty("pritavan.harness"));
    /**
     * Blocks per tick; the default 13 gives 13 / 20 = 0.65 blocks per tick, about 13 blocks a
     * second at 20 ticks per second.
     */
    private static final double SPEED = Integer.getInteger("pritavan.harnessspeed", 13) / 20.0;
    private static final int SETTLE_TICKS = 200;     // ~10s before takeoff
    private static final int REPORT_TICKS = 100;     // ~5s between progress lines

    /**
     * This state lives for the whole client session and is reset in tick whenever no world is
     * loaded.
     */
    private static int ticksInWorld;
    private static double cruiseY = Double.NaN;
    private static int wallTicks;
    private static boolean inWorldLogged;

    private HarnessPilot() {
    }

    public static boolean active() {
        return FLY || TINT;
    }

    /**
     * Runs every client tick; the tint probe takes over entirely when selected.
     */
    public static void tick(final Minecraft mc) {
        if (TINT) {
            tintTick(mc);
            return;
        }
        if (!FLY) {
            return;
        }
        final LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            // Not in a world: click through load confirmations and reset for the next entry.
            if (mc.screen instanceof ConfirmScreen cs) {
                // Presses only the first matching button, then stops.
                for (GuiEventListener child : cs.children()) {
                    if (child instanceof Button b) {
                        final String label = b.getMessage().getString();
                        if (label.equalsIgnoreCase("Proceed") || label.equalsIgnoreCase("Yes")
                                || label.equalsIgnoreCase("Create Backup and Load")) {
                            Constants.LOG.info("[SR-HARNESS] auto-confirmed '{}'", label);
                            b.onPress();
                            break;
                        }
                    }
                }
            }
            // Reset so the next world entry settles again and picks a fresh cruise height.
            ticksInWorld = 0;
            cruiseY = Double.NaN;
            wallTicks = 0;
            inWorldLogged = false;
            return;
        }

        ticksInWorld++;
        if (!inWorldLogged && mc.screen == null) {
            inWorldLogged = true;
            Constants.LOG.info("[SR-HARNESS] in-world (drop-in screen closed)");
        }
        if (ticksInWorld < SETTLE_TICKS) {
            return;
        }

        // NaN means takeoff has not happened since entering this world.
        if (Double.isNaN(cruiseY)) {
            // One-time takeoff: enable flight if allowed and pick the cruise height.
            if (player.getAbilities().mayfly && !player.getAbilities().flying) {
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
            final int climb = Integer.getInteger("pritavan.harnessclimb", 135);
            cruiseY = player.getY() + climb;
            Constants.LOG.info("[SR-HARNESS] takeoff at x={} z={} cruiseY={}", (int) player.getX(), (int) player.getZ(), (int) cruiseY);
        }

        // Climb to cruise height, then hold it for all forward travel.
        if (player.getY() < cruiseY) {
            // Climb at most 0.375 blocks per tick without passing cruiseY, so the default
            // 135-block climb takes 360 ticks. Once level, the chunk checked is the one after the
            // next position's chunk: x=100.9 moves to 101.55, chunk 6, so chunk 7 (x 112..127)
            // must be loaded.
            player.setPos(player.getX(), Math.min(cruiseY, player.getY() + 0.375), player.getZ());
        } else if (mc.level.hasChunk(((int) Math.floor(player.getX() + SPEED) >> 4) + 1, (int) Math.floor(player.getZ()) >> 4)) {
            // Advance only while the chunk ahead is loaded.
            player.setPos(player.getX() + SPEED, cruiseY, player.getZ());
        } else {
            // Logged as whole seconds, wallTicks / 20.
            wallTicks++; // chunk ahead not loaded yet: count the wait
        }
        // Zero velocity and fall distance so the manual position changes are not mixed with
        // physics drift or counted as a fall.
        player.setDeltaMovement(0, 0, 0);
        player.fallDistance = 0;

        // t is seconds since the end of settling: ticksInWorld 400 logs t=10.
        if (ticksInWorld % REPORT_TICKS == 0) {
            Constants.LOG.info("[SR-HARNESS] t={} x={} carves={} stalls={} wall={}",
                    (ticksInWorld - SETTLE_TICKS) / 20, (int) player.getX(),
                    FlowTrace.carvedChunks.get(), FlowTrace.harnessStalls.get(), wallTicks / 20);
        }
    }

    // Tint probe: settle, search for a stream-water frontier while cruising, hover over it, then record the tints.
    private static final int TINT_SETTLE = 300;   // ~15 s before searching
    private static final int TINT_HOLD = 300;     // ~15 s hovering before the read
    private static final int TINT_REACH = 160;    // search radius in blocks
    /**
     * The window spans 2 * 12 + 1 = 25 blocks per side.
     */
    private static final int TINT_WINDOW = 12;    // 25x25 colours around the frontier

    private static int tintTicks;
    private static int tintStage;                  // 0 searching, 1 holding, 2 done
    private static float tintYaw, tintPitch;

    /**
     * NaN means the tint probe has not taken off yet in this world.
     */
    private static double tintCruiseY = Double.NaN;
    private static double tintHoldX, tintHoldY, tintHoldZ;
    private static BlockPos tintWater;
    /**
     * Once stage 2 is reached the probe stays idle until the player leaves the world, which resets
     * all stages.
     */
    private static void tintTick(final Minecraft mc) {
        final LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            tintAutoConfirm(mc);
            tintTicks = 0;
            tintStage = 0;
            tintWater = null;
            tintCruiseY = Double.NaN;
            return;
        }
        if (tintStage >= 2) {
            return;
        }
        tintTicks++;
        if (tintStage == 0) {
            // Let the world settle, then search once a second and cruise until a frontier is found.
            if (tintTicks < TINT_SETTLE) {
                return;
            }
            // A search scans up to a 321-block square, so it runs once a second; between searches
            // tintWater stays null and the player keeps cruising.
            if (tintTicks % 20 == 0) {
                tintWater = tintFindFrontier(mc);
            }
            if (tintWater == null) {
                tintCruise(mc, player);
                if (tintTicks % 200 == 0) {
                    Constants.LOG.info("[SR-TINTPROBE] searching, t={} at {} {} {}", tintTicks / 20, (int) player.getX(),
                            (int) player.getY(), (int) player.getZ());
                }
                return;
            }
            // Hover diagonally above the frontier and aim at it.
            tintHoldX = tintWater.getX() + 9.5;
            // Hover above the centre of the block 9 east and 9 south of the frontier, 9 higher:
            // water at 100 62 200 gives 109.5 71 209.5.
            tintHoldY = tintWater.getY() + 9;
            tintHoldZ = tintWater.getZ() + 9.5;
            player.setPos(tintHoldX, tintHoldY, tintHoldZ);
            // Must follow setPos, since the angles are measured from the hover position.
            tintAim(mc, player);
            tintStage = 1;
            // The hold time counts from the moment of arrival.
            tintTicks = 0;
            return;
        }
        // Position and view are pinned again every tick so nothing drifts during the hold.
        player.setPos(tintHoldX, tintHoldY, tintHoldZ);
        player.setDeltaMovement(0, 0, 0);
        player.fallDistance = 0;
        player.setYRot(tintYaw);
        player.setXRot(tintPitch);
        player.setYHeadRot(tintYaw);
        if (tintTicks < TINT_HOLD) {
            return;
        }
        tintRecord(mc);
        tintStage = 2;
    }

    /**
     * Switches to creative once, climbs to the cruise height, then flies along +x while the chunk ahead is loaded.
     */
    private static void tintCruise(final Minecraft mc, final LocalPlayer player) {
        if (Double.isNaN(tintCruiseY)) {
            // Sent only once. The abilities change only after the server has applied the command,
            // so flight is re-checked below on every tick.
            player.connection.sendCommand("gamemode creative");
            tintCruiseY = player.getY() + Integer.getInteger("pritavan.harnessclimb", 45);
            Constants.LOG.info("[SR-TINTPROBE] takeoff at {} {} cruiseY={}", (int) player.getX(), (int) player.getZ(), (int) tintCruiseY);
        }
        if (player.getAbilities().mayfly && !player.getAbilities().flying) {
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
        if (player.getY() < tintCruiseY) {
            player.setPos(player.getX(), Math.min(tintCruiseY, player.getY() + 0.375), player.getZ());
        } else if (mc.level.hasChunk(((int) Math.floor(player.getX() + SPEED) >> 4) + 1, (int) Math.floor(player.getZ()) >> 4)) {
            player.setPos(player.getX() + SPEED, tintCruiseY, player.getZ());
        }
        player.setDeltaMovement(0, 0, 0);
        player.fallDistance = 0;
    }

    /** Nearest stream-biome surface water next to dry ground, searching square rings outward; null if none is loaded yet. */
    private static BlockPos tintFindFrontier(final Minecraft mc) {
        final ClientLevel level = mc.level;
        final Biome ours = level.registryAccess()
                .registry(Registries.BIOME)
                .flatMap(r -> r.getOptional(StreamTint.STREAM_BIOME))
                .orElse(null);
        // With no stream biome this logs and fails on every search, so the probe keeps cruising.
        if (ours == null) {
            Constants.LOG.info("[SR-TINTPROBE] no stream biome registered on this world");
            return null;
        }
        final int px = (int) Math.floor(mc.player.getX());
        final int pz = (int) Math.floor(mc.player.getZ());
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int ring = 1; ring <= TINT_REACH; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Each ring walks its full square but keeps only the border cells.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    final int x = px + dx;
                    final int z = pz + dz;
                    if (!tintIsStreamWater(level, ours, p, x, z)) {
                        continue;
                    }
                    // A frontier needs a surface without fluid within three blocks in some horizontal direction.
                    for (final Direction d : Direction.Plane.HORIZONTAL) {
                        for (int k = 1; k <= 3; k++) {
                            final int lx = x + d.getStepX() * k;
                            final int lz = z + d.getStepZ() * k;
                            // Unloaded neighbours are skipped, not counted as dry ground.
                            if (!level.hasChunk(lx >> 4, lz >> 4)) {
                                continue;
                            }
                            final int ly = level.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz) - 1;
                            p.set(lx, ly, lz);
                            if (level.getBlockState(p).getFluidState().isEmpty()) {
                                // The returned y is the water surface block itself.
                                return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean tintIsStreamWater(
            final ClientLevel level,
            final Biome ours,
            final BlockPos.MutableBlockPos p,
            final int x,
            final int z) {
        // Unloaded columns never count as stream water.
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return false;
        }
        final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        p.set(x, y, z);
        // The biome is matched by identity against the registry entry.
        return level.getBlockState(p).getFluidState().is(FluidTags.WATER) && level.getBiome(p).value() == ours;
    }

    private static void tintAim(final Minecraft mc, final LocalPlayer player) {
        final double dx = tintWater.getX() + 0.5 - player.getX();
        final double dy = tintWater.getY() + 0.5 - player.getEyeY();
        final double dz = tintWater.getZ() + 0.5 - player.getZ();
        final double flat = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +z while atan2 is measured from +x, hence the 90-degree shift. From the
        // hover spot dx = dz = -9, giving -135 - 90 = -225, the same heading as 135, looking
        // toward -x and -z.
        tintYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Negative dy gives positive pitch, looking down: with eye height 1.62, dy is about -10.1
        // and flat about 12.7, so pitch is about 38.
        tintPitch = (float) -Math.toDegrees(Math.atan2(dy, flat));
        Constants.LOG.info("[SR-TINTPROBE] frontier at {} {} {}, {} blocks from the player at {} {} {}; yaw={} pitch={}",
                tintWater.getX(), tintWater.getY(), tintWater.getZ(), (int) flat,
                (int) player.getX(), (int) player.getY(), (int) player.getZ(), (int) tintYaw, (int) tintPitch);
    }

    /**
     * Logs a window of surface water colours centred on the frontier as characters ('?' unloaded, '.' no water), plus the colour
     * legend, then takes a screenshot.
     */
    private static void tintRecord(final Minecraft mc) {
        final ClientLevel level = mc.level;
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Insertion order keeps the legend in first-seen order.
        final LinkedHashMap<Integer, Character> legend = new LinkedHashMap<>();
        final List<String> rows = new ArrayList<>();
        // Rows run along z and columns along x, both starting at the negative edge.
        for (int dz = -TINT_WINDOW; dz <= TINT_WINDOW; dz++) {
            final StringBuilder row = new StringBuilder();
            for (int dx = -TINT_WINDOW; dx <= TINT_WINDOW; dx++) {
                final int x = tintWater.getX() + dx;
                final int z = tintWater.getZ() + dz;
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    row.append('?');
                    continue;
                }
                final int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                p.set(x, y, z);
                if (!level.getBlockState(p).getFluidState().is(FluidTags.WATER)) {
                    row.append('.');
                    continue;
                }
                // The blended water colour the client renders at this block.
                final int rgb = BiomeColors.getAverageWaterColor(level, p);
                Character c = legend.get(rgb);
                if (c == null) {
                    // Letters wrap after 26 colours, so one letter can stand for several legend
                    // entries.
                    c = (char) ('a' + legend.size() % 26);
                    legend.put(rgb, c);
                }
                row.append(c);
            }
            rows.add(row.toString());
        }
        Constants.LOG.info("[SR-TINTPROBE] map centred on {} {} {} ({} colours)", tintWater.getX(), tintWater.getY(), tintWater.getZ(), legend.size());
        for (final String row : rows) {
            Constants.LOG.info("[SR-TINTPROBE]   {}", row);
        }
        for (final Map.Entry<Integer, Character> e : legend.entrySet()) {
            // Masked to the low 24 bits so only the RGB digits are printed.
            Constants.LOG.info("[SR-TINTPROBE] legend {} = #{}", e.getValue(), String.format("%06x", e.getKey() & 0xFFFFFF));
        }
        try {
            Screenshot.grab(mc.gameDirectory, "sr-tintprobe-" + System.getProperty("pritavan.harnesslabel", "run") + ".png",
                    mc.getMainRenderTarget(), msg -> Constants.LOG.info("[SR-TINTPROBE] {}", msg.getString()));
        } catch (final RuntimeException e) {
            // The logged map is kept even if the screenshot fails.
            Constants.LOG.info("[SR-TINTPROBE] screenshot failed: {}", e.toString());
        }
        Constants.LOG.info("[SR-TINTPROBE] done");
    }

    /**
     * Same button matching as the fly mode; presses the first match only.
     */
    private static void tintAutoConfirm(final Minecraft mc) {
        if (!(mc.screen instanceof ConfirmScreen cs)) {
            return;
        }
        for (final GuiEventListener child : cs.children()) {
            if (child instanceof Button b) {
                final String label = b.getMessage().getString();
                if (label.equalsIgnoreCase("Proceed") || label.equalsIgnoreCase("Yes")
                        || label.equalsIgnoreCase("Create Backup and Load")) {
                    Constants.LOG.info("[SR-TINTPROBE] auto-confirmed '{}'", label);
                    b.onPress();
                    return;
                }
            }
        }
    }
}
