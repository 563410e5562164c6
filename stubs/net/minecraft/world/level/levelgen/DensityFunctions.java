// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The density function types: constants, noises, arithmetic, clamps, a y gradient and registry
 * references. Each type registers its field codec in BuiltInRegistries.DENSITY_FUNCTION_TYPE; a
 * function encodes as {"type": id, fields...}, a constant as a plain number and a registered
 * reference as its id.
 */
public final class DensityFunctions {
    /**
     * This stub reads and writes JsonElement values only, unlike Minecraft's direct codec, which
     * works with any DynamicOps.
     */
    public static final Codec<DensityFunction> DIRECT_CODEC = Codec.of(
            (ops, json) -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                    ? DataResult.success(constant(json.getAsDouble()))
                    : typed().read(ops, json),
            (ops, fn) -> fn instanceof Constant c ? DataResult.success(new JsonPrimitive(c.value())) : typed().write(ops, fn));
    /**
     * A string id decodes to a HolderHolder, but an inline object decodes to the bare function,
     * unlike Minecraft, which reads through a registry file codec and wraps every decoded value in
     * a HolderHolder.
     */
    public static final Codec<DensityFunction> HOLDER_HELPER_CODEC = Codec.of(
            (ops, json) -> json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
                    ? DensityFunctions.<DensityFunction>reference(ops, Registries.DENSITY_FUNCTION, json).map(holder -> (DensityFunction) new HolderHolder(holder))
                    : DIRECT_CODEC.read(ops, json),
            (ops, fn) -> {
                if (fn instanceof HolderHolder holder && holder.function().unwrapKey().isPresent()) {
                    return DataResult.success((JsonElement) new JsonPrimitive(holder.function().unwrapKey().get().location().toString()));
                }
                if (fn instanceof HolderHolder holder) return DIRECT_CODEC.write(ops, holder.function().value());
                return DIRECT_CODEC.write(ops, fn);
            });
    /**
     * Only registered noise ids are accepted, and an unregistered noise fails to encode, unlike
     * Minecraft, whose noise field also takes inline noise parameters.
     */
    private static final Codec<Holder<NormalNoise.NoiseParameters>> NOISE_ID = Codec.of(
            (ops, json) -> reference(ops, Registries.NOISE, json),
            (ops, holder) -> holder.unwrapKey()
                    .<DataResult<JsonElement>>map(key -> DataResult.success(new JsonPrimitive(key.location().toString())))
                    .orElseGet(() -> DataResult.error(() -> "Unregistered noise")));

    private static Codec<DensityFunction> typed;

