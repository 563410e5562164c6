package dev.pritavan.core.config;

import java.util.Locale;

public enum QualityPreset {
	/**
	 * Arguments follow the constructor order, not the field order: grid spacing, terrain sample
	 * spacing, valley snap radius, prefetch radius, sampling mode, grade above, grade below,
	 * terrain fit, lake sample spacing.
	 */
	POTATO(      24, 48,  12, 1, 0,  2, 6,  2, 5),
	LOW(      20, 40,  10, 1, 1, 2, 6, 4, 4),
	MEDIUM(    16, 32,  8, 1, 1, 2, 6, 4, 3),
	HIGH(   12, 24,  6, 1, 1, 1, 5, 4, 3),
	EXTREME(    8, 16,  4, 1, 1, 1, 3, 4, 2),
	MAX(4, 0,  2, 1, 2, 0, 0,  2, 1);

	public final int gridSpacing;
	/** Terrain sample spacing along the reaches; MAX uses 0. */
	public final int terrainSampleSpacing;
	/** Radius of the valley snap in terrain. */
	public final int valleySnapRadius;

	/** The terrain fit setting. */
	public final int terrainFit;
	/** Sample spacing used for lakes. */
	public final int lakeSampleSpacing;

	/** Prefetch radius. */
	public final int prefetchRadius;

	/** Terrain sampling mode (0, 1 or 2). */
	public final int terrainSamplingMode;

	/** Grade window extents above and below a column. */
	public final double gradeWindowAbove;
	public final double gradeWindowBelow;

	/** Valley snap radius for saves that only record the preset name; unknown or missing names give 8. */
	public static int legacyValleySnapRadius(String qualityPreset) {
		// Null and blank names fall to the default, and names match trimmed and
		// case-insensitively. These numbers are fixed here and do not read the presets'
		// valleySnapRadius field.
		return switch (qualityPreset == null ? "" : qualityPreset.trim().toUpperCase(Locale.ROOT)) {
			case "POTATO" -> 0;
			case "EXTREME" -> 4;
			case "MAX" -> 2;
			default -> 8;
		};
	}

	QualityPreset(int gridSpacing, int terrainSampleSpacing, int valleySnapRadius, int prefetchRadius,
			int terrainSamplingMode, double gradeWindowAbove, double gradeWindowBelow,
			int terrainFit, int lakeSampleSpacing) {
		this.gridSpacing = gridSpacing;
		this.terrainSampleSpacing = terrainSampleSpacing;
		this.valleySnapRadius = valleySnapRadius;
		this.terrainFit = terrainFit;
		this.lakeSampleSpacing = lakeSampleSpacing;
		this.prefetchRadius = prefetchRadius;
		this.terrainSamplingMode = terrainSamplingMode;
		this.gradeWindowAbove = gradeWindowAbove;
		this.gradeWindowBelow = gradeWindowBelow;
	}

}
