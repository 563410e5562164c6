// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.util.RandomSource;

/**
 * An int drawn per use. JSON: a bare int (constant), {"type": "minecraft:constant", "value": n} or
 * {"type": "minecraft:uniform", "min_inclusive": a, "max_inclusive": b}.
 */
public abstract class IntProvider {
    /**
     * Reads and writes Gson JsonElements only and ignores the ops argument, unlike the game's
     * codec, which works with any DynamicOps.
     */
    public static final Codec<IntProvider> CODEC = Codec.of((ops, json) -> read(json), (ops, provider) -> DataResult.success(provider.write()));

    public abstract int sample(RandomSource random);

    public abstract int getMinValue();

    public abstract int getMaxValue();

    protected abstract JsonElement write();

    public static Codec<IntProvider> codec(int min, int max) {
        return CODEC.validate(p -> p.getMinValue() < min
                ? DataResult.error(() -> "Value provider too low: " + min + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : p.getMaxValue() > max
                ? DataResult.error(() -> "Value provider too high: " + max + " [" + p.getMinValue() + "-" + p.getMaxValue() + "]")
                : DataResult.success(p));
    }

    private static DataResult<IntProvider> read(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) return DataResult.success(ConstantInt.of(json.getAsInt()));
        if (!json.isJsonObject()) return DataResult.error(() -> "Not an int provider: " + json);
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        switch (type) {
            case "constant", "minecraft:constant" -> {
                return Codec.INT.fieldOf("value").read(null, object).map(v -> (IntProvider) ConstantInt.of(v));
            }
            case "uniform", "minecraft:uniform" -> {
                DataResult<Integer> min = Codec.INT.fieldOf("min_inclusive").read(null, object);
                DataResult<Integer> max = Codec.INT.fieldOf("max_inclusive").read(null, object);
                return min.flatMap(a -> max.flatMap(b -> a <= b
                        ? DataResult.success((IntProvider) UniformInt.of(a, b))
                        : DataResult.error(() -> "Max must be at least min, min_inclusive: " + a + ", max_inclusive: " + b)));
            }
            // Only constant and uniform are read; the game's codec also reads its other provider
            // types, such as clamped or weighted_list, which this stub rejects as unknown.
            default -> {
                return DataResult.error(() -> "Unknown int provider type: " + type);
            }
        }
    }

    static JsonObject typed(String type) {
        JsonObject object = new JsonObject();
        object.add("type", new JsonPrimitive(type));
        return object;
    }
}
