// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** The registries of a running game: the given (data-driven) ones, then the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(Registry::key);
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    interface Frozen extends RegistryAccess {
    }

    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> registry = registries.get(key);
            // Names missing from the given list fall back to the built-in registries. Minecraft's
            // ImmutableRegistryAccess looks only in its own map and gives empty for anything else.
            if (registry == null) registry = BuiltInRegistries.REGISTRY.get(key.location());
            return Optional.ofNullable((Registry<E>) registry);
        }

        @Override
        public Stream<Registry<?>> registries() {
            // Appends every built-in registry not shadowed by a given one. Minecraft's
            // ImmutableRegistryAccess streams only the registries it was built with.
            return Stream.concat(registries.values().stream(),
                    BuiltInRegistries.REGISTRY.stream().filter(r -> !registries.containsKey(r.key())));
        }
    }
}
