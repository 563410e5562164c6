/*
 * Drives an unattended spray measurement from the client tick. Each tick counts time in the world,
 * closes any open screen and folds the frame rate into a sampling window. Before the schedule
 * starts, it sends setup commands. It then either re-teleports to the configured spot during a
 * warmup or searches for a tall fall to use as its station. The schedule runs PHASES steps per
 * cycle: each step sets the RainCount and CascadeBudget latches and the weather, resets the window
 * once settled, and logs rates when it ends. All state is static and is shared with RainCount's
 * counters.
 */
package dev.pritavan.client;

import dev.pritavan.Constants;
import dev.pritavan.RainCount;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

/**
 * Client-tick driven spray diagnostic. After a warmup (or after a waterfall station has
 * been found), it runs a fixed schedule of phases. Each phase varies the weather and the
 * three latches (our particles, the partner bridge, the cascade budget), then logs
 * per-second rates for the measured window.
 */
public final class RainDiag {

    /**
     * When false, tick returns at once, so nothing else in this class runs.
     */
    public static final boolean ON = RainCount.ON;

    /**
     * Durations are in seconds and become ticks by multiplying by 20. A phase of PHASE_SECS
     * includes its first SETTLE_SECS, which are left out of the measured window.
     */
    private static final int PHASE_SECS = Integer.getInteger("pritavan.raindiag.phase", 30);
    private static final int SETTLE_SECS = Integer.getInteger("pritavan.raindiag.settle", 8);
    private static final int WARMUP_SECS = Integer.getInteger("pritavan.raindiag.warmup", 90);
    /** Number of times the whole schedule runs; two by default. */
    private static final int CYCLES = Integer.getInteger("pritavan.raindiag.cycles", 2);

    /** Teleport target as "x y z [yaw pitch]"; empty means no teleport. */
    private static final String TP_RIVER = System.getProperty("pritavan.raindiag.tp", "");
    private static final String TP_AWAY = System.getProperty("pritavan.raindiag.tp2", "");

    /** Phase to profile this run, or -1. */
    private static final int PROFILE_PHASE = Integer.getInteger("pritavan.raindiag.profilephase", -1);

    /** Only log periodic position/fps samples instead of running the schedule. */
    private static final boolean SURVEY = Boolean.getBoolean("pritavan.raindiag.survey");

    /**
     * When positive, candidates around TP_RIVER are visited every SEEK_DWELL seconds until a
     * fall at least this tall is seen; the station is then placed next to it.
     */
    private static final int SEEK_FALL = Integer.getInteger("pritavan.raindiag.seekfall", 0);
    /**
     * Seconds spent at each candidate, blocks between search rings, and the number of candidates
     * tried before giving up.
     */
    private static final int SEEK_DWELL = Integer.getInteger("pritavan.raindiag.seekdwell", 10);
    private static final int SEEK_STEP = Integer.getInteger("pritavan.raindiag.seekstep", 96);
    private static final int SEEK_TRIES = Integer.getInteger("pritavan.raindiag.seektries", 12);
    /**
     * Teleport spec chosen by seek; empty until a fall is found or the search gives up.
     */
    private static String station = "";

    /**
     * Client ticks since a player and level were present. A phase of -1 means the schedule has not
     * started.
     */
    private static int ticksInWorld;
    private static int phase = -1;
    private static int phaseTick;

    /**
     * seekTries goes one past SEEK_TRIES so the give-up message logs once. stationTick is the tick
     * the station was set, and settling is measured from it.
     */
    private static int seekTries;
    private static int stationTick;

    private static long fpsSum;
    private static int fpsSamples;
    /**
     * Starts at MAX_VALUE so any sample lowers it; a value still at MAX_VALUE means no samples.
     */
    private static int minFps = Integer.MAX_VALUE;
    private static int maxFps;

    /**
     * True only while the metrics recorder runs for the current phase.
     */
    private static boolean profiling;

    /** Steps in one schedule cycle. */
    private static final int PHASES = 8;

    private RainDiag() {
    }

