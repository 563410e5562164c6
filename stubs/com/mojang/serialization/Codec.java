// Stand-in for DataFixerUpper: written from PritaVan's callers, not the real class.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * A codec reads and writes gson trees. The ops passed in carry context (e.g. RegistryOps with
 * its registries); formats other than JSON are converted through DynamicOps.toJson/fromJson.
 */
public interface Codec<A> {

    DataResult<A> read(DynamicOps<?> ops, JsonElement json);

    DataResult<JsonElement> write(DynamicOps<?> ops, A value);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return read(ops, ops.toJson(input));
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return write(ops, value).map(ops::fromJson);
    }

    static <A> Codec<A> of(Reader<A> reader, Writer<A> writer) {
        return new Codec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonElement json) {
                if (json == null) return DataResult.error(() -> "No value");
                return reader.read(ops, json);
            }

            @Override
            public DataResult<JsonElement> write(DynamicOps<?> ops, A value) {
                return writer.write(ops, value);
            }
        };
    }

    interface Reader<A> {
        DataResult<A> read(DynamicOps<?> ops, JsonElement json);
    }

    interface Writer<A> {
        DataResult<JsonElement> write(DynamicOps<?> ops, A value);
    }

    private static DataResult<Number> number(JsonElement json) {
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + json);
    }

    Codec<Integer> INT = of((ops, json) -> number(json).map(Number::intValue), (ops, v) -> DataResult.success(new JsonPrimitive(v)));
    Codec<Float> FLOAT = of((ops, json) -> number(json).map(Number::floatValue), (ops, v) -> DataResult.success(new JsonPrimitive(v)));
    Codec<Double> DOUBLE = of((ops, json) -> number(json).map(Number::doubleValue), (ops, v) -> DataResult.success(new JsonPrimitive(v)));
    Codec<Boolean> BOOL = of((ops, json) -> {
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + json);
    }, (ops, v) -> DataResult.success(new JsonPrimitive(v)));
    Codec<String> STRING = of((ops, json) -> {
        if (json.isJsonPrimitive() && (json.getAsJsonPrimitive().isString() || json.getAsJsonPrimitive().isNumber())) {
            return DataResult.success(json.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + json);
    }, (ops, v) -> DataResult.success(new JsonPrimitive(v)));

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return v -> v.compareTo(min) >= 0 && v.compareTo(max) <= 0
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = checkRange(min, max);
        return INT.flatXmap(check, check);
    }

    static Codec<Float> floatRange(float min, float max) {
        Function<Float, DataResult<Float>> check = checkRange(min, max);
        return FLOAT.flatXmap(check, check);
    }

    static Codec<Double> doubleRange(double min, double max) {
        Function<Double, DataResult<Double>> check = checkRange(min, max);
        return DOUBLE.flatXmap(check, check);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return of((ops, json) -> {
            if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
            List<E> out = new ArrayList<>();
            int i = 0;
            for (JsonElement e : json.getAsJsonArray()) {
                DataResult<E> r = element.read(ops, e);
                // The first element that fails to read fails the whole list here, with no partial
                // result. The DataFixerUpper list codec keeps reading the remaining elements and
                // returns an error that carries the partial list of those that succeeded.
                if (r instanceof DataResult.Error<E> err) {
                    int index = i;
                    return DataResult.error(() -> "List element " + index + ": " + err.message());
                }
                out.add(r.getOrThrow());
                i++;
            }
            return DataResult.success(List.copyOf(out));
        }, (ops, list) -> {
            JsonArray array = new JsonArray();
            for (E e : list) {
                DataResult<JsonElement> r = element.write(ops, e);
                if (r instanceof DataResult.Error<JsonElement> err) return DataResult.error(err.messageSupplier());
                array.add(r.getOrThrow());
            }
            return DataResult.success(array);
        });
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return of((ops, json) -> {
            DataResult<F> a = first.read(ops, json);
            if (a.isSuccess()) return a.map(Either::left);
            DataResult<S> b = second.read(ops, json);
            if (b.isSuccess()) return b.map(Either::right);
            return DataResult.error(() -> "Failed to parse either. First: " + a.error().get().message()
                    + "; Second: " + b.error().get().message());
        }, (ops, either) -> either.map(l -> first.write(ops, l), r -> second.write(ops, r)));
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return of((ops, json) -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a map: " + json);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                DataResult<K> k = keyCodec.read(ops, new JsonPrimitive(entry.getKey()));
                if (k instanceof DataResult.Error<K> err) return DataResult.error(err.messageSupplier());
                DataResult<V> v = elementCodec.read(ops, entry.getValue());
                // A key or value that fails to read fails the whole map at once, with no partial
                // result. The DataFixerUpper map codec keeps reading the other entries and returns
                // an error carrying the partial map of the entries that succeeded.
                if (v instanceof DataResult.Error<V> err) {
                    return DataResult.error(() -> "Map entry '" + entry.getKey() + "': " + err.message());
                }
                out.put(k.getOrThrow(), v.getOrThrow());
            }
            return DataResult.success(Collections.unmodifiableMap(out));
        }, (ops, map) -> {
            JsonObject object = new JsonObject();
            for (Map.Entry<K, V> entry : map.entrySet()) {
                DataResult<JsonElement> k = keyCodec.write(ops, entry.getKey());
                if (k instanceof DataResult.Error<JsonElement> err) return DataResult.error(err.messageSupplier());
                JsonElement key = k.getOrThrow();
                if (!key.isJsonPrimitive()) return DataResult.error(() -> "Map key is not a string: " + key);
                DataResult<JsonElement> v = elementCodec.write(ops, entry.getValue());
                if (v instanceof DataResult.Error<JsonElement> err) return DataResult.error(err.messageSupplier());
                object.add(key.getAsString(), v.getOrThrow());
            }
            return DataResult.success(object);
        });
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return of((ops, json) -> self.read(ops, json).flatMap(a -> to.apply(a).map(s -> (S) s)),
                (ops, s) -> from.apply(s).map(a -> (A) a).flatMap(a -> self.write(ops, a)));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of((ops, json) -> self.read(ops, json).map(to), (ops, s) -> self.write(ops, from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of((ops, json) -> self.read(ops, json).flatMap(a -> to.apply(a).map(s -> (S) s)),
                (ops, s) -> self.write(ops, from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> read(DynamicOps<?> ops, JsonObject object) {
                JsonElement value = object.get(name);
                if (value == null || value.isJsonNull()) return DataResult.error(() -> "No key " + name + " in " + object);
                return self.read(ops, value).mapError(e -> name + ": " + e);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, A value, JsonObject out) {
                return self.write(ops, value).map(json -> {
                    out.add(name, json);
                    return out;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> read(DynamicOps<?> ops, JsonObject object) {
                JsonElement value = object.get(name);
                if (value == null || value.isJsonNull()) return DataResult.success(Optional.empty());
                return self.read(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, Optional<A> value, JsonObject out) {
                if (value.isEmpty()) return DataResult.success(out);
                return self.write(ops, value.get()).map(json -> {
                    out.add(name, json);
                    return out;
                });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** Reads an object whose typeKey field picks the codec that reads the rest of the object. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return of((ops, json) -> {
            if (!json.isJsonObject()) return DataResult.error(() -> "Not an object: " + json);
            JsonObject object = json.getAsJsonObject();
            JsonElement typeJson = object.get(typeKey);
            if (typeJson == null) return DataResult.error(() -> "No key " + typeKey + " in " + object);
            return self.read(ops, typeJson).flatMap(t -> {
                MapCodec<? extends E> c = codec.apply(t);
                if (c == null) return DataResult.error(() -> "No codec for type " + t);
                return c.read(ops, object).map(e -> (E) e);
            });
        }, (ops, value) -> {
            A t = type.apply(value);
            @SuppressWarnings("unchecked")
            MapCodec<E> c = (MapCodec<E>) codec.apply(t);
            return self.write(ops, t).flatMap(typeJson -> {
                JsonObject out = new JsonObject();
                out.add(typeKey, typeJson);
                return c.write(ops, value, out).map(o -> (JsonElement) o);
            });
        });
    }
}
