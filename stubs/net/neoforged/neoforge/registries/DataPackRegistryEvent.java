// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    // Data-pack registries a mod adds: the host reads data/<ns>/<registry path>/*.json with the codec.
    public static class NewRegistry extends DataPackRegistryEvent {
        public record DataPackRegistry<T>(ResourceKey<Registry<T>> key, Codec<T> codec) {
        }

        private final List<DataPackRegistry<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) {
            if (registries.stream().anyMatch(r -> r.key().equals(key))) {
                throw new IllegalArgumentException("Duplicate data pack registry " + key.location());
            }
            registries.add(new DataPackRegistry<>(key, codec));
        }

        public List<DataPackRegistry<?>> getRegistries() {
            return List.copyOf(registries);
        }
    }
}