    /**
     * Meant to be called once per client tick; every timing here counts ticks at 20 per second.
     */
    public static void tick(Minecraft mc) {
        if (!ON) return;
        RainCount.render = Thread.currentThread();
        final LocalPlayer player = mc.player;
        // Leaving the world restarts the warmup and the schedule. station and seekTries are not
        // cleared, so a found station carries over.
        if (player == null || mc.level == null) {
            ticksInWorld = 0;
            phase = -1;
            return;
        }
        ticksInWorld++;
        unpause(mc);
        final int fps = fps(mc);
        if (fps > 0) {
            fpsSum += fps;
            fpsSamples++;
            minFps = Math.min(minFps, fps);
            maxFps = Math.max(maxFps, fps);
        }
        if (SURVEY) {
            // Every 100 ticks (5 s) a sample is logged and the window reset, so fps figures cover
            // only the last 5 s.
            if (ticksInWorld % 100 == 0) {
                Constants.LOG.info("[SR-RC] survey t={}s pos={} {} {} fps={} live={} paused={} " +
                                "feet={} tallest={}@{}",
                        ticksInWorld / 20,
                        (int) player.getX(), (int) player.getY(), (int) player.getZ(), fps,
                        particleCount(mc), mc.isPaused(), RainCount.footCount,
                        RainCount.bestFootHeight, show(RainCount.bestFoot));
                resetWindow();
            }
            return;
        }
        // With seeking on, waits until a station exists, then for SETTLE_SECS*40 ticks, twice the
        // settle time (8 s gives 320 ticks). Otherwise waits WARMUP_SECS*20 ticks (90 s gives
        // 1800).
        if (SEEK_FALL > 0 ? (station.isEmpty() || ticksInWorld < stationTick + SETTLE_SECS * 40)
                : ticksInWorld < WARMUP_SECS * 20) {
            // Setup runs once, two seconds in; it freezes weather, time and mob spawning and
            // switches to spectator.
            if (ticksInWorld == 40) {
                command(mc, "gamerule doWeatherCycle false");
                command(mc, "gamerule doDaylightCycle false");
                command(mc, "gamerule doMobSpawning false");
                command(mc, "time set noon");
                command(mc, "gamemode spectator");
                command(mc, "weather clear");
                tp(mc, TP_RIVER);
            }
            if (SEEK_FALL > 0) {
                seek(mc);
            } else {
                // Re-teleporting every 200 ticks keeps the player at the spot through the warmup.
                if (ticksInWorld % 200 == 0) tp(mc, TP_RIVER);
            }
            return;
        }
        // startPhase leaves phase at PHASES*CYCLES (16 by default) when done, so later ticks stop
        // here.
        if (phase >= PHASES * CYCLES) return;
        if (phase < 0) {
            startPhase(mc, 0);
            return;
        }
        phaseTick++;
        // Resetting after the settle period makes endPhase's per-second division by PHASE_SECS -
        // SETTLE_SECS match the counted window.
        if (phaseTick == SETTLE_SECS * 20) resetWindow();
        // PROFILE_PHASE is an absolute phase index; the recorder starts one second into that
        // phase, and the default -1 never matches.
        if (phaseTick == 20 && phase == PROFILE_PHASE) {
            profiling = startProfiler(mc);
            Constants.LOG.info("[SR-RC] client profiler started for phase {}: {}", phase, profiling);
        }
        if (phaseTick >= PHASE_SECS * 20) {
            endPhase(mc);
            startPhase(mc, phase + 1);
        }
    }

    private static void startPhase(Minecraft mc, int p) {
        phase = p;
        phaseTick = 0;
        if (p >= PHASES * CYCLES) {
            Constants.LOG.info("[SR-RC] schedule complete after {} phases", p);
            return;
        }
        // Step within the cycle, e.g. phase 11 gives step 3.
        final int step = p % PHASES;
        // The latches hold "off" flags, hence the negations.
        RainCount.particlesOff = !oursOn(step);
        RainCount.bridgeOff = !bridgeOn(step);
        CascadeBudget.off = !capped(step);
        // A found station takes precedence over the configured coordinates.
        tp(mc, station.isEmpty() ? TP_RIVER : station);
        // The long rain duration keeps rain going for the whole phase.
        command(mc, rainy(step) ? "weather rain 1000000" : "weather clear");
        resetWindow();
        Constants.LOG.info("[SR-RC] --- phase {} start: {} ---", p, label(step));
    }

