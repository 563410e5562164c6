package dev.pritavan.platform;

import dev.pritavan.Constants;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Per-field overrides for the terrain accuracy preset: grid geometry, sampling reach and
 * grading window.
 *
 * Values come from a plain properties file, <b>config/pritavan/advanced.properties</b>,
 * and from the main config properties passed to {@link #reload}. Each key is an integer or a
 * decimal, an unset key is simply absent, and an out-of-range value is clamped into its range
 * with a warning rather than a crash.
 *
 * Keys:
 * <pre>
 *   gridSpacing            (int, 2-64)
 *   terrainSampleSpacing   (int, 0-256)
 *   valleySnapRadius       (int, 0-64)
 *   lakeSampleSpacing      (int, 1-64)
 *   prefetchRadius         (int, 0-3)
 *   gradeWindowAbove       (decimal, 0-32)
 *   gradeWindowBelow       (decimal, 0-32)
 * </pre>
 *
 * An absent or unreadable file leaves the preset values in play.
 */
public final class PresetOverrides {

	public static final String DIR_NAME = "pritavan";
	public static final String FILE_NAME = "advanced.properties";

	public static final String K_GRID_SPACING = "gridSpacing";
	public static final String K_TERRAIN_SAMPLE_SPACING = "terrainSampleSpacing";
	public static final String K_VALLEY_SNAP_RADIUS = "valleySnapRadius";
	public static final String K_LAKE_SAMPLE_SPACING = "lakeSampleSpacing";
	public static final String K_PREFETCH_RADIUS = "prefetchRadius";
	public static final String K_GRADE_WINDOW_ABOVE = "gradeWindowAbove";
	public static final String K_GRADE_WINDOW_BELOW = "gradeWindowBelow";

	/** key, floor, ceiling, integer? -- out-of-range values clamp into floor..ceiling with a warning. */
	private static final Object[][] KEYS = {
			{K_GRID_SPACING, 2.0, 64.0, true},
			{K_TERRAIN_SAMPLE_SPACING, 0.0, 256.0, true},
			{K_VALLEY_SNAP_RADIUS, 0.0, 64.0, true},
			{K_LAKE_SAMPLE_SPACING, 1.0, 64.0, true},
			{K_PREFETCH_RADIUS, 0.0, 3.0, true},
			{K_GRADE_WINDOW_ABOVE, 0.0, 32.0, false},
			{K_GRADE_WINDOW_BELOW, 0.0, 32.0, false},
	};

	/** Parsed overrides; null until {@link #reload}. */
	private static volatile Map<String, Double> values;

	private PresetOverrides() {}

	/**
	 * Re-read the overrides from both sources: the standalone {@link #FILE_NAME} and the
	 * properties passed as {@code mainFile}. Per key {@code mainFile} takes precedence; the
	 * standalone file only fills keys it hasn't set (absent/blank). Values are parsed, clamped
	 * to floor/ceiling with a warning, and cached.
	 */
	public static synchronized void reload(Path configDir, Properties mainFile) {
		// Holds trimmed text per key. A later take() overwrites an earlier one, which is what
		// gives mainFile its precedence.
		Map<String, String> raw = new HashMap<>();
		// Standalone file first (lowest precedence) ...
		Path side = configDir.resolve(DIR_NAME).resolve(FILE_NAME);
		if (Files.isRegularFile(side)) {
			Properties p = new Properties();
			try (InputStream in = Files.newInputStream(side)) {
				p.load(in);
				take(raw, p);
			} catch (Exception e) {
				Constants.LOG.warn("Streams Reflowing: could not read {} -- ignored", side, e);
			}
		}
		// ... then mainFile overrides it per key (only a set, non-blank value counts).
		if (mainFile != null) {
			take(raw, mainFile);
		}
		Map<String, Double> parsed = new HashMap<>();
		for (Object[] spec : KEYS) {
			String key = (String) spec[0];
			String text = raw.get(key);
			if (text == null) {
				continue;
			}
			double lo = (double) spec[1];
			double hi = (double) spec[2];
			boolean integer = (boolean) spec[3];
			double v;
			try {
				// Integer keys use parseInt, so "8.5" is rejected and ignored rather than rounded.
				// Decimal keys accept any Double syntax.
				v = integer ? Integer.parseInt(text) : Double.parseDouble(text);
			} catch (NumberFormatException e) {
				Constants.LOG.warn("Streams Reflowing: preset override {}={} is not a number -- ignored", key, text);
				continue;
			}
			// Example: gridSpacing=100 becomes 64, and prefetchRadius=-2 becomes 0.
			double c = Math.max(lo, Math.min(hi, v));
			if (c != v) {
				Constants.LOG.warn("Streams Reflowing: preset override {}={} is outside {}..{} -- using {}",
						key, text, integer ? Integer.toString((int) lo) : Double.toString(lo),
						integer ? Integer.toString((int) hi) : Double.toString(hi),
						integer ? Integer.toString((int) c) : Double.toString(c));
			}
			// Only parsed keys enter the map. A missing entry makes the accessors fall back to the
			// preset value.
			parsed.put(key, c);
			Constants.LOG.info("Streams Reflowing: preset override {}={}", key,
					integer ? Integer.toString((int) c) : Double.toString(c));
		}
		// The map is filled completely before this single volatile write, so readers never see a
		// half-built set of overrides.
		values = parsed;
	}

	/** Copy the known, non-blank keys from {@code from} into {@code into}. */
	private static void take(Map<String, String> into, Properties from) {
		for (Object[] spec : KEYS) {
			String key = (String) spec[0];
			String v = from.getProperty(key);
			// A blank value is skipped, so it never hides a value from the lower-precedence
			// standalone file.
			if (v != null && !v.trim().isEmpty()) {
				into.put(key, v.trim());
			}
		}
	}

	private static Map<String, Double> current() {
		Map<String, Double> v = values;
		if (v == null) {
			// Lazy first read from the standalone file only.
			reload(Services.PLATFORM.configDir(), null);
			v = values;
		}
		return v;
	}

	private static int intOr(String key, int preset) {
		Double v = current().get(key);
		// Integer keys were parsed with parseInt, so this cast never drops a fraction.
		return v == null ? preset : (int) v.doubleValue();
	}

	private static double doubleOr(String key, double preset) {
		Double v = current().get(key);
		return v == null ? preset : v.doubleValue();
	}

	public static int gridSpacing(int preset) {
		return intOr(K_GRID_SPACING, preset);
	}

	public static int terrainSampleSpacing(int preset) {
		return intOr(K_TERRAIN_SAMPLE_SPACING, preset);
	}

	public static int valleySnapRadius(int preset) {
		return intOr(K_VALLEY_SNAP_RADIUS, preset);
	}

	public static int lakeSampleSpacing(int preset) {
		return intOr(K_LAKE_SAMPLE_SPACING, preset);
	}

	public static int prefetchRadius(int preset) {
		return intOr(K_PREFETCH_RADIUS, preset);
	}

	public static double gradeWindowAbove(double preset) {
		return doubleOr(K_GRADE_WINDOW_ABOVE, preset);
	}

	public static double gradeWindowBelow(double preset) {
		return doubleOr(K_GRADE_WINDOW_BELOW, preset);
	}
}
