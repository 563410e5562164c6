package dev.pritavan.client;

import net.minecraft.world.level.Level;

/**
 * Scales the spray cap down in proportion to rain or thunder intensity.
 */
public final class SprayBudget {

    /** Share of the budget kept at full rain. */
    private static final double FLOOR = 0.25;

    private SprayBudget() {
    }

    /**
     * Returns {@code budget} unchanged in clear weather or when there is nothing to
     * scale; otherwise scales it toward FLOOR, never below 1.
     */
    public static int inWeather(final int budget, final Level level) {
        // A non-positive budget or a missing level is passed through unscaled.
        if (budget <= 0 || level == null) return budget;
        // The stronger of rain and thunder decides the scaling.
        float wet = Math.max(level.getRainLevel(1.0f), level.getThunderLevel(1.0f));
        if (wet <= 0.0f) return budget;
        if (wet > 1.0f) wet = 1.0f;
        // For example, a budget of 100 gives 62 at wet 0.5 and 25 at full rain.
        final int kept = (int) (budget * (1.0 - (1.0 - FLOOR) * wet));
        // Small budgets would truncate to 0 (1 at full rain gives 0.25), so at least 1 is kept.
        return Math.max(1, kept);
    }
}
