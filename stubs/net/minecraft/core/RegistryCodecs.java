// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    /** "#ns:tag", "ns:id" or a list of ids, resolved through the ops' registries. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return homogeneousList(registryKey, null);
    }

    /** As above; list entries may also be inline objects read by elementCodec (direct holders). */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        // Reads and writes Gson JsonElement values only, so the ops must work on JsonElement.
        // Minecraft's holder-set codec works with any DynamicOps.
        return Codec.of((ops, json) -> {
            Optional<HolderGetter<E>> getter = RegistryOps.getterFor(ops, registryKey);
            if (getter.isEmpty()) return DataResult.error(() -> "Registry not found: " + registryKey.location());
            if (json.isJsonPrimitive() && json.getAsString().startsWith("#")) {
                ResourceLocation id = ResourceLocation.tryParse(json.getAsString().substring(1));
                if (id == null) return DataResult.error(() -> "Not a tag id: " + json);
                TagKey<E> tag = TagKey.create(registryKey, id);
                return getter.get().get(tag).<DataResult<HolderSet<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing tag: '" + id + "' in '" + registryKey.location() + "'"));
            }
            List<JsonElement> entries = new ArrayList<>();
            if (json.isJsonArray()) json.getAsJsonArray().forEach(entries::add);
            else entries.add(json);
            List<Holder<E>> holders = new ArrayList<>();
            for (JsonElement entry : entries) {
                DataResult<Holder<E>> holder = holder(ops, getter.get(), registryKey, elementCodec, entry);
                if (holder instanceof DataResult.Error<Holder<E>> err) return DataResult.error(err.messageSupplier());
                holders.add(holder.getOrThrow());
            }
            return DataResult.success(HolderSet.direct(holders));
        }, (ops, set) -> {
            Optional<TagKey<E>> tag = set.unwrapKey();
            if (tag.isPresent()) return DataResult.success(new JsonPrimitive("#" + tag.get().location()));
            JsonArray array = new JsonArray();
            for (Holder<E> holder : set) {
                Optional<ResourceKey<E>> key = holder.unwrapKey();
                if (key.isPresent()) {
                    array.add(key.get().location().toString());
                } else if (elementCodec != null) {
                    DataResult<JsonElement> inline = elementCodec.write(ops, holder.value());
                    if (inline instanceof DataResult.Error<JsonElement> err) return DataResult.error(err.messageSupplier());
                    array.add(inline.getOrThrow());
                } else {
                    return DataResult.error(() -> "Unregistered element in " + registryKey.location());
                }
            }
            return DataResult.success(array);
        });
    }

    private static <E> DataResult<Holder<E>> holder(DynamicOps<?> ops, HolderGetter<E> getter, ResourceKey<? extends Registry<E>> registryKey,
                                                    Codec<E> elementCodec, JsonElement entry) {
        if (entry.isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getAsString());
            if (id == null) return DataResult.error(() -> "Not a valid resource location: " + entry);
            return getter.get(ResourceKey.create(registryKey, id)).<DataResult<Holder<E>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Missing element: '" + id + "' in '" + registryKey.location() + "'"));
        }
        if (elementCodec == null) return DataResult.error(() -> "Not an id: " + entry);
        return elementCodec.read(ops, entry).map(Holder::direct);
    }
}
