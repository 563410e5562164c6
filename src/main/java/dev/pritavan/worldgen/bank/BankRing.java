package dev.pritavan.worldgen.bank;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

/**
 * One ring of a bank, resolved and usable: the parsed form of a bank-style spec
 * entry ({@link Spec}).
 */
public record BankRing(
	Kind kind,
	List<BlockState> blocks,
	Size above,
	Size below,
	Size reach,
	Pattern pattern,
	/** Pattern cell size, % of the reach. */
	double scalePercent,
	/** Jitter amplitude at the ring's outer rim. */
	double edgeNoise,
	List<RingOverride> overrides,
	List<Feature> features,
	/** True when this ring came from the flat fields of a legacy bank style; it
	 *  serializes back as a bare block list. */
	boolean legacyForm
) {

	/** Default pattern scale, % of the reach. */
	public static final double DEFAULT_SCALE_PERCENT = 30.0;
	/** Default edge noise. */
	public static final double DEFAULT_EDGE_NOISE = 0.3;
	/** Edge noise of the legacy bank ring style variant. */
	public static final double LEGACY_EDGE_NOISE = 0.18;
	/** Default width of an override's fade zone, as a fraction of 0..1 metric space. */
	public static final double DEFAULT_FADE = 0.1;
	/** Legacy edge-band amplitude, in blocks; also the floor of the explicit band's base. */
	public static final double LEGACY_NOISE_RANGE = 3.0;

	private static final Codec<Pattern> PATTERN_CODEC = Codec.STRING.comapFlatMap(
		s -> {
			try {
				return DataResult.success(Pattern.valueOf(s.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				return DataResult.error(() -> "pattern must be blobs, bands or speckle, got \"" + s + "\"");
			}
		},
		p -> p.name().toLowerCase(Locale.ROOT)
	);

	private static final Codec<Side> SIDE_CODEC = Codec.STRING.comapFlatMap(
		s -> {
			try {
				return DataResult.success(Side.valueOf(s.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				return DataResult.error(() -> "side must be inner or outer, got \"" + s + "\"");
			}
		},
		s -> s.name().toLowerCase(Locale.ROOT)
	);

	/**
	 * A map holds each property once, so one override can't test the same metric twice.
	 */
	private static final Codec<List<Condition>> WHEN_CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
		.comapFlatMap(
			map -> {
				List<Condition> conditions = new ArrayList<>();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
					if (key.equals("side")) {
						try {
							conditions.add(Condition.side(Side.valueOf(entry.getValue().trim().toUpperCase(Locale.ROOT))));
						} catch (IllegalArgumentException e) {
							return DataResult.error(() -> "when.side must be inner or outer, got \"" + entry.getValue() + "\"");
						}
						continue;
					}
					Metric metric;
					try {
						metric = Metric.valueOf(key.toUpperCase(Locale.ROOT));
					} catch (IllegalArgumentException e) {
						return DataResult.error(() -> "when: unknown property \"" + entry.getKey()
							+ "\" (slope, width, speed, bend, to_mouth, to_junction, flat_run, side)");
					}
					DataResult<Condition> parsed = Condition.parse(metric, entry.getValue());
					// Re-wraps the parse error, since DataResult<Condition> does not convert to
					// the list's result type.
					if (parsed.error().isPresent()) return DataResult.error(() -> parsed.error().get().message());
					conditions.add(parsed.result().get());
				}
				// An empty when would match every column, so it is rejected.
				if (conditions.isEmpty()) return DataResult.error(() -> "when must name at least one property");
				return DataResult.success(List.copyOf(conditions));
			},
			conditions -> {
				Map<String, String> out = new LinkedHashMap<>();
				for (Condition c : conditions) {
					// A comparison is written as "> 0.3" with a space. parse trims the number, so
					// it reads back the same. A point-bar condition has neither side nor metric
					// and writes nothing.
					if (c.side() != null) out.put("side", c.side().name().toLowerCase(Locale.ROOT));
					else if (c.metric() != null) out.put(c.metric().name().toLowerCase(Locale.ROOT),
						(c.greater() ? ">" : "<") + (c.orEqual() ? "=" : "") + " " + c.value());
				}
				return out;
			}
		);

	public static final Codec<RingOverride> RING_OVERRIDE_CODEC = RecordCodecBuilder.create(
		instance -> instance.group(
			WHEN_CODEC.fieldOf("when").forGetter(RingOverride::when),
			Codec.doubleRange(0.0, 1.0).optionalFieldOf("fade", DEFAULT_FADE).forGetter(RingOverride::fade),
			BankStyle.BLOCK_LIST.fieldOf("block").forGetter(RingOverride::blocks),
			PATTERN_CODEC.optionalFieldOf("pattern").forGetter(o -> Optional.ofNullable(o.pattern())),
			Codec.doubleRange(1.0, 1000.0).optionalFieldOf("scale").forGetter(
				o -> o.scalePercent() > 0.0 ? Optional.of(o.scalePercent()) : Optional.empty())
		).apply(instance, (when, fade, blocks, pattern, scale) -> new RingOverride(
			when, fade, blocks, pattern.orElse(null), scale.orElse(0.0)))
	);

	/** `{ id: <feature id>, chance?: int 0..100 }`. */
	public record Feature(String id, int chance) {}

	public static final Codec<Feature> FEATURE_CODEC = RecordCodecBuilder.create(
		instance -> instance.group(
			Codec.STRING.fieldOf("id").forGetter(Feature::id),
			Codec.intRange(0, 100).optionalFieldOf("chance", 100).forGetter(Feature::chance)
		).apply(instance, Feature::new)
	);

	// ---- codec ---------------------------------------------------------------

	private static final Codec<Spec> OBJECT_CODEC = RecordCodecBuilder.create(
		instance -> instance.group(
			BankStyle.BLOCK_LIST.fieldOf("block").forGetter(Spec::blocks),
			Codec.doubleRange(0.0, 1000.0).optionalFieldOf("reach").forGetter(Spec::reach),
			Codec.doubleRange(0.0, 1000.0).optionalFieldOf("above").forGetter(Spec::above),
			Codec.doubleRange(0.0, 1000.0).optionalFieldOf("below").forGetter(Spec::below),
			PATTERN_CODEC.optionalFieldOf("pattern").forGetter(Spec::pattern),
			Codec.doubleRange(1.0, 1000.0).optionalFieldOf("scale").forGetter(Spec::scalePercent),
			Codec.doubleRange(0.0, 1.0).optionalFieldOf("edge_noise").forGetter(Spec::edgeNoise),
			RING_OVERRIDE_CODEC.listOf().optionalFieldOf("overrides", List.of()).forGetter(Spec::overrides),
			FEATURE_CODEC.listOf().optionalFieldOf("features", List.of()).forGetter(Spec::features)
		).apply(instance, (blocks, reach, above, below, pattern, scale, noise, overrides, features) ->
			new Spec(blocks, reach, above, below, pattern, scale, noise, overrides, features, false))
	);

	/** A ring spec is either a bare block list or the object form. */
	public static final Codec<Spec> SPEC_CODEC = Codec.either(BankStyle.BLOCK_LIST, OBJECT_CODEC).xmap(
		either -> either.map(Spec::bare, spec -> spec),
		spec -> spec.bare() ? Either.left(spec.blocks()) : Either.right(spec)
	);

	// ---- use -----------------------------------------------------------------

	/** All-air palette: the ring paints nothing. */
	public boolean unpainted() {
		// An empty block list also counts as unpainted.
		for (BlockState s : blocks) {
			if (!s.isAir()) return false;
		}
		return true;
	}

	/**
	 * Edge-noise amplitude in blocks at the outer rim: legacy rings use a fixed
	 * LEGACY_NOISE_RANGE base, explicit rings a quarter of the reach with a floor of 3.
	 */
	public double edgeBand(double reach) {
		// Explicit ring with reach 20: max(3, 5) × 0.3 = 1.5 blocks. Legacy ring: 3 × 0.18 = 0.54
		// blocks, whatever the reach.
		double floor = legacyForm ? LEGACY_NOISE_RANGE : Math.max(LEGACY_NOISE_RANGE, reach * 0.25);
		return edgeNoise * floor;
	}

	/** True when any override keys on bend or bank side. */
	public boolean usesBend() {
		for (RingOverride override : overrides) {
			if (override.usesBend()) return true;
		}
		return false;
	}

	/**
	 * The block for one bank column: overrides first (the first one that applies
	 * replaces the palette), then the palette laid out by the pattern. Blobs and
	 * bands sample a field at the ring's cell scale, speckle samples per column.
	 * An {@code along} of NaN means "no spine coordinate": bands fall back to blobs.
	 */
	public BlockState pick(long seed, int x, int y, int z, double reach, double along, Metrics m, int ringIdx) {
		List<BlockState> palette = blocks;
		Pattern pattern = this.pattern;
		double scalePercent = this.scalePercent;
		for (int i = 0; i < overrides.size(); i++) {
			RingOverride o = overrides.get(i);
			double w = o.strength(m);
			if (w <= 0.0) continue;
			// An override at full strength always wins. A partial one wins on a fraction w of
			// columns, chosen by a per-column hash. The y slot mixes ring index and override
			// index, so each override on each ring dithers independently. The first override that
			// wins stops the search, so list order is priority.
			if (w >= 1.0 || hash01(seed, x, 977 + ringIdx * 31 + i, z) < w) {
				palette = o.blocks();
				if (o.pattern() != null) pattern = o.pattern();
				if (o.scalePercent() > 0.0) scalePercent = o.scalePercent();
				break;
			}
		}
		// Callers must handle null. It comes from an override or ring whose block list is empty.
		if (palette.isEmpty()) return null; // an empty palette paints nothing here
		int n = palette.size();
		if (n == 1) return palette.get(0);

		double u;
		if (pattern == Pattern.SPECKLE) {
			// Per-column pick by one raw hash.
			int idx = Math.min(n - 1, (int) (hash01(seed, z, y, x) * n));
			return palette.get(idx);
		}

		// Cell size in blocks, floored at 2. At 30% with reach 10 it is 3 blocks; with reach 4 it
		// is 1.2, raised to 2.
		double cell = Math.max(2.0, scalePercent / 100.0 * reach);
		if (pattern == Pattern.BANDS && !Double.isNaN(along)) {
			// Stripes along the spine coordinate with a little per-column jitter;
			// the cell index wraps over the palette size.
			double perp = Math.max(0.0, along) + (hash01(seed, x, 311 + ringIdx, z) - 0.5) * 0.4 * cell;
			double cellIdx = Math.floor(perp / cell);
			// Double modulo keeps the index non-negative. With n = 3, a cell index of -1 gives
			// ((-1 % 3) + 3) % 3 = 2.
			cellIdx = ((cellIdx % n) + n) % n;
			// Sample the centre of the stripe so rounding never slips to the neighbouring index.
			// Index 2 of 3 gives u = 0.833, which maps to palette index 2.
			u = cellIdx / n + 0.5 / n;
		} else {
			// Value noise at the ring's cell scale, seeded per ring so stacked rings
			// stay independent.
			u = valueNoise(seed + 7919L * (ringIdx + 1), x / cell, z / cell);
		}
		int idx = Math.min(n - 1, (int) (u * n));
		return palette.get(idx);
	}

	// ---- deterministic noise (pure functions of position and seed) ----

	public static double hash01(long seed, int x, int y, int z) {
		// Mixes the coordinates and seed into one 64-bit value. Overflow wraps, which is intended
		// for hashing.
		long h = x * -7046029254386353131L ^ y * -4417276706812531889L
			^ z * 1609587929392839161L ^ seed * 2685821657736338717L;
		h = (h ^ (h >>> 30)) * -4658895280553007687L;
		h = (h ^ (h >>> 27)) * -7723592293110705685L;
		h ^= h >>> 31;
		// The top 53 bits fill a double's mantissa exactly, giving a uniform value in [0, 1).
		return (h >>> 11) * (1.0 / (1L << 53));
	}

	/** Bilinear value noise over cell corners, eased. u ∈ [0,1). */
	public static double valueNoise(long seed, double dx, double dz) {
		int ix = (int) Math.floor(dx);
		int iz = (int) Math.floor(dz);
		double fx = dx - ix;
		double fz = dz - iz;
		// Smoothstep 3t² - 2t³ gives zero slope at the cell corners, so no creases show at cell
		// edges.
		fx = fx * fx * (3 - 2 * fx);
		fz = fz * fz * (3 - 2 * fz);
		double v00 = hash01(seed, ix, 0, iz);
		double v10 = hash01(seed, ix + 1, 0, iz);
		double v01 = hash01(seed, ix, 0, iz + 1);
		double v11 = hash01(seed, ix + 1, 0, iz + 1);
		double v = (v00 + (v10 - v00) * fx) + ((v01 + (v11 - v01) * fx) - (v00 + (v10 - v00) * fx)) * fz;
		// Kept strictly below 1 so that u * n can never reach n.
		return v >= 1.0 ? 0.9999999 : v;
	}

	// ---- spec ---------------------------------------------------------------

	/** Round-trip back to the codec shape, for re-serialization. */
	public Spec toSpec() {
		// A legacy ring writes back only its block list. Every other field takes its default on
		// the next read.
		if (legacyForm) return Spec.bare(blocks);
		return new Spec(
			blocks,
			reach.isSet() && reach.isPercent() ? Optional.of(reach.percent()) : Optional.empty(),
			above.isSet() && above.isPercent() ? Optional.of(above.percent()) : Optional.empty(),
			below.isSet() && below.isPercent() ? Optional.of(below.percent()) : Optional.empty(),
			Optional.of(pattern),
			Optional.of(scalePercent),
			Optional.of(edgeNoise),
			overrides,
			features,
			false
		);
	}

	public record Spec(
		List<BlockState> blocks,
		Optional<Double> reach,
		Optional<Double> above,
		Optional<Double> below,
		Optional<Pattern> pattern,
		Optional<Double> scalePercent,
		Optional<Double> edgeNoise,
		List<RingOverride> overrides,
		List<Feature> features,
		boolean bare
	) {
		public static Spec bare(List<BlockState> blocks) {
			return new Spec(blocks, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), List.of(), List.of(), true);
		}
	}

	/**
	 * A predicate over the per-column metrics: a numeric comparison (metric
	 * against a value), a side indicator (1 on that bank, 0 elsewhere), or the
	 * point-bar indicator.
	 */
	public record Condition(Metric metric, boolean greater, boolean orEqual, double value, Side side,
		boolean pointBar) {
		public static Condition side(Side side) {
			return new Condition(null, false, false, 0.0, side, false);
		}

		/** Condition that holds on point bars. */
		public static Condition legacyPointBar() {
			return new Condition(null, false, false, 0.0, null, true);
		}

		static DataResult<Condition> parse(Metric metric, String text) {
			String s = text.trim();
			boolean greater;
			boolean orEqual = false;
			String number;
			// ">=" and "<=" must be tested before ">" and "<". Otherwise "=" would be left in the
			// number and fail to parse.
			if (s.startsWith(">=")) { greater = true; orEqual = true; number = s.substring(2); }
			else if (s.startsWith("<=")) { greater = false; orEqual = true; number = s.substring(2); }
			else if (s.startsWith(">")) { greater = true; number = s.substring(1); }
			else if (s.startsWith("<")) { greater = false; number = s.substring(1); }
			else return DataResult.error(() -> "when." + metric.name().toLowerCase(Locale.ROOT)
				+ ": expected a comparison like \"> 0.3\", got \"" + text + "\"");
			try {
				double v = Double.parseDouble(number.trim());
				// Condition values are limited to 0..1, the same range as the fade.
				if (v < 0.0 || v > 1.0) {
					return DataResult.error(() -> "when." + metric.name().toLowerCase(Locale.ROOT)
						+ ": the value must be 0..1, got " + text);
				}
				return DataResult.success(new Condition(metric, greater, orEqual, v, null, false));
			} catch (NumberFormatException e) {
				return DataResult.error(() -> "when." + metric.name().toLowerCase(Locale.ROOT)
					+ ": not a number in \"" + text + "\"");
			}
		}

		/** Short text form ("slope>0.3" / "side=inner"). */
		String describe() {
			if (pointBar) return "point_bar";
			if (side != null) return "side=" + side.name().toLowerCase(Locale.ROOT);
			return metric.name().toLowerCase(Locale.ROOT) + (greater ? ">" : "<") + (orEqual ? "=" : "") + value;
		}

		/** 0..1 fade: 1 well inside the range, ramping to 0 across ±fade of the
		 *  condition's value; a fade of 0 is a hard step. */
		double strength(Metrics m, double fade) {
			if (pointBar) return m.pointBar() ? 1.0 : 0.0;
			if (side != null) return m.side() == side ? 1.0 : 0.0;
			double actual = m.get(metric);
			double d = greater ? actual - value : value - actual;
			// orEqual only matters in this hard-step branch. With a fade, d = 0 always gives 0.5.
			if (fade <= 0.0) return (d > 0.0 || (orEqual && d == 0.0)) ? 1.0 : 0.0;
			// Fade 0.1, "slope > 0.3". At slope 0.35: d = 0.05, t = 0.75, strength 0.84. At slope
			// 0.2: t = 0, strength 0.
			double t = (d + fade) / (2.0 * fade);
			if (t <= 0.0) return 0.0;
			if (t >= 1.0) return 1.0;
			return t * t * (3 - 2 * t);
		}
	}

	/** A palette overlay used where all its conditions hold; the condition strengths
	 *  multiply. Unset pattern and scale inherit the ring's values; an empty block
	 *  list paints nothing. */
	public record RingOverride(List<Condition> when, double fade, List<BlockState> blocks, Pattern pattern,
		double scalePercent) {
		/** Product of the condition strengths, 0..1. */
		public double strength(Metrics m) {
			double w = 1.0;
			for (Condition c : when) {
				w *= c.strength(m, fade);
				// Stop at the first zero, since the product can't recover.
				if (w <= 0.0) return 0.0;
			}
			return w;
		}

		/** True when any condition keys on bend or bank side — see
		 *  {@link BankRing#usesBend()}. */
		public boolean usesBend() {
			for (Condition c : when) {
				// Side conditions count as bend-dependent here, alongside the BEND metric.
				if (c.side() != null || c.metric() == Metric.BEND) return true;
			}
			return false;
		}
	}

	/** The per-column values conditions test against. */
	public record Metrics(double slope, double width, double speed, double bend, double toMouth, double toJunction, double flatRun, Side side, boolean pointBar) {
		/**
		 * Side is null, so side conditions never hold against NONE, and point-bar conditions never
		 * hold either.
		 */
		public static final Metrics NONE = new Metrics(0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0, null, false);

		double get(Metric metric) {
			return switch (metric) {
				case SLOPE -> slope;
				case WIDTH -> width;
				case SPEED -> speed;
				case BEND -> bend;
				case TO_MOUTH -> toMouth;
				case TO_JUNCTION -> toJunction;
				case FLAT_RUN -> flatRun;
			};
		}
	}

	public enum Pattern { BLOBS, BANDS, SPECKLE }

	public enum Side { INNER, OUTER }

	public enum Metric { SLOPE, WIDTH, SPEED, BEND, TO_MOUTH, TO_JUNCTION, FLAT_RUN }

	/** Which block family of a bank a ring paints. */
	public enum Kind {
		BED, WATERLINE, BANK, TOP_BANK, OUTER
	}

	/** A ring extent, either a percentage of a base size or a fixed block count. */
	public record Size(double percent, int blocks, boolean isPercent, boolean isSet) {
		/**
		 * isSet is false, yet blocksFor still returns 0 because the percent is 0.
		 */
		public static final Size NONE = new Size(0.0, 0, true, false);

		public static Size percent(double percent) {
			return new Size(percent, 0, true, true);
		}

		public static Size blocks(int blocks) {
			return new Size(0.0, blocks, false, true);
		}

		/** Block count for a base size; a positive percentage gives at least one block. */
		public int blocksFor(double base) {
			if (!isPercent) return blocks;
			double scaled = percent / 100.0 * base;
			// 10% of a base of 4 is 0.4, which rounds to 0 and is raised to 1. A zero or negative
			// result gives 0.
			return scaled <= 0.0 ? 0 : Math.max(1, (int) Math.round(scaled));
		}
	}
}