    private static void endPhase(Minecraft mc) {
        final int step = phase % PHASES;
        // At least one second; with defaults 30 - 8 = 22 s, so ticks = 440.
        final double secs = Math.max(1, PHASE_SECS - SETTLE_SECS);
        final double ticks = secs * 20.0;
        // Guards the division; with no samples, -1 is logged instead of an average.
        final long frames = Math.max(1, fpsSamples);
        Constants.LOG.info("[SR-RC] phase={} {} fps={} min={} max={} | spawn/s={} bridge/s={} " +
                        "bridgePart/s={} bridgePart/tick={} bridgeScan/s={} bridgeTick/s={} scanMs/s={} " +
                        "feet={} live={} paused={}",
                phase, label(step),
                fpsSamples == 0 ? -1 : fpsSum / frames,
                minFps == Integer.MAX_VALUE ? -1 : minFps, maxFps,
                (long) (RainCount.spawned / secs),
                (long) ((RainCount.bridgeScanCalls + RainCount.bridgeTickCalls) / secs),
                (long) (RainCount.bridgeParticles / secs),
                String.format("%.1f", RainCount.bridgeParticles / ticks),
                (long) (RainCount.bridgeScanCalls / secs), (long) (RainCount.bridgeTickCalls / secs),
                String.format("%.2f", RainCount.scanNanos / 1.0e6 / secs),
                RainCount.footCount, particleCount(mc), mc.isPaused());
        // Stopped only after the log line, so the recorder spans the measured window.
        if (profiling) {
            stopProfiler(mc);
            profiling = false;
        }
    }

    /** Steps 0-3: partners on (0-1 uncapped, 2-3 budgeted); 4-5: partners absent; 6-7: all of ours off. */
    private static boolean rainy(int step) {
        // Pairs each latch setting with both skies: 0 clear and 1 rain uncapped, 2 rain and 3
        // clear budgeted, 4 rain and 5 clear without partners, 6 rain and 7 clear with ours off.
        return step == 1 || step == 2 || step == 4 || step == 6;
    }

    private static boolean bridgeOn(int step) {
        return step <= 3;
    }

    /**
     * Steps 4 to 7 also leave the budget enabled, since only steps 0 and 1 clear it.
     */
    private static boolean capped(int step) {
        return step >= 2;
    }

    private static boolean oursOn(int step) {
        return step <= 5;
    }

    private static String label(int step) {
        final String sky = rainy(step) ? "RAIN" : "CLEAR";
        // Ours-off is checked first, so steps 6 and 7 mention neither partners nor budget.
        if (!oursOn(step)) return sky + "/all-OURS-OFF";
        if (!bridgeOn(step)) return sky + "/partners-ABSENT";
        return sky + "/partners-ON/" + (capped(step) ? "budgeted" : "uncapped");
    }

    /**
     * One candidate per SEEK_DWELL seconds, found by stepping around TP_RIVER in rings of
     * SEEK_STEP blocks. Once a fall of at least SEEK_FALL blocks is seen, the station is
     * placed beside it; after SEEK_TRIES candidates it falls back to TP_RIVER.
     */
    private static void seek(final Minecraft mc) {
        // Once chosen, the station is re-held every 200 ticks until the schedule begins.
        if (!station.isEmpty()) {
            if (ticksInWorld % 200 == 0) tp(mc, station);
            return;
        }
        // Checked every tick, not only at dwell boundaries, so a fall seen mid-dwell is taken at
        // once.
        final int h = RainCount.bestFootHeight;
        if (h >= SEEK_FALL) {
            final long packed = RainCount.bestFoot;
            final int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            // Stand six blocks off diagonally, a little above, looking back at the fall.
            station = (x + 6) + " " + (y + 3) + " " + (z + 6) + " 135 20";
            stationTick = ticksInWorld;
            Constants.LOG.info("[SR-RC] station taken at a {}-block fall {} {} {} -> standing at {}",
                    h, x, y, z, station);
            tp(mc, station);
            return;
        }
        // A new candidate only every SEEK_DWELL*20 ticks (200 by default).
        if (ticksInWorld % (SEEK_DWELL * 20) != 0) return;
        if (seekTries >= SEEK_TRIES) {
            if (seekTries == SEEK_TRIES) {
                Constants.LOG.info("[SR-RC] NO FALL FOUND after {} candidates -- staying at " +
                                "the given station, so the spray numbers below may be empty", seekTries);
                seekTries++;
            }
            station = TP_RIVER;
            stationTick = ticksInWorld;
            return;
        }
        seekTries++;
        // Tries 1 to 4 form ring 1, going to -x, +z, -z and +x in turn; tries 5 to 8 form ring 2.
        // With SEEK_STEP 96, try 2 lands 96 blocks toward +z and try 5 lands 192 blocks toward -x.
        final int ring = (seekTries + 3) / 4;
        final int side = seekTries % 4;
        final int dx = side == 0 ? ring : side == 1 ? -ring : 0;
        final int dz = side == 2 ? ring : side == 3 ? -ring : 0;
        // Splits on spaces or commas. y is kept as text, while x and z are parsed and truncated
        // toward zero.
        final String[] at = TP_RIVER.trim().split("[ ,]+");
        if (at.length >= 3) {
            try {
                final int x = (int) Double.parseDouble(at[0]) + dx * SEEK_STEP;
                final int z = (int) Double.parseDouble(at[2]) + dz * SEEK_STEP;
                Constants.LOG.info("[SR-RC] no fall yet (tallest={}); candidate {} at {} {} {}",
                        h, seekTries, x, at[1], z);
                command(mc, "tp @s " + x + " " + at[1] + " " + z);
            } catch (RuntimeException badCoord) {
                station = TP_RIVER;
            }
        } else {
            // Fewer than three coordinates also ends the search with TP_RIVER.
            station = TP_RIVER;
        }
    }

