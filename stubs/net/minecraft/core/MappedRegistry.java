// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The registry: id -> reference holder (in registration order), value -> id, and per tag the
 * entries from its tag file. Reference holders are created on first request and bound on register,
 * so a holder can be handed out before its value exists (as data-driven ids are).
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // Copied on write: entries are registered rarely and read from many threads.
    private volatile Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private volatile Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<String>> tagEntries = new LinkedHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tagSets = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> resolvedTags = new ConcurrentHashMap<>();
    private final Lookup lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No frozen state here, so registering works at any time; Minecraft's MappedRegistry
        // throws once it is frozen, and it also gives each entry an integer id, which this stub
        // does not.
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        Holder.Reference<T> holder = byId.get(entryKey.location());
        if (holder != null && holder.isBound()) throw new IllegalStateException("Duplicate key in " + key + ": " + entryKey.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key + ": " + value);
        if (holder == null) {
            holder = new Holder.Reference<>(this, entryKey);
            Map<ResourceLocation, Holder.Reference<T>> ids = new LinkedHashMap<>(byId);
            ids.put(entryKey.location(), holder);
            byId = ids;
        }
        holder.bindValue(value);
        Map<T, Holder.Reference<T>> values = new IdentityHashMap<>(byValue);
        values.put(value, holder);
        byValue = values;
        return holder;
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public T get(ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound() ? holder.value() : null;
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? null : get(entryKey.location());
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder != null && holder.isBound();
    }

    private List<Holder.Reference<T>> bound() {
        List<Holder.Reference<T>> out = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) if (holder.isBound()) out.add(holder);
        return out;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return bound().stream().map(h -> h.key().location()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : bound()) out.add(new AbstractMap.SimpleImmutableEntry<>(holder.key(), holder.value()));
        return out;
    }

    @Override
    public int size() {
        return bound().size();
    }

    @Override
    public Stream<T> stream() {
        return bound().stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = byId.get(entryKey.location());
        return holder != null && holder.isBound() ? Optional.of(holder) : Optional.empty();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return bound().stream();
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, Collection<String> entries) {
        tagEntries.put(tag, List.copyOf(entries));
        resolvedTags.clear();
    }

    /** The entries bound to a tag, as written (none when it is not bound). */
    public synchronized List<String> boundEntries(TagKey<T> tag) {
        return tagEntries.getOrDefault(tag, List.of());
    }

    /** True when id is listed in the tag, directly or through a tag it includes. */
    boolean tagContains(TagKey<T> tag, ResourceLocation id) {
        Set<ResourceLocation> members = resolvedTags.get(tag);
        if (members == null) members = resolve(tag);
        return members.contains(id);
    }

    private synchronized Set<ResourceLocation> resolve(TagKey<T> tag) {
        Set<ResourceLocation> out = new HashSet<>();
        collect(tag, out, new HashSet<>());
        Set<ResourceLocation> members = Set.copyOf(out);
        resolvedTags.put(tag, members);
        return members;
    }

    private void collect(TagKey<T> tag, Set<ResourceLocation> out, Set<TagKey<T>> seen) {
        if (!seen.add(tag)) return;
        List<String> entries = tagEntries.get(tag);
        if (entries == null) return;
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                // An entry that does not parse, or an included tag with no entries, is skipped
                // silently here; Minecraft's tag loader reports missing required references as an
                // error and drops the tag.
                ResourceLocation inner = ResourceLocation.tryParse(entry.substring(1));
                if (inner != null) collect(TagKey.create(key, inner), out, seen);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                if (id != null) out.add(id);
            }
        }
    }

    Stream<TagKey<T>> tagsOf(ResourceLocation id) {
        List<TagKey<T>> out = new ArrayList<>();
        for (TagKey<T> tag : getTagNames().toList()) if (tagContains(tag, id)) out.add(tag);
        return out.stream();
    }

    /** The bound members of a tag, in registration order. */
    List<Holder<T>> tagMembers(TagKey<T> tag) {
        // Minecraft orders a tag's members as its tag file lists them, not by registration.
        List<Holder<T>> out = new ArrayList<>();
        for (Holder.Reference<T> holder : byId.values()) {
            if (holder.isBound() && tagContains(tag, holder.key().location())) out.add(holder);
        }
        return out;
    }

    @Override
    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return tagEntries.containsKey(tag) ? Optional.of(getOrCreateTag(tag)) : Optional.empty();
    }

    @Override
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tagSets.computeIfAbsent(tag, t -> new HolderSet.Named<>(this, t));
    }

    @Override
    public synchronized Stream<TagKey<T>> getTagNames() {
        return List.copyOf(tagEntries.keySet()).stream();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
            return getHolder(entryKey);
        }

        @Override
        public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return getTag(tag);
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return holders();
        }

        @Override
        public Stream<HolderSet.Named<T>> listTags() {
            return getTagNames().map(MappedRegistry.this::getOrCreateTag);
        }
    }
}
