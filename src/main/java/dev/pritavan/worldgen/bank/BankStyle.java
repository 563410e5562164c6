package dev.pritavan.worldgen.bank;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pritavan.worldgen.bank.BankRing.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The per-biome look of a river bank.
 *
 * <p>A bank is a series of <em>rings</em> around the channel (see {@link BankRing}): the bed, the
 * waterline, the bank, an optional top bank, then any further outer rings. This record holds those
 * rings in a fixed order and decides which ring a column lands in, across a noise-wobbled boundary.
 *
 * <p>The styles live as a data registry at {@code pritavan:bank_style}.
 *
 * <p>The codec reads two map codecs out of the same object: the explicit keys are the main body, and
 * {@link #LEGACY_CODEC} reads the removed keys ({@code bed_enabled}, …) so older data packs keep
 * loading — each absent key means "use the default", and a legacy {@code _enabled: false} still
 * blanks its bare ring to air.
 *
 * <p>The {@code pritavan:chameleon} block id ({@link #CHAMELEON_ID}) decodes to the
 * {@link #CHAMELEON} sentinel state.
 */
public record BankStyle(
        List<ResourceLocation> biomes,
        List<TagKey<Biome>> tags,
        List<ResourceLocation> excludeBiomes,
        List<TagKey<Biome>> excludeTags,
        boolean star,
        boolean enabled,
        float cohesion,
        List<BankRing> rings
) {

    public static final ResourceKey<Registry<BankStyle>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("pritavan", "bank_style"));

    /** The "chameleon" sentinel id — decodes to {@link #CHAMELEON}, a structure-void placeholder, not a real block. */
    public static final ResourceLocation CHAMELEON_ID =
            ResourceLocation.fromNamespaceAndPath("pritavan", "chameleon");
    public static final BlockState CHAMELEON = Blocks.STRUCTURE_VOID.defaultBlockState();

    /** Set once any assembled style has a ring that uses bend. */
    private static volatile boolean anyStyleUsesBend;

    /**
     * Any structure void state counts. A JSON "minecraft:structure_void" therefore decodes to the
     * same state and re-encodes as the chameleon id.
     */
    public static boolean isChameleon(BlockState state) {
        return state != null && state.is(Blocks.STRUCTURE_VOID);
    }

    public static boolean anyStyleUsesBend() {
        return anyStyleUsesBend;
    }

    /** One block from JSON: a block id mapping to a registry block, or the chameleon sentinel. */
    static final Codec<BlockState> BLOCK = ResourceLocation.CODEC.comapFlatMap(id -> {
        // The sentinel id is checked first, so it never reaches the block registry lookup.
        if (CHAMELEON_ID.equals(id)) {
            return DataResult.success(CHAMELEON);
        }
        // An unknown id fails decoding with an error result rather than falling back to a block.
        Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return block == null
                ? DataResult.error(() -> "Unknown block: " + id)
                : DataResult.success(block.defaultBlockState());
    }, state -> isChameleon(state) ? CHAMELEON_ID : BuiltInRegistries.BLOCK.getKey(state.getBlock()));

    /** A ring's blocks: a bare string is shorthand for a one-block list. */
    static final Codec<List<BlockState>> BLOCK_LIST =
            Codec.either(BLOCK, BLOCK.listOf()).xmap(
                    either -> either.map(List::of, list -> list),
                    list -> list.size() == 1 ? Either.left(list.get(0)) : Either.right(list));

    /** The explicit keys — the main body of a style. */
    private static final MapCodec<Main> MAIN_CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
            ResourceLocation.CODEC.listOf().optionalFieldOf("biomes", List.of()).forGetter(Main::biomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of()).forGetter(Main::tags),
            ResourceLocation.CODEC.listOf().optionalFieldOf("exclude_biomes", List.of()).forGetter(Main::excludeBiomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("exclude_tags", List.of()).forGetter(Main::excludeTags),
            Codec.BOOL.optionalFieldOf("star", false).forGetter(Main::star),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Main::enabled),
            // Biome cohesion; -1 = auto from tags (see cohesionOf).
            Codec.floatRange(-1.0F, 1.0F).optionalFieldOf("cohesion", -1.0F).forGetter(Main::cohesion),
            BankRing.SPEC_CODEC.optionalFieldOf("bed").forGetter(Main::bed),
            BankRing.SPEC_CODEC.optionalFieldOf("waterline").forGetter(Main::waterline),
            BankRing.SPEC_CODEC.optionalFieldOf("bank").forGetter(Main::bank),
            BankRing.SPEC_CODEC.optionalFieldOf("top_bank").forGetter(Main::topBank),
            BankRing.SPEC_CODEC.listOf().optionalFieldOf("rings", List.of()).forGetter(Main::rings)
    ).apply(builder, (biomes, tags, excludeBiomes, excludeTags, star, enabled, cohesion, bed, waterline, bank, topBank, rings) ->
            new Main(biomes, tags, excludeBiomes, excludeTags, star, enabled, cohesion, bed, waterline, bank, topBank, rings)));

    /** The removed keys, read out of the same map as the main body (back-compat). */
    private static final MapCodec<Legacy> LEGACY_CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
            Codec.BOOL.optionalFieldOf("bed_enabled").forGetter(Legacy::bedEnabled),
            Codec.BOOL.optionalFieldOf("waterline_enabled").forGetter(Legacy::waterlineEnabled),
            Codec.BOOL.optionalFieldOf("bank_enabled").forGetter(Legacy::bankEnabled),
            Codec.INT.optionalFieldOf("waterline_below").forGetter(Legacy::waterlineBelow),
            Codec.INT.optionalFieldOf("waterline_above").forGetter(Legacy::waterlineAbove),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("underwater_noise").forGetter(Legacy::underwaterNoise),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("above_water_noise").forGetter(Legacy::aboveWaterNoise),
            BLOCK_LIST.optionalFieldOf("point_bar", List.of()).forGetter(Legacy::pointBar)
    ).apply(builder, (bedEnabled, waterlineEnabled, bankEnabled, below, above, underwaterNoise, aboveWaterNoise, pointBar) ->
            new Legacy(bedEnabled, waterlineEnabled, bankEnabled, below, above, underwaterNoise, aboveWaterNoise, pointBar)));

    /** What an author writes: the main body plus the back-compat legacy keys, still honoured on decode. */
    public static final Codec<BankStyle> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            MAIN_CODEC.forGetter(BankStyle::toMain),
            LEGACY_CODEC.forGetter(style -> Legacy.NONE)
    ).apply(instance, BankStyle::assemble));

    /**
     * The authored form of {@link BankStyle}: the named rings are optional {@link BankRing.Spec}s,
     * and everything else is the biome spec carried unchanged. {@link #assemble} fills the absent rings
     * with their defaults.
     */
    private record Main(List<ResourceLocation> biomes, List<TagKey<Biome>> tags,
                        List<ResourceLocation> excludeBiomes, List<TagKey<Biome>> excludeTags,
                        boolean star, boolean enabled, float cohesion,
                        Optional<BankRing.Spec> bed, Optional<BankRing.Spec> waterline,
                        Optional<BankRing.Spec> bank, Optional<BankRing.Spec> topBank,
                        List<BankRing.Spec> rings) {
    }

    /**
     * The deprecated switches, kept so older packs load — a key absent here means "use the default",
     * not "off".
     */
    private record Legacy(Optional<Boolean> bedEnabled, Optional<Boolean> waterlineEnabled,
                          Optional<Boolean> bankEnabled, Optional<Integer> waterlineBelow,
                          Optional<Integer> waterlineAbove, Optional<Float> underwaterNoise,
                          Optional<Float> aboveWaterNoise, List<BlockState> pointBar) {
        /**
         * The encoder always writes these empty values, so legacy keys are never written back.
         * Re-encoding a style yields only the main keys.
         */
        static final Legacy NONE = new Legacy(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), List.of());
    }

    private static final List<BlockState> DEFAULT_BED = List.of(Blocks.GRAVEL.defaultBlockState());
    private static final List<BlockState> DEFAULT_WATERLINE = List.of(Blocks.COARSE_DIRT.defaultBlockState());
    private static final List<BlockState> DEFAULT_BANK = List.of(CHAMELEON);
    private static final List<BlockState> AIR = List.of(Blocks.AIR.defaultBlockState());

    /**
     * Assemble the canonical style from what was authored plus what was left out, falling back to the
     * legacy switches for bare rings.
     */
    private static BankStyle assemble(Main main, Legacy legacy) {
        List<BankRing> rings = new ArrayList<>();
        // For a bare spec the legacy switches and noise values apply.
        BankRing.Spec bed = main.bed().orElseGet(() -> BankRing.Spec.bare(DEFAULT_BED));
        // The legacy bed_enabled switch only applies to a bare bed. An authored bed spec ignores
        // it.
        boolean bedAir = bed.bare() && legacy.bedEnabled().map(e -> !e).orElse(false);
        // A bare bed takes the legacy underwater_noise, defaulting to 0.18. An authored bed takes
        // its own edge noise, defaulting to 0.3.
        double bedNoise = bed.bare() ? legacy.underwaterNoise().map(Float::doubleValue).orElse(BankRing.LEGACY_EDGE_NOISE) : bed.edgeNoise().orElse(BankRing.DEFAULT_EDGE_NOISE);
        // The legacy point_bar attaches to the bed only when the bed spec is bare.
        List<BankRing.RingOverride> bedOverrides = bed.overrides();
        if (bed.bare() && !legacy.pointBar().isEmpty()) {
            // The legacy point bar replaces, rather than joins, the bare bed's own overrides.
            bedOverrides = List.of(new BankRing.RingOverride(List.of(BankRing.Condition.legacyPointBar()),
                    0.0D, legacy.pointBar(), null, 0.0D));
        }
        rings.add(ring(BankRing.Kind.BED, bedAir ? AIR : bed.blocks(), Size.NONE, Size.NONE, Size.NONE,
                bed, bedNoise, bedOverrides));

        BankRing.Spec waterline = main.waterline().orElseGet(() -> BankRing.Spec.bare(DEFAULT_WATERLINE));
        boolean waterlineAir = waterline.bare() && legacy.waterlineEnabled().map(e -> !e).orElse(false);
        Size below;
        Size above;
        double waterlineNoise;
        if (waterline.bare()) {
            // Legacy waterline sizes are block counts, defaulting to 1 below and 1 above. Authored
            // sizes are percents of scale, defaulting to 10% below and 0% above.
            below = Size.blocks(legacy.waterlineBelow().orElse(1));
            above = Size.blocks(legacy.waterlineAbove().orElse(1));
            waterlineNoise = legacy.aboveWaterNoise().map(Float::doubleValue).orElse(BankRing.LEGACY_EDGE_NOISE);
        } else {
            below = Size.percent(waterline.below().orElse(10.0D));
            above = Size.percent(waterline.above().orElse(0.0D));
            waterlineNoise = waterline.edgeNoise().orElse(BankRing.DEFAULT_EDGE_NOISE);
        }
        rings.add(ring(BankRing.Kind.WATERLINE, waterlineAir ? AIR : waterline.blocks(),
                above, below, Size.NONE, waterline, waterlineNoise, waterline.overrides()));

        BankRing.Spec bank = main.bank().orElseGet(() -> BankRing.Spec.bare(DEFAULT_BANK));
        boolean bankAir = bank.bare() && legacy.bankEnabled().map(e -> !e).orElse(false);
        // Only an authored spec can set a reach. Size.NONE leaves the width to ringIndexAt's
        // default: half the scale for the first lateral ring, otherwise the rest of the span.
        Size bankReach = (!bank.bare() && bank.reach().isPresent()) ? Size.percent(bank.reach().get()) : Size.NONE;
        double bankNoise = bank.bare() ? BankRing.LEGACY_EDGE_NOISE : bank.edgeNoise().orElse(BankRing.DEFAULT_EDGE_NOISE);
        rings.add(ring(BankRing.Kind.BANK, bankAir ? AIR : bank.blocks(),
                Size.NONE, Size.NONE, bankReach, bank, bankNoise, bank.overrides()));

        // The optional top bank ring.
        main.topBank().ifPresent(topBank -> {
            Size reach = (!topBank.bare() && topBank.reach().isPresent()) ? Size.percent(topBank.reach().get()) : Size.NONE;
            double noise = topBank.bare() ? BankRing.LEGACY_EDGE_NOISE : topBank.edgeNoise().orElse(BankRing.DEFAULT_EDGE_NOISE);
            rings.add(ring(BankRing.Kind.TOP_BANK, topBank.blocks(), Size.NONE, Size.NONE, reach,
                    topBank, noise, topBank.overrides()));
        });

        // Ring order is fixed: bed 0, waterline 1, bank 2, then the top bank if present, then the
        // outer rings in authored order. The slot accessors and ringIndexAt rely on it.
        for (BankRing.Spec spec : main.rings()) {
            Size reach = (!spec.bare() && spec.reach().isPresent()) ? Size.percent(spec.reach().get()) : Size.NONE;
            double noise = spec.bare() ? BankRing.LEGACY_EDGE_NOISE : spec.edgeNoise().orElse(BankRing.DEFAULT_EDGE_NOISE);
            rings.add(ring(BankRing.Kind.OUTER, spec.blocks(), Size.NONE, Size.NONE, reach, spec, noise, spec.overrides()));
        }

        // List.copyOf gives the record an unmodifiable ring list, separate from the builder list.
        BankStyle style = new BankStyle(main.biomes(), main.tags(), main.excludeBiomes(), main.excludeTags(),
                main.star(), main.enabled(), main.cohesion(), List.copyOf(rings));
        // This flag is only ever set to true here. A style built later without bend leaves it on.
        for (BankRing ring : rings) {
            if (ring.usesBend()) {
                anyStyleUsesBend = true;
            }
        }
        return style;
    }

    /** Build one ring from an authored spec, defaulting the pattern and scale an author left blank. */
    private static BankRing ring(BankRing.Kind kind, List<BlockState> blocks, Size above, Size below, Size reach,
                                 BankRing.Spec spec, double edgeNoise, List<BankRing.RingOverride> overrides) {
        // A bare spec is always SPECKLE. An authored one defaults to BLOBS.
        BankRing.Pattern pattern = spec.bare() ? BankRing.Pattern.SPECKLE : spec.pattern().orElse(BankRing.Pattern.BLOBS);
        // A blank scale falls back to 30%.
        double sizePercent = spec.scalePercent().orElse(BankRing.DEFAULT_SCALE_PERCENT);
        return new BankRing(kind, blocks, above, below, reach, pattern, sizePercent, edgeNoise, overrides,
                spec.features(), spec.bare());
    }

    /** This style folded back to the authored form (the named rings become optionals). */
    private Main toMain() {
        Optional<BankRing.Spec> topBank = Optional.empty();
        List<BankRing.Spec> lateral = new ArrayList<>();
        for (BankRing ring : rings) {
            // Bed, waterline and bank are skipped here, because they are written through their own
            // accessors.
            if (ring.kind() == BankRing.Kind.TOP_BANK) {
                topBank = Optional.of(ring.toSpec());
            } else if (ring.kind() == BankRing.Kind.OUTER) {
                lateral.add(ring.toSpec());
            }
        }
        // The bed, waterline and bank are always written as present specs, even when they came
        // from defaults.
        return new Main(biomes, tags, excludeBiomes, excludeTags, star, enabled, cohesion,
                Optional.of(bed().toSpec()), Optional.of(waterline().toSpec()), Optional.of(bank().toSpec()),
                topBank, lateral);
    }

    /** The bed ring (always present — slot 0). */
    public BankRing bed() {
        // Safe only because assemble always adds the bed, waterline and bank before any other
        // ring.
        return rings.get(0);
    }

    /** The waterline band ring (always present — slot 1). */
    public BankRing waterline() {
        return rings.get(1);
    }

    /** The main bank ring (always present — slot 2; the chameleon default when {@code bank} was absent). */
    public BankRing bank() {
        return rings.get(2);
    }

    /** The lateral rings stepping outward, nearest the river first (slots 2..n). */
    public List<BankRing> lateralRings() {
        // The bank ring sits at slot 2, so the lateral index i maps to ringIndexAt's return value
        // 2 + i.
        return rings.subList(2, rings.size());
    }

    /**
     * The block list the bed paints, or empty when the bed ring is
     * {@linkplain BankRing#unpainted() unpainted}.
     */
    public List<BlockState> bedBlocks() {
        // An unpainted bed yields an empty list, so callers paint nothing rather than the ring's
        // blocks.
        return bed().unpainted() ? List.of() : bed().blocks();
    }

    /**
     * Which ring index a column lands in: 0 is the bed, 1 the waterline, and 2 onward the lateral rings.
     * {@code y} is the height relative to the water line, {@code reach} the column's horizontal distance
     * used for the lateral rings (NaN when not sampled), {@code scale} the basis for ring sizes and edge
     * bands, and {@code span} the full lateral width. {@code bend} decides columns inside the vertical
     * edge bands, {@code roll} those inside the lateral edge bands.
     */
    public int ringIndexAt(int y, double reach, double scale, double span, boolean bankless,
                           double bend, double roll) {
        // A bankless column is always bed.
        if (bankless) {
            return 0;
        }
        BankRing bed = bed();
        BankRing waterline = waterline();
        // Negative: the lower limit sits below the water line. For example, a 1-block waterline
        // below gives -1.
        int belowLimit = -waterline.below().blocksFor(scale);
        int aboveLimit = waterline.above().blocksFor(scale);
        double bedEdge = bed.edgeBand(scale);
        double waterlineEdge = waterline.edgeBand(scale);
        double deltaBelow = y - belowLimit;
        double deltaAbove = y - aboveLimit;
        // Inside the upper waterline band (when it is the nearer crossing): either the waterline, or on
        // to the lateral rings.
        if (waterlineEdge > 0.0D && Math.abs(deltaAbove) <= Math.abs(deltaBelow) && Math.abs(deltaAbove) < waterlineEdge) {
            // The bend threshold runs from 0 at the inner side of the band to 1 at the outer side.
            // With a band of 2 blocks and deltaAbove = -1, it is 0.25, so most bends keep the
            // waterline. A column that fails here skips the bed checks and goes on to the lateral
            // rings. A NaN bend passes this test and stays waterline.
            if (!(bend < 0.5D + 0.5D * deltaAbove / waterlineEdge)) {
                return 1;
            }
        } else {
            // Near the lower waterline limit the bed band mixes bed and waterline.
            if (bedEdge > 0.0D && Math.abs(deltaBelow) < bedEdge) {
                // Same ramp around the lower limit. At deltaBelow = +bedEdge the threshold nears
                // 1, so the column is almost always waterline. At -bedEdge it nears 0, so it is
                // almost always bed.
                return bend < 0.5D + 0.5D * deltaBelow / bedEdge ? 1 : 0;
            }
            if (y <= aboveLimit) {
                // Outside every band the split is hard: below the lower limit is bed, up to the
                // upper limit is waterline, and anything higher falls through to the lateral
                // rings.
                return y < belowLimit ? 0 : 1;
            }
        }
        List<BankRing> lateral = lateralRings();
        // One lateral ring, or no reach sampled: the first lateral ring.
        if (lateral.size() == 1 || Double.isNaN(reach)) {
            // A size of 1 means only the bank ring exists, since the bank is always the first
            // lateral ring.
            return 2;
        }
        // Climb the rings in order; a ring whose (wobbled) outer edge the column hasn't reached claims it.
        double prevEdge = 0.0D;
        // Negative reach is clamped to 0, so a column on the channel side counts as inside the
        // nearest lateral ring.
        reach = Math.max(0.0D, reach);
        for (int i = 0; i < lateral.size(); i++) {
            BankRing ring = lateral.get(i);
            double width;
            if (ring.reach().isSet()) {
                width = ring.reach().blocksFor(scale);
            } else {
                // Without a set reach the first ring is half the scale wide, later ones take the rest of the span.
                width = i == 0 ? Math.max(1L, Math.round(0.5D * scale)) : Math.max(0.0D, span - prevEdge);
            }
            // The edge is capped at the span. A ring that reaches the span is treated as the last
            // ring, even when more rings follow.
            double edge = Math.min(span, prevEdge + width);
            boolean last = i == lateral.size() - 1 || edge >= span;
            if (last) {
                return 2 + i;
            }
            double band = ring.edgeBand(scale);
            double delta = reach - edge;
            if (band > 0.0D && Math.abs(delta) < band) {
                // A column inside the band is more likely to stay in this ring. Its delta is
                // negative, so the threshold drops below 0.5. Otherwise the next ring gets a turn,
                // with prevEdge moved out to this edge.
                if (roll >= 0.5D + 0.5D * delta / band) {
                    return 2 + i;
                }
            } else if (reach < edge) {
                return 2 + i;
            }
            prevEdge = edge;
        }
        return 2 + lateral.size() - 1;
    }

    public boolean matchesExact(ResourceKey<Biome> biome) {
        // A null key never matches.
        return biome != null && biomes.contains(biome.location());
    }

    /** The style's tags read as "all of": the biome must carry every tag; an empty list matches nothing. */
    public boolean matchesTags(Holder<Biome> biome) {
        // Without this guard, an empty tag list would match every biome, because the loop below
        // would find no tag to fail on.
        if (tags.isEmpty()) {
            return false;
        }
        for (TagKey<Biome> tag : tags) {
            if (!biome.is(tag)) {
                return false;
            }
        }
        return true;
    }

    public boolean excluded(Holder<Biome> biome) {
        // A holder without a key can still be excluded, but only through the tags.
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);
        if (key != null && excludeBiomes.contains(key.location())) {
            return true;
        }
        for (TagKey<Biome> tag : excludeTags) {
            if (biome.is(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The tag groups of the cohesion heuristic; {@link #cohesionOf} checks them in a fixed order and
     * the first matching group wins.
     */
    private static final List<TagKey<Biome>> LOOSE_TAGS = List.of(
            tag("minecraft:is_beach"),
            tag("minecraft:is_badlands"),
            tag("minecraft:is_savanna"),
            tag("c:is_sandy"), tag("c:is_desert"), tag("c:is_beach"), tag("c:is_badlands"), tag("c:is_savanna"),
            tag("forge:is_sandy"), tag("forge:is_desert"), tag("forge:is_beach"), tag("forge:is_savanna")
    );
    private static final List<TagKey<Biome>> GRAVEL_TAGS = List.of(
            tag("c:is_stony_shores"), tag("forge:is_stony_shores")
    );
    private static final List<TagKey<Biome>> COHESIVE_TAGS = List.of(
            tag("minecraft:is_forest"),
            tag("minecraft:is_taiga"),
            tag("minecraft:is_jungle"),
            tag("c:is_swamp"), tag("c:is_jungle"), tag("c:is_wet"), tag("c:is_mangrove"), tag("c:is_lush"),
            tag("forge:is_swamp"), tag("forge:is_wet")
    );
    private static final List<TagKey<Biome>> DRY_TAGS = List.of(
            tag("c:is_dry"), tag("forge:is_dry")
    );
    private static final List<TagKey<Biome>> RIVER_TAGS = List.of(
            tag("minecraft:is_river"), tag("c:is_river"), tag("forge:is_river")
    );
    private static final List<TagKey<Biome>> MOUNTAIN_TAGS = List.of(
            tag("minecraft:is_mountain"),
            tag("minecraft:is_hill"),
            tag("c:is_mountain"), tag("forge:is_mountain")
    );
    /** The auto-cohesion from biome tags: first matching tag group wins, 0.6 otherwise. */
    public static double cohesionOf(Holder<Biome> biome) {
        // Order matters. A biome that is both beach and forest gets 0.0, and a river that is also
        // a forest gets 0.30.
        if (anyTag(biome, LOOSE_TAGS)) return 0.0D;
        if (anyTag(biome, GRAVEL_TAGS)) return 0.30D;
        if (anyTag(biome, RIVER_TAGS)) return 0.30D;
        if (anyTag(biome, COHESIVE_TAGS)) return 1.0D;
        if (anyTag(biome, DRY_TAGS)) return 0.15D;
        if (anyTag(biome, MOUNTAIN_TAGS)) return 0.80D;
        return 0.6D;
    }

    /** A style's resolved cohesion: the JSON-authored value if set, else the tag heuristic. */
    public double cohesionOr(Holder<Biome> biome) {
        // Any negative value means auto. The codec allows down to -1, so -0.5 also uses the tag
        // heuristic.
        return cohesion >= 0.0F ? cohesion : cohesionOf(biome);
    }

    private static boolean anyTag(Holder<Biome> biome, List<TagKey<Biome>> tags) {
        for (TagKey<Biome> tag : tags) {
            if (biome.is(tag)) {
                return true;
            }
        }
        return false;
    }

    private static TagKey<Biome> tag(String id) {
        // Split "namespace:path" on the namespace separator.
        int colon = id.indexOf(':');
        return TagKey.create(Registries.BIOME,
                ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1)));
    }
}
