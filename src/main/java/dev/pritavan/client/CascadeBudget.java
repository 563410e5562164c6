package dev.pritavan.client;

import dev.pritavan.core.math.Hashing;

import net.minecraft.world.level.Level;

/**
 * Per-tick particle budget for cascade feet. The allowance shrinks with rain or
 * thunder, a foot that was just claimed rests for a few ticks before it can be
 * claimed again, and nothing is granted at the Minimal particle setting.
 * Recent claims are kept in a small table indexed by the hashed foot position.
 */
public final class CascadeBudget {

    private static final int PER_TICK = 48;
    private static final int REST = 1;
    private static final double FLOOR = 0.25;
    private static final int SLOTS = 1024;
    private static final long[] footKey = new long[SLOTS];
    private static final long[] footTick = new long[SLOTS];
    /**
     * No game time equals Long.MIN_VALUE, so the first claim always recomputes the per-tick state.
     */
    private static long tick = Long.MIN_VALUE;
    private static int allowance;
    private static int rest;
    private static int spent;
    /** Minimal particle setting, polled once per tick. */
    private static boolean minimal;

    /** While set, {@link #claim} grants everything and {@link #spend} counts nothing. */
    public static volatile boolean off = false;

    private CascadeBudget() {}

    public static boolean claim(Level level, int x, int y, int z) {
        if (off) return true;
        long now = level.getGameTime();
        if (now != tick) {
            tick = now;
            spent = 0;
            // Recomputed once per game tick: fewer feet and longer rests the wetter it is.
            float wet = wetness(level);
            // Dry: 48 and rest 1; wet 0.5: 30 and rest 2; full rain: 12 and rest 4.
            allowance = Math.max(1, (int) (PER_TICK * (1.0 - (1.0 - FLOOR) * wet)));
            rest = (int) Math.ceil(1.0 / (1.0 - (1.0 - FLOOR) * wet));
            minimal = minimalParticles();
        }
        if (minimal) return false;
        // The cap compares against particles reported through spend this tick; claim itself adds
        // nothing to spent.
        if (spent >= allowance) return false;
        // Low 26 bits of x and z and low 12 of y are packed before mixing; the slot is the mixed
        // key's low 10 bits.
        long key = Hashing.mix(((long) (x & 0x3ffffff) << 38) ^ ((long) (z & 0x3ffffff) << 12) ^ (y & 0xfff));
        int slot = (int) key & (SLOTS - 1);
        // A different foot landing in the same slot evicts the old entry, which then counts as
        // unclaimed. With rest 1 a foot may be granted every tick.
        if (footKey[slot] == key && now - footTick[slot] < rest) return false;
        footKey[slot] = key;
        footTick[slot] = now;
        return true;
    }

    /** Client Minecraft class, looked up reflectively once; null when absent or broken. */
    private static Class<?> mcClass;
    private static boolean mcLooked;

    private static boolean minimalParticles() {
        try {
            if (!mcLooked) {
                mcLooked = true;
                mcClass = Class.forName("net.minecraft.client.Minecraft");
            }
            if (mcClass == null) return false;
            Object mc = mcClass.getMethod("getInstance").invoke(null);
            Object options = mcClass.getField("options").get(mc);
            // options.particles().get(): ordinal 2 and above is the Minimal setting.
            Object value = options.getClass().getMethod("particles").invoke(options);
            Object status = value.getClass().getMethod("get").invoke(value);
            return status instanceof Enum<?> e && e.ordinal() >= 2;
        } catch (Throwable t) {
            // Stop trying after a failure and treat particles as allowed.
            mcClass = null;
            return false;
        }
    }

    public static void spend(int particles) {
        if (!off) spent += particles;
    }

    private static float wetness(Level level) {
        float wet = Math.max(level.getRainLevel(1f), level.getThunderLevel(1f));
        return wet < 0f ? 0f : wet > 1f ? 1f : wet;
    }
}
