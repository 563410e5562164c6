/*
 * Converts a live density-function tree into a FieldForm node graph that can be evaluated without
 * the original objects. build() encodes the root to JSON and then turns that JSON into nodes with
 * buildNode(), starting from the root and recursing into arguments, references, splines and
 * interval selections. Noises are reseeded from the world seed into a shared NoiseRegistry whose
 * list index is stored in each noise node. Where possible, each reseeded noise is compared with a
 * live sampler from the same tree. Types with no built-in form become leaves that call a matching
 * live instance. The builder's maps and registry belong to a single build() call.
 */
package dev.pritavan.worldgen.regionprep;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Translates a density-function tree into a {@link FieldForm}.
 *
 * <p>The tree is encoded to JSON with {@link DensityFunction#HOLDER_HELPER_CODEC} after
 * unwrapping c2me's compiled wrappers and unregistered holders, so that only registered
 * functions encode as references. The JSON is then built bottom-up into a
 * {@link FieldForm.Node} graph, memoized by reference id and by JSON content. A type with
 * no form of its own is matched to a live instance in the tree and evaluated directly.</p>
 *
 * <p>Anything the builder cannot reproduce throws {@link Unsupported}.</p>
 */
public final class FieldFormBuilder {
    /** Diagnostic dump of the most recently built tree (enable with -Dstreamsreflowing.prepdiag=true). */
    public static volatile String lastDebugJson;

    /** Census of the density-function types met in the most recent build. */
    public static volatile String lastTypeCensus;

    /**
     * Used to resolve reference ids and noise ids against the world's registries.
     */
    private final RegistryAccess registryAccess;
    /**
     * JSON ops that know the registries, so a holder with a registry key encodes as its id string
     * rather than inline.
     */
    private final RegistryOps<JsonElement> ops;
    /**
     * Positional factory forked once from the world seed; every noise and the blended terrain
     * stream are drawn from it by hashed id.
     */
    private final PositionalRandomFactory randomFactory;
    private final FieldForm.NoiseRegistry noiseRegistry = new FieldForm.NoiseRegistry();
    /**
     * Noise id → index in noiseRegistry.states, so each noise id is seeded and registered only
     * once per build.
     */
    private final Map<String, Integer> noiseIndices = new HashMap<>();
    /**
     * Counts each distinct JSON object by type. Memo hits return before counting, and external
     * leaves add a second "(external)" entry.
     */
    final Map<String, Integer> typeCensus = new TreeMap<>();
    // Reference ids → built nodes, so a shared reference is built once.
    private final Map<String, FieldForm.Node> nodesByReference = new HashMap<>();
    // Content memo: equal JSON yields the same node.
    private final Map<String, FieldForm.Node> nodesByJson = new HashMap<>();
    // Encoded JSON of every resolved reference, for the diagnostic dump.
    private final JsonObject references = new JsonObject();
    // Density-function type codec → its registry id, built on first use.
    private IdentityHashMap<Object, String> typeIds;
    // The live root, walked to find instances of external types.
    private DensityFunction rootFunction;
    /**
     * Spline JSON text → built spline, so a nested spline shared between points or nodes is built
     * once.
     */
    private final Map<String, FieldForm.Spline> splineCache = new HashMap<>();
    // Every NoiseHolder in the root tree, by noise id, for checking the seeding.
    private final Map<String, DensityFunction.NoiseHolder> noiseHolders = new HashMap<>();
    // Sample points for comparing a rebuilt noise with a live one.
    private static final double[][] probePoints = {
            {0.13, 7.5, -911.2}, {5001.7, -33.0, 12.9}, {-77.3, 120.0, 77.3}, {123456.0, 0.0, -654321.0}};

    /** Thrown when the tree uses something the builder can't reproduce. */
    public static final class Unsupported extends RuntimeException {
        /**
         * The reason text goes into the exception message and is meant to be shown to the caller
         * as is.
         */
        public Unsupported(String reason) { super(reason); }
    }

    /**
     * Only build() calls this constructor. The builder must be set up with the root and its noise
     * holders before any node is built.
     */
    private FieldFormBuilder(RegistryAccess registryAccess, long seed) {
        this.registryAccess = registryAccess;
        this.ops = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        // All later seeding comes from this positional fork, so a given seed and id always give
        // the same noise state.
        this.randomFactory = new XoroshiroRandomSource(seed).forkPositional();
    }

    /**
     * Builds a {@link FieldForm} for the given root function, or throws {@link Unsupported}.
     *
     * @param seed the world seed
     * @param legacyRandom whether the world uses the legacy random source, which is not supported
     */
    public static FieldForm build(RegistryAccess registryAccess, long seed, boolean legacyRandom,
                                  DensityFunction rootFunction, int minY, int maxY, int cellHeight) {
        // Only the Xoroshiro-based positional seeding is reproduced, so a legacy world is refused
        // before any work is done.
        if (legacyRandom) {
            throw new Unsupported("legacy random source world");
        }
        FieldFormBuilder builder = new FieldFormBuilder(registryAccess, seed);
        // Set before encoding, because externalNode walks this root to find live instances of
        // unknown types.
        builder.rootFunction = rootFunction;
        // Must run before buildNode, since registerNoise checks each new noise against the holders
        // collected here; with none collected, that check is skipped.
        builder.collectNoiseHolders(rootFunction);
        // Keyed references come out as id strings here and are expanded lazily in buildNode.
        JsonElement encoded = builder.encodeFunction(rootFunction, "root");
        FieldForm.Node root = builder.buildNode(encoded);
        // The dump holds the root JSON and the JSON of each reference resolved during this build.
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            JsonObject dump = new JsonObject();
            dump.add("root", encoded);
            dump.add("refs", builder.references);
            lastDebugJson = dump.toString();
        }
        // Published on every build, whether or not diagnostics are on.
        lastTypeCensus = builder.typeCensus.toString();
        // States are passed in registration order, which matches the indices stored in the nodes.
        return new FieldForm(root, builder.noiseRegistry.states, minY, maxY, cellHeight);
    }

    /** Bypasses compiled-density-function wrappers (c2me) to the tree they fell back to. */
    static net.minecraft.world.level.levelgen.DensityFunction unwrapCompiled(
            net.minecraft.world.level.levelgen.DensityFunction fn) {
        // At most eight wrapper layers are peeled. A value whose class is not in the wrapper
        // package is returned immediately.
        for (int depth = 0; depth < 8 && fn != null; depth++) {
            final Class<?> klass = fn.getClass();
            if (!klass.getName().startsWith("com.ishland.c2me.opts.dfc.")) return fn;
            net.minecraft.world.level.levelgen.DensityFunction fallback = null;
            try {
                // getFallback may be declared on a superclass, so each class up the hierarchy is
                // tried until one yields a value.
                for (var c = klass; c != null && fallback == null; c = c.getSuperclass()) {
                    try {
                        var f = c.getDeclaredMethod("getFallback");
                        f.setAccessible(true);
                        fallback = (net.minecraft.world.level.levelgen.DensityFunction) f.invoke(fn);
                    } catch (NoSuchMethodException ignore) {
                        // not declared at this level — keep looking up the hierarchy
                    }
                }
            } catch (Throwable e) {
                // Any failure other than a missing method, such as access or invocation errors,
                // makes the tree unbuildable.
                throw new Unsupported("compiled density function " + klass.getName() + " not readable: " + e);
            }
            // A wrapper that returns itself or nothing would loop or lose the tree, so both cases
            // are refused.
            if (fallback == null || fallback == fn) {
                throw new Unsupported("compiled density function " + klass.getName() + " kept no original tree");
            }
            fn = fallback;
        }
        return fn;
    }

    /**
     * Unwraps holders that carry no registry key, and compiled c2me wrappers, so the
     * encoder sees the wrapped value; a holder with a registry key is kept and encodes
     * as a reference.
     */
    private static DensityFunction unwrapHolder(DensityFunction fn) {
        // Peels up to sixteen layers, mixing unkeyed holders and compiled wrappers in any order.
        for (int depth = 0; depth < 16 && fn != null; depth++) {
            if (fn instanceof net.minecraft.world.level.levelgen.DensityFunctions.HolderHolder holder) {
                Holder<DensityFunction> inner = holder.function();
                // A keyed holder is kept so that the codec writes its id and buildNode resolves it
                // as a reference.
                if (inner.unwrapKey().isPresent()) return fn;
                DensityFunction value = inner.value();
                // A holder whose value is itself is returned as is, so the loop cannot spin on it.
                if (value == fn) return fn;
                fn = value;
                continue;
            }
            if (!fn.getClass().getName().startsWith("com.ishland.c2me.opts.dfc.")) return fn;
            fn = unwrapCompiled(fn);
        }
        return fn;
    }

    private JsonElement encodeFunction(DensityFunction fn, String label) {
        // mapAll applies unwrapHolder at every node of the tree, so unkeyed holders and wrappers
        // deep inside are replaced before encoding, not just at the top.
        fn = unwrapCompiled(fn).mapAll(FieldFormBuilder::unwrapHolder);
        var encoded = DensityFunction.HOLDER_HELPER_CODEC.encodeStart(ops, fn);
        // If encoding fails, the codec's error text is included in the message, or "?" when there
        // is none.
        return encoded.result().orElseThrow(() ->
                new Unsupported(label + " did not encode: "
                        + encoded.error().map(Object::toString).orElse("?")));
    }

    /**
     * Three JSON shapes arrive here: a number, a string reference id, or an object with a "type"
     * field.
     */
    private FieldForm.Node buildNode(JsonElement json) {
        if (json.isJsonPrimitive()) {
            if (json.getAsJsonPrimitive().isNumber()) {
                // A bare number is a constant function.
                return new FieldForm.Const(json.getAsDouble());
            }
            String ref = json.getAsString();
            // Each reference id is built once. Later uses share the same node through this map.
            FieldForm.Node memo = nodesByReference.get(ref);
            if (memo != null) return memo;
            Registry<DensityFunction> registry = registryAccess.registryOrThrow(Registries.DENSITY_FUNCTION);
            ResourceLocation id = ResourceLocation.tryParse(ref);
            DensityFunction referenced = id == null ? null : registry.get(id);
            if (referenced == null) {
                throw new Unsupported("unresolvable density function reference: " + ref);
            }
            // The referenced function is encoded with the same unwrapping, so any references
            // nested inside it are again left as ids.
            JsonElement refJson = encodeFunction(referenced, "reference " + ref);
            references.add(ref, refJson);
            FieldForm.Node built = buildNode(refJson);
            nodesByReference.put(ref, built);
            return built;
        }
        JsonObject obj = json.getAsJsonObject();
        // Memo key is the object's JSON text, so two structurally equal subtrees share one node
        // even when they came from different references.
        String key = obj.toString();
        FieldForm.Node memo = nodesByJson.get(key);
        if (memo != null) return memo;
        String type = obj.get("type").getAsString();
        typeCensus.merge(type, 1, Integer::sum);
        // Only the "minecraft:" namespace is stripped. Modded types keep their namespace and are
        // matched below in the form "ns:name".
        String canonical = type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type;
        FieldForm.Node node = switch (canonical) {
            case "constant" -> new FieldForm.Const(obj.get("argument").getAsDouble());
            // Blending and structure terms take their neutral values.
            case "blend_alpha" -> new FieldForm.Const(1.0);
            case "blend_offset" -> new FieldForm.Const(0.0);
            case "beardifier" -> new FieldForm.Const(0.0);
            // Pass-through wrappers: the value is the argument's.
            case "blend_density", "cache_once", "cache_all_in_cell" -> buildNode(obj.get("argument"));
            case "cache_2d" -> new FieldForm.Cache2D(buildNode(obj.get("argument")));
            case "flat_cache" -> new FieldForm.FlatCache(buildNode(obj.get("argument")));
            case "interval_select" -> intervalSelectNode(obj);
            case "interpolated" -> new FieldForm.Interp(buildNode(obj.get("argument")));
            // All four binary operators read "argument1" and "argument2" in that order.
            case "add", "mul", "min", "max" -> {
                var op = switch (canonical) {
                    case "add" -> FieldForm.BinOp.ADD;
                    case "mul" -> FieldForm.BinOp.MUL;
                    case "min" -> FieldForm.BinOp.MIN;
                    default -> FieldForm.BinOp.MAX;
                };
                yield new FieldForm.Bin(op, buildNode(obj.get("argument1")), buildNode(obj.get("argument2")));
            }
            case "abs", "square", "cube", "half_negative", "quarter_negative", "squeeze" -> {
                var op = switch (canonical) {
                    case "abs" -> FieldForm.MapOp.ABS;
                    case "square" -> FieldForm.MapOp.SQUARE;
                    case "cube" -> FieldForm.MapOp.CUBE;
                    case "half_negative" -> FieldForm.MapOp.HALF_NEGATIVE;
                    case "quarter_negative" -> FieldForm.MapOp.QUARTER_NEGATIVE;
                    default -> FieldForm.MapOp.SQUEEZE;
                };
                yield new FieldForm.Map1(op, buildNode(obj.get("argument")));
            }
            // Modded inverse is expressed as a reciprocal map over the argument.
            case "tectonic:invert" -> new FieldForm.Map1(FieldForm.MapOp.RECIPROCAL, buildNode(obj.get("argument")));
            case "larionforgeport:div" -> new FieldForm.Bin(FieldForm.BinOp.DIV,
                            buildNode(obj.get("argument1")), buildNode(obj.get("argument2")));
            case "larionforgeport:signum" -> new FieldForm.Map1(FieldForm.MapOp.SIGNUM,
                    buildNode(obj.get("argument")));
            case "larionforgeport:sine" -> new FieldForm.Map1(FieldForm.MapOp.SIN,
                            buildNode(obj.get("argument")));
            // Takes no argument; the node reads the z coordinate of the point being sampled.
            case "larionforgeport:z" -> new FieldForm.ZCoord();
            case "clamp" -> new FieldForm.Clamp(buildNode(obj.get("input")),
                    obj.get("min").getAsDouble(), obj.get("max").getAsDouble());
            case "range_choice" -> new FieldForm.RangeChoice(buildNode(obj.get("input")),
                    obj.get("min_inclusive").getAsDouble(), obj.get("max_exclusive").getAsDouble(),
                    buildNode(obj.get("when_in_range")), buildNode(obj.get("when_out_of_range")));
            // from_y and to_y are read as integers; from_value and to_value are read as doubles.
            case "y_clamped_gradient" -> new FieldForm.YGradient(
                    obj.get("from_y").getAsInt(), obj.get("to_y").getAsInt(),
                    obj.get("from_value").getAsDouble(), obj.get("to_value").getAsDouble());
            // registerNoise returns the shared index, so several nodes using the same noise id
            // point at one state.
            case "noise" -> new FieldForm.NoiseNode(
                    registerNoise(obj.get("noise").getAsString()),
                    obj.get("xz_scale").getAsDouble(), obj.get("y_scale").getAsDouble());
            case "shift_a" -> new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT_A,
                    registerNoise(obj.get("argument").getAsString()));
            case "shift_b" -> new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT_B,
                    registerNoise(obj.get("argument").getAsString()));
            case "shift" -> new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT,
                    registerNoise(obj.get("argument").getAsString()));
            case "shifted_noise" -> new FieldForm.ShiftedNoise(
                    buildNode(obj.get("shift_x")), buildNode(obj.get("shift_y")), buildNode(obj.get("shift_z")),
                    obj.get("xz_scale").getAsDouble(), obj.get("y_scale").getAsDouble(),
                    registerNoise(obj.get("noise").getAsString()));
            case "weird_scaled_sampler" -> new FieldForm.WeirdScaled(buildNode(obj.get("input")),
                    registerNoise(obj.get("noise").getAsString()),
                    "type_1".equals(obj.get("rarity_value_mapper").getAsString())
                            ? FieldForm.RarityKind.TYPE1 : FieldForm.RarityKind.TYPE2);
            case "spline" -> new FieldForm.SplineNode(cachedSpline(obj.get("spline")));
            // Each distinct old_blended_noise JSON registers three new states. The JSON memo keeps
            // a repeated, identical object from registering them again.
            case "old_blended_noise" -> blendedNode(obj);
            // Unknown type: find a live instance that encodes to the same JSON and evaluate it directly.
            default -> externalNode(json, type);
        };
        // Stored after building, so the children built above fill their memos first.
        nodesByJson.put(key, node);
        return node;
    }

    /**
     * Wraps a live function of the given type as a leaf. The live instance is the one whose
     * encoding equals the JSON; if none matches and there is exactly one candidate, that one
     * is used.
     */
    private FieldForm.Node externalNode(JsonElement json, String type) {
        // Candidates are distinct live functions from the root tree whose type codec is registered
        // under this type id.
        List<DensityFunction> candidates = findLiveMatches(type);
        DensityFunction live = null;
        for (DensityFunction candidate : candidates) {
            JsonElement encoded;
            try {
                // Candidates that fail to encode are skipped rather than failing the whole build.
                encoded = encodeFunction(candidate, "live node");
            } catch (RuntimeException ignore) {
                continue;
            }
            if (json.equals(encoded)) {
                live = candidate;
                break;
            }
        }
        // With exactly one candidate, it is used even when its encoding differs from the JSON.
        if (live == null && candidates.size() == 1) live = candidates.get(0);
        if (live == null) {
            throw new Unsupported("density function type: " + type + " (" + candidates.size() + " live candidates, none matched)");
        }
        typeCensus.merge(type + " (external)", 1, Integer::sum);
        final DensityFunction target = live;
        // One context per thread, so concurrent evaluations of this leaf don't overwrite each
        // other's position.
        final ThreadLocal<Ctx> ctxLocal = ThreadLocal.withInitial(Ctx::new);
        return new FieldForm.Extern((x, y, z) -> {
            Ctx ctx = ctxLocal.get();
            ctx.posX = x;
            ctx.posY = y;
            ctx.posZ = z;
            // The live function sees only block coordinates. Ctx provides nothing else of the
            // context interface beyond its defaults.
            return target.compute(ctx);
        }, type);
    }

    /**
     * Walks the live root tree and collects the distinct functions whose type codec is
     * registered under {@code type}.
     */
    private List<DensityFunction> findLiveMatches(String type) {
        // Built lazily on the first external lookup. It maps each codec object by identity to its
        // registry id, because live functions are identified by their codec instance.
        if (typeIds == null) {
            typeIds = new IdentityHashMap<>();
            for (var entry : net.minecraft.core.registries.BuiltInRegistries.DENSITY_FUNCTION_TYPE.entrySet()) {
                typeIds.put(entry.getValue(), entry.getKey().location().toString());
            }
        }
        List<DensityFunction> found = new ArrayList<>(2);
        // Census of the type ids met in the walk, for diagnostics.
        var census = new TreeMap<String, Integer>();
        // A one-element array, so the anonymous visitor can increment the count.
        int[] nodes = {0};
        try {
            // The visitor returns each node unchanged and only records matches; the mapped result
            // is discarded.
            unwrapCompiled(rootFunction).mapAll(new DensityFunction.Visitor() {
                @Override
                public DensityFunction apply(DensityFunction fn) {
                    nodes[0]++;
                    DensityFunction unwrapped = unwrapHolder(fn);
                    String id;
                    try {
                        // codec().codec() gives the inner codec object that the type registry
                        // holds, which is what typeIds is keyed by.
                        id = typeIds.get(unwrapped.codec().codec());
                    } catch (RuntimeException e) {
                        census.merge("<codec() threw: " + unwrapped.getClass().getSimpleName() + ">", 1, Integer::sum);
                        return fn;
                    }
                    census.merge(id == null ? "<unregistered: " + unwrapped.getClass().getName() + ">" : id, 1, Integer::sum);
                    // contains uses equals, so equal live instances found at several places are
                    // collected once.
                    if (type.equals(id) && !found.contains(unwrapped)) found.add(unwrapped);
                    return fn;
                }
            });
        } catch (RuntimeException e) {
            // Any exception thrown during the walk turns into Unsupported for this type.
            throw new Unsupported("could not walk the live tree for " + type + ": " + e);
        }
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            Constants.LOG.info("[SR-PREP] live walk for {}: {} nodes visited, {} matched; types seen = {}",
                    type, nodes[0], found.size(), census);
        }
        return found;
    }

    private FieldForm.Spline cachedSpline(JsonElement splineJson) {
        // Keyed by JSON text, the same way as nodesByJson.
        String key = splineJson.toString();
        FieldForm.Spline memo = splineCache.get(key);
        if (memo != null) return memo;
        FieldForm.Spline built = buildSpline(splineJson);
        splineCache.put(key, built);
        return built;
    }

    private FieldForm.Spline buildSpline(JsonElement splineJson) {
        JsonObject obj = splineJson.getAsJsonObject();
        // The coordinate is an ordinary node and shares the node memos.
        FieldForm.Node coordinate = buildNode(obj.get("coordinate"));
        JsonArray points = obj.getAsJsonArray("points");
        int pointCount = points.size();
        float[] locations = new float[pointCount];
        float[] derivatives = new float[pointCount];
        FieldForm.SplineValue[] values = new FieldForm.SplineValue[pointCount];
        for (int i = 0; i < pointCount; i++) {
            JsonObject point = points.get(i).getAsJsonObject();
            locations[i] = point.get("location").getAsFloat();
            derivatives[i] = point.get("derivative").getAsFloat();
            JsonElement value = point.get("value");
            // A numeric point value is a constant. Anything else is a nested spline, built through
            // the cache, so recursion ends at constant points.
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                values[i] = new FieldForm.SplineConst(value.getAsFloat());
            } else {
                values[i] = new FieldForm.SplineNested(cachedSpline(value));
            }
        }
        return new FieldForm.Spline(coordinate, locations, values, derivatives);
    }

    /**
     * Recreates {@code old_blended_noise}: three perlin sets drawn in order (min limit,
     * max limit, main) from the {@code minecraft:terrain} fork.
     */
    private FieldForm.Node blendedNode(JsonObject obj) {
        // The five parameters are copied from the JSON; only the two scales are multiplied below.
        double xzScale = obj.get("xz_scale").getAsDouble();
        double yScale = obj.get("y_scale").getAsDouble();
        double xzFactor = obj.get("xz_factor").getAsDouble();
        double yFactor = obj.get("y_factor").getAsDouble();
        double smearScaleMultiplier = obj.get("smear_scale_multiplier").getAsDouble();
        // One stream feeds all three sets. The order min limit, max limit, main decides which
        // random values each set receives, so the calls must stay in this order.
        RandomSource terrain = randomFactory.fromHashOf(ResourceLocation.tryParse("minecraft:terrain"));
        int minLimitIndex = registerBlendedState("blended:minLimit", makeBlendedPerlin(terrain, 16));
        int maxLimitIndex = registerBlendedState("blended:maxLimit", makeBlendedPerlin(terrain, 16));
        int mainIndex = registerBlendedState("blended:main", makeBlendedPerlin(terrain, 8));
        return new FieldForm.Blended(minLimitIndex, maxLimitIndex, mainIndex,
                684.412 * xzScale, 684.412 * yScale,
                xzFactor, yFactor, smearScaleMultiplier);
    }

    /**
     * Blended states are appended straight to the registry without a noiseIndices entry, and the
     * returned index is the state's position in the list.
     */
    private int registerBlendedState(String name, FieldForm.PerlinState perlin) {
        noiseRegistry.keys.add(name);
        // Marked as a single perlin set: the second set is null and the value factor is 1.0.
        noiseRegistry.states.add(new FieldForm.NoiseState(name, false, perlin, null, 1.0));
        return noiseRegistry.states.size() - 1;
    }

    /**
     * One blended perlin set: octaves drawn highest first from the parent stream, each
     * permutation a Fisher-Yates shuffle.
     */
    private static FieldForm.PerlinState makeBlendedPerlin(RandomSource parent, int octaves) {
        double[] amplitudes = new double[octaves];
        int[][] permutations = new int[octaves][];
        double[] offsetsX = new double[octaves], offsetsY = new double[octaves], offsetsZ = new double[octaves];
        java.util.Arrays.fill(amplitudes, 1.0);
        int[] spawnOrder = new int[octaves];
        // For 16 octaves the draw order is 15, 14, ..., 0, so the highest octave takes the first
        // random values.
        spawnOrder[0] = octaves - 1;
        for (int i = 1; i < octaves; i++) spawnOrder[i] = octaves - 1 - i;
        for (int octave : spawnOrder) {
            // Each octave draws its three offsets before its permutation, all from the parent
            // stream.
            offsetsX[octave] = parent.nextDouble() * 256.0;
            offsetsY[octave] = parent.nextDouble() * 256.0;
            offsetsZ[octave] = parent.nextDouble() * 256.0;
            int[] permutation = new int[256];
            for (int i = 0; i < 256; i++) permutation[i] = i;
            // Fisher-Yates: position i swaps with i + nextInt(256 - i), so the last step always
            // picks 0 and each step consumes exactly one draw.
            for (int i = 0; i < 256; i++) {
                int remaining = 256 - i;
                int pick = parent.nextInt(remaining);
                int tmp = permutation[i];
                permutation[i] = permutation[i + pick];
                permutation[i + pick] = tmp;
            }
            permutations[octave] = permutation;
        }
        // For 16 octaves this is 2^-15; for 8 it is 2^-7. The amplitudes are all 1 with a global
        // amplitude of 1.
        double lowestFrequency = Math.pow(2.0, -(octaves - 1));
        double amplitude = 1.0;
        return new FieldForm.PerlinState(lowestFrequency, amplitude, amplitudes, permutations, offsetsX, offsetsY, offsetsZ);
    }

    /** Collects every noise-backed DensityFunction.NoiseHolder under one tree. */
    private void collectNoiseHolders(DensityFunction root) {
        try {
            unwrapCompiled(root).mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(DensityFunction fn) { return fn; }
                @Override public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder holder) {
                    // Only holders that have a live noise and keyed noise data are kept.
                    // putIfAbsent keeps the first holder found for each id.
                    if (holder.noise() != null) {
                        holder.noiseData().unwrapKey().ifPresent(key ->
                                noiseHolders.putIfAbsent(key.location().toString(), holder));
                    }
                    return holder;
                }
            });
        } catch (RuntimeException ignore) {
            // Only used to check seeding; holder collection must never break the build.
        }
    }

    private static boolean matchesHolder(FieldForm.NoiseState state, DensityFunction.NoiseHolder holder) {
        for (double[] point : probePoints) {
            double forked = FormEval.sampleNoise(state, point[0], point[1], point[2]);
            double direct = holder.getValue(point[0], point[1], point[2]);
            // Written as !(diff <= tol) so that a NaN on either side counts as a mismatch.
            if (!(Math.abs(forked - direct) <= 1.0e-9)) return false;
        }
        return true;
    }

    /**
     * Alternative seeding ids for a noise id "ns:path": the last path segment under
     * {@code minecraft} and under its own namespace.
     */
    private static List<String> candidateNoiseIds(String id) {
        // For "mymod:caves/entrance" this gives namespace "mymod" and tail "entrance", so the list
        // is "minecraft:entrance" then "mymod:entrance". With no colon, both entries use the
        // minecraft namespace.
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        String tail = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        return List.of("minecraft:" + tail, namespace + ":" + tail);
    }

    private FieldForm.Node intervalSelectNode(JsonObject obj) {
        JsonArray thresholds = obj.getAsJsonArray("thresholds");
        JsonArray functions = obj.getAsJsonArray("functions");
        // n thresholds split the input range into n + 1 intervals, so 2 thresholds need 3
        // functions. Any other count, or a missing array, is refused.
        if (thresholds == null || functions == null || functions.size() != thresholds.size() + 1) {
            throw new Unsupported("interval_select with "
                    + (thresholds == null ? "no" : thresholds.size()) + " thresholds and "
                    + (functions == null ? "no" : functions.size()) + " functions");
        }
        double[] thresholdValues = new double[thresholds.size()];
        for (int i = 0; i < thresholdValues.length; i++) {
            thresholdValues[i] = thresholds.get(i).getAsDouble();
        }
        FieldForm.Node[] built = new FieldForm.Node[functions.size()];
        for (int i = 0; i < built.length; i++) built[i] = buildNode(functions.get(i));
        // The input node is built after the interval functions; memoization makes the order
        // irrelevant to the result.
        return new FieldForm.IntervalSelect(buildNode(obj.get("input")), thresholdValues, built);
    }

    private int registerNoise(String id) {
        // Repeated ids return the index registered the first time, so each noise is seeded and
        // checked once.
        Integer memo = noiseIndices.get(id);
        if (memo != null) return memo;
        Registry<NormalNoise.NoiseParameters> registry = registryAccess.registryOrThrow(Registries.NOISE);
        ResourceLocation location = ResourceLocation.tryParse(id);
        NormalNoise.NoiseParameters params = location == null ? null : registry.get(location);
        if (params == null) {
            throw new Unsupported("unresolvable noise: " + id);
        }
        // The default seeding hashes the noise's own id into the positional factory.
        RandomSource base = randomFactory.fromHashOf(location);
        FieldForm.NoiseState state = makeNoiseState(id, base, params);
        // Check the seeding against a live sampler of this noise; if it differs, try the
        // alternative ids and keep the first that matches.
        DensityFunction.NoiseHolder holder = noiseHolders.get(id);
        // The check runs only when a live holder for this id was collected. Without one, the
        // default seeding is accepted unchecked.
        if (holder != null && holder.noise() != null && !matchesHolder(state, holder)) {
            FieldForm.NoiseState fixed = null;
            for (String candidate : candidateNoiseIds(id)) {
                ResourceLocation candidateLocation = ResourceLocation.tryParse(candidate);
                if (candidateLocation == null) continue;
                FieldForm.NoiseState candidateState =
                        makeNoiseState(id, randomFactory.fromHashOf(candidateLocation), params);
                if (matchesHolder(candidateState, holder)) {
                    fixed = candidateState;
                    break;
                }
            }
            // If neither the default id nor either alternative matches the live sampler, the noise
            // is refused.
            if (fixed == null) {
                throw new Unsupported("noise " + id + " is seeded by a scheme we cannot reproduce");
            }
            state = fixed;
        }
        // keys and states grow together, so an id and its state share a list position.
        noiseRegistry.keys.add(id);
        noiseRegistry.states.add(state);
        int index = noiseRegistry.states.size() - 1;
        noiseIndices.put(id, index);
        return index;
    }

    private static FieldForm.NoiseState makeNoiseState(String id, RandomSource base,
                                                       NormalNoise.NoiseParameters params) {
        int firstOctave = params.firstOctave();
        var amplitudes = params.amplitudes();
        // Both sets draw from the same base source in turn, so the first set must be made before
        // the second to take the earlier values.
        FieldForm.PerlinState first = makeOctavePerlin(base, firstOctave, amplitudes);
        FieldForm.PerlinState second = makeOctavePerlin(base, firstOctave, amplitudes);
        // Finds the first and last octaves with non-zero amplitude. Zero octaves at either end do
        // not widen the span.
        int firstNonZero = Integer.MAX_VALUE, lastNonZero = Integer.MIN_VALUE;
        for (int i = 0; i < amplitudes.size(); i++) {
            if (amplitudes.getDouble(i) != 0.0) {
                firstNonZero = Math.min(firstNonZero, i);
                lastNonZero = Math.max(lastNonZero, i);
            }
        }
        int span = lastNonZero - firstNonZero + 1;
        // For amplitudes [1, 0, 1, 1] the span is 4, giving 0.1667 / (0.1 * 1.25) ≈ 1.333. For a
        // span of 1 it is 0.1667 / 0.2 ≈ 0.833.
        double valueFactor = 0.16666666666666666 / (0.1 * (1.0 + 1.0 / span));
        return new FieldForm.NoiseState(id, true, first, second, valueFactor);
    }

    /**
     * Builds one octave perlin set: the source is forked positionally, each octave with a
     * non-zero amplitude draws from {@code fromHashOf("octave_" + (firstOctave + i))} its
     * offsets x, y, z (each scaled by 256) and then a 256-entry Fisher-Yates permutation;
     * the global amplitude is {@code 2^(octaves-1) / (2^octaves - 1)}.
     */
    private static FieldForm.PerlinState makeOctavePerlin(RandomSource source, int firstOctave,
                                                          DoubleList amplitudes) {
        // Each set gets its own positional fork of the source, and its octaves are seeded from
        // that fork.
        PositionalRandomFactory perlinForker = source.forkPositional();
        int octaves = amplitudes.size();
        double[] amplitudeArray = amplitudes.toDoubleArray();
        int[][] permutations = new int[octaves][];
        double[] offsetsX = new double[octaves], offsetsY = new double[octaves], offsetsZ = new double[octaves];
        for (int i = 0; i < octaves; i++) {
            // A zero-amplitude octave draws nothing and keeps a null permutation and zero offsets.
            if (amplitudeArray[i] == 0.0) continue;
            // Octave names use the absolute octave number: with firstOctave −7, index 0 is
            // "octave_-7".
            RandomSource octave = perlinForker.fromHashOf("octave_" + (firstOctave + i));
            offsetsX[i] = octave.nextDouble() * 256.0;
            offsetsY[i] = octave.nextDouble() * 256.0;
            offsetsZ[i] = octave.nextDouble() * 256.0;
            int[] permutation = new int[256];
            for (int j = 0; j < 256; j++) permutation[j] = j;
            // Same Fisher-Yates swap as the blended sets, but drawing from the per-octave stream.
            for (int j = 0; j < 256; j++) {
                int remaining = 256 - j;
                int pick = octave.nextInt(remaining);
                int tmp = permutation[j];
                permutation[j] = permutation[j + pick];
                permutation[j + pick] = tmp;
            }
            permutations[i] = permutation;
        }
        // firstOctave −7 gives a lowest frequency of 1/128.
        double lowestFrequency = Math.pow(2.0, firstOctave);
        // For 3 octaves this is 4 / 7 ≈ 0.571; for 1 octave it is 1.
        double amplitude = Math.pow(2.0, octaves - 1) / (Math.pow(2.0, octaves) - 1.0);
        return new FieldForm.PerlinState(lowestFrequency, amplitude, amplitudeArray, permutations,
                offsetsX, offsetsY, offsetsZ);
    }

    /** Mutable per-point context for the external (fallback) leaf. */
    private static final class Ctx implements DensityFunction.FunctionContext {
        /**
         * Set on each call just before compute; the fields are read back through the block
         * accessors.
         */
        int posX;
        int posY;
        int posZ;

        @Override
        public int blockX() {
            return posX;
        }

        @Override
        public int blockY() {
            return posY;
        }

        @Override
        public int blockZ() {
            return posZ;
        }
    }

}
