// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import java.util.Optional;

/** Ops that also know the registries, so codecs can turn ids into holders. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>lookup(registryKey).map(l -> (HolderGetter<E>) l);
    }

    /** The registry lookup the ops carry, else the built-in registry of that key (for plain ops). */
    @SuppressWarnings("unchecked")
    public static <E> Optional<HolderGetter<E>> getterFor(DynamicOps<?> ops, ResourceKey<? extends Registry<? extends E>> registryKey) {
        if (ops instanceof RegistryOps<?> registryOps) {
            Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
            if (getter.isPresent()) return getter;
        }
        Registry<E> builtIn = (Registry<E>) BuiltInRegistries.REGISTRY.get(registryKey.location());
        return Optional.ofNullable(builtIn).map(r -> (HolderGetter<E>) r.asLookup());
    }

    @Override
    public JsonElement toJson(T value) {
        return delegate.toJson(value);
    }

    @Override
    public T fromJson(JsonElement json) {
        return delegate.fromJson(json);
    }
}