    /**
     * Unpacks the BlockPos long into "x,y,z" for the survey log.
     */
    private static String show(long packed) {
        return BlockPos.getX(packed) + "," + BlockPos.getY(packed) + "," + BlockPos.getZ(packed);
    }

    /** Closes any open screen so the game keeps running unattended. */
    private static void unpause(final Minecraft mc) {
        try {
            // The field and methods are found by name. The first one-argument setScreen or
            // setScreenAndShow is invoked with null.
            if (Minecraft.class.getField("screen").get(mc) == null) return;
            for (Method m : Minecraft.class.getMethods()) {
                if (m.getParameterCount() == 1 && ("setScreen".equals(m.getName()) ||
                        "setScreenAndShow".equals(m.getName()))) {
                    m.invoke(mc, new Object[]{null});
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Best effort only.
        }
    }

    /**
     * Clears both RainCount's counters and the fps window. Called at phase start, after settling,
     * and after each survey sample.
     */
    private static void resetWindow() {
        RainCount.reset();
        fpsSum = 0;
        fpsSamples = 0;
        minFps = Integer.MAX_VALUE;
        maxFps = 0;
    }

    private static void command(Minecraft mc, String cmd) {
        try {
            // Sent through the player's connection, so it needs a live player and connection.
            if (mc.player != null && mc.player.connection != null) {
                mc.player.connection.sendCommand(cmd);
            }
        } catch (Throwable t) {
            // Failures are logged rather than thrown, so the tick continues.
            Constants.LOG.info("[SR-RC] command '{}' failed: {}", cmd, t.toString());
        }
    }

    private static void tp(final Minecraft mc, final String spec) {
        if (spec == null || spec.isEmpty()) return;
        // Commas become spaces, so "x,y,z" specs work too.
        command(mc, "tp @s " + spec.trim().replace(',', ' '));
    }

    private static int fps(Minecraft mc) {
        try {
            // Looked up reflectively; -1 on failure, which tick skips because it keeps only
            // positive samples.
            return (Integer) Minecraft.class.getMethod("getFps").invoke(mc);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static String particleCount(Minecraft mc) {
        try {
            final Object pe = Minecraft.class.getField("particleEngine").get(mc);
            return String.valueOf(pe.getClass().getMethod("countParticles").invoke(pe));
        } catch (Throwable t) {
            // "?" marks a count that could not be read.
            return "?";
        }
    }

    /** Starts the client metrics recorder with a no-op result callback. */
    private static boolean startProfiler(final Minecraft mc) {
        try {
            // Returns the start method's own result; false on any failure.
            return (Boolean) Minecraft.class.getMethod("debugClientMetricsStart", Consumer.class)
                    .invoke(mc, (Consumer<Object>) results -> {
                    });
        } catch (Throwable t) {
            Constants.LOG.info("[SR-RC] profiler start failed: {}", t.toString());
            return false;
        }
    }

    /** The stop method may not be public, so it is looked up as declared and made accessible. */
    private static void stopProfiler(final Minecraft mc) {
        try {
            final Method m = Minecraft.class.getDeclaredMethod("debugClientMetricsStop");
            m.setAccessible(true);
            m.invoke(mc);
        } catch (Throwable t) {
            Constants.LOG.info("[SR-RC] profiler stop failed (it self-stops after 10s): {}", t.toString());
        }
    }
}
