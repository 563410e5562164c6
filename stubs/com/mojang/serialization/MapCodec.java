// Stand-in for DataFixerUpper: written from PritaVan's callers, not the real class.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/** Reads and writes some of the fields of a JSON object. */
public abstract class MapCodec<A> {

    /**
     * Reads only a gson object, unlike DataFixerUpper, whose map codecs decode a MapLike and
     * encode into a RecordBuilder for any format.
     */
    public abstract DataResult<A> read(DynamicOps<?> ops, JsonObject object);

    public abstract DataResult<JsonObject> write(DynamicOps<?> ops, A value, JsonObject out);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> read(DynamicOps<?> ops, JsonObject object) {
                return self.read(ops, object).map(to);
            }

            @Override
            public DataResult<JsonObject> write(DynamicOps<?> ops, S value, JsonObject out) {
                return self.write(ops, from.apply(value), out);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.of((ops, json) -> json.isJsonObject()
                        ? self.read(ops, json.getAsJsonObject())
                        : DataResult.error(() -> "Not an object: " + json),
                (ops, value) -> self.write(ops, value, new JsonObject()).map(o -> (JsonElement) o));
    }
}