    /** A registry id read through the ops' registries (RegistryOps). */
    private static <E> DataResult<Holder<E>> reference(com.mojang.serialization.DynamicOps<?> ops,
                                                       ResourceKey<? extends Registry<E>> registry, JsonElement json) {
        ResourceLocation id = ResourceLocation.tryParse(json.getAsString());
        if (id == null) return DataResult.error(() -> "Not an id: " + json);
        Optional<HolderGetter<E>> getter = RegistryOps.getterFor(ops, registry);
        if (getter.isEmpty()) return DataResult.error(() -> "No registry " + registry.location() + " to read " + id);
        return getter.get().get(ResourceKey.create(registry, id))
                .<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.location() + " entry: " + id));
    }

    private static synchronized Codec<DensityFunction> typed() {
        if (typed == null) {
            typed = BuiltInRegistries.DENSITY_FUNCTION_TYPE.byNameCodec()
                    .dispatch("type", fn -> fn.codec().codec(), codec -> codec);
        }
        return typed;
    }

    static {
        // Only these fourteen types are registered, unlike Minecraft, which also registers others
        // such as interpolated, flat_cache, shifted_noise and spline, so data using those types
        // fails to decode with this stub.
        register("constant", Constant.CODEC);
        register("noise", Noise.CODEC);
        for (Ap2.Type type : Ap2.Type.values()) register(type.name, type.codec);
        for (Mapped.Type type : Mapped.Type.values()) register(type.name, type.codec);
        register("clamp", Clamp.CODEC);
        register("y_clamped_gradient", YClampedGradient.CODEC);
    }

    private DensityFunctions() {}

    private static void register(String name, KeyDispatchDataCodec<? extends DensityFunction> codec) {
        Registry.register(BuiltInRegistries.DENSITY_FUNCTION_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", name), codec.codec());
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction noise(Holder<NormalNoise.NoiseParameters> noise, double xzScale, double yScale) {
        return new Noise(new DensityFunction.NoiseHolder(noise), xzScale, yScale);
    }

    public static DensityFunction noise(Holder<NormalNoise.NoiseParameters> noise) {
        return noise(noise, 1.0, 1.0);
    }

    /**
     * Add and mul always build a plain Ap2 here, unlike Minecraft, which gives a MulOrAdd when
     * either argument is a constant.
     */
    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.ADD, a, b);
    }

    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return new Ap2(Ap2.Type.MUL, a, b);
    }

    public static DensityFunction map(DensityFunction input, Mapped.Type type) {
        return new Mapped(type, input);
    }

    public static DensityFunction clamp(DensityFunction input, double min, double max) {
        return new Clamp(input, min, max);
    }

    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static DensityFunction holder(Holder<DensityFunction> function) {
        return new HolderHolder(function);
    }

    public record Constant(double value) implements DensityFunction {
        /**
         * Any double is accepted, unlike Minecraft, which limits constant values to a bounded
         * range when decoding; Clamp and YClampedGradient below likewise read their numbers
         * unchecked here.
         */
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(
                Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override
        public double compute(FunctionContext context) {
            return value;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record Noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) implements DensityFunction {
        static final KeyDispatchDataCodec<Noise> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                NOISE_ID.fieldOf("noise").forGetter(n -> n.noise().noiseData()),
                Codec.DOUBLE.fieldOf("xz_scale").forGetter(Noise::xzScale),
                Codec.DOUBLE.fieldOf("y_scale").forGetter(Noise::yScale)
        ).apply(i, (data, xz, y) -> new Noise(new DensityFunction.NoiseHolder(data), xz, y))));

        @Override
        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale, context.blockY() * yScale, context.blockZ() * xzScale);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale));
        }

        @Override
        public double minValue() {
            return -maxValue();
        }

        @Override
        public double maxValue() {
            return noise.maxValue();
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record Ap2(Type type, DensityFunction argument1, DensityFunction argument2) implements DensityFunction {
        public enum Type {
            ADD("add", Double::sum),
            MUL("mul", (a, b) -> a * b),
            MIN("min", Math::min),
            MAX("max", Math::max);

            final String name;
            final java.util.function.DoubleBinaryOperator op;
            final KeyDispatchDataCodec<Ap2> codec;

            Type(String name, java.util.function.DoubleBinaryOperator op) {
                this.name = name;
                this.op = op;
                this.codec = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                        DensityFunctions.HOLDER_HELPER_CODEC.fieldOf("argument1").forGetter(Ap2::argument1),
                        DensityFunctions.HOLDER_HELPER_CODEC.fieldOf("argument2").forGetter(Ap2::argument2)
                ).apply(i, (a, b) -> new Ap2(this, a, b))));
            }
        }

        @Override
        public double compute(FunctionContext context) {
            // Both arguments are always computed, unlike Minecraft, which skips the second for MUL
            // when the first is zero, and for MIN or MAX when the second's bounds already settle
            // the result.
            return type.op.applyAsDouble(argument1.compute(context), argument2.compute(context));
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Ap2(type, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            return switch (type) {
                case ADD -> argument1.minValue() + argument2.minValue();
                case MUL -> Math.min(Math.min(argument1.minValue() * argument2.minValue(), argument1.maxValue() * argument2.maxValue()),
                        Math.min(argument1.minValue() * argument2.maxValue(), argument1.maxValue() * argument2.minValue()));
                case MIN -> Math.min(argument1.minValue(), argument2.minValue());
                case MAX -> Math.max(argument1.minValue(), argument2.minValue());
            };
        }

        @Override
        public double maxValue() {
            return switch (type) {
                case ADD -> argument1.maxValue() + argument2.maxValue();
                case MUL -> Math.max(Math.max(argument1.minValue() * argument2.minValue(), argument1.maxValue() * argument2.maxValue()),
                        Math.max(argument1.minValue() * argument2.maxValue(), argument1.maxValue() * argument2.minValue()));
                case MIN -> Math.min(argument1.maxValue(), argument2.maxValue());
                case MAX -> Math.max(argument1.maxValue(), argument2.maxValue());
            };
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return type.codec;
        }
    }

    public record Mapped(Type type, DensityFunction input) implements DensityFunction {
        public enum Type {
            ABS(Math::abs),
            SQUARE(v -> v * v),
            CUBE(v -> v * v * v),
            HALF_NEGATIVE(v -> v > 0.0 ? v : v * 0.5),
            QUARTER_NEGATIVE(v -> v > 0.0 ? v : v * 0.25),
            SQUEEZE(v -> {
                double c = Math.max(-1.0, Math.min(1.0, v));
                return c / 2.0 - c * c * c / 24.0;
            });

            final String name = name().toLowerCase(Locale.ROOT);
            final DoubleUnaryOperator op;
            final KeyDispatchDataCodec<Mapped> codec;

            Type(DoubleUnaryOperator op) {
                this.op = op;
                this.codec = KeyDispatchDataCodec.of(DensityFunctions.HOLDER_HELPER_CODEC.fieldOf("argument")
                        .xmap(in -> new Mapped(this, in), Mapped::input));
            }
        }

        @Override
        public double compute(FunctionContext context) {
            return type.op.applyAsDouble(input.compute(context));
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Mapped(type, input.mapAll(visitor)));
        }

        @Override
        public double minValue() {
            double a = type.op.applyAsDouble(input.minValue());
            double b = type.op.applyAsDouble(input.maxValue());
            return type == Type.ABS || type == Type.SQUARE
                    ? (input.minValue() <= 0.0 && input.maxValue() >= 0.0 ? 0.0 : Math.min(a, b)) : Math.min(a, b);
        }

        @Override
        public double maxValue() {
            return Math.max(type.op.applyAsDouble(input.minValue()), type.op.applyAsDouble(input.maxValue()));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return type.codec;
        }
    }

    public record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        static final KeyDispatchDataCodec<Clamp> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                DensityFunctions.DIRECT_CODEC.fieldOf("input").forGetter(Clamp::input),
                Codec.DOUBLE.fieldOf("min").forGetter(Clamp::minValue),
                Codec.DOUBLE.fieldOf("max").forGetter(Clamp::maxValue)
        ).apply(i, Clamp::new)));

        @Override
        public double compute(FunctionContext context) {
            return Math.max(minValue, Math.min(maxValue, input.compute(context)));
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.of(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new)));

        @Override
        public double compute(FunctionContext context) {
            double t = (context.blockY() - fromY) / (double) (toY - fromY);
            t = Math.max(0.0, Math.min(1.0, t));
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double maxValue() {
            return Math.max(fromValue, toValue);
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return CODEC;
        }
    }

    /** A reference to a (usually registered) density function. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor))));
        }

        @Override
        public double minValue() {
            return function.isBound() ? function.value().minValue() : Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return function.isBound() ? function.value().maxValue() : Double.POSITIVE_INFINITY;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("Calling .codec() on HolderHolder");
        }
    }
}
