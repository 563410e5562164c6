// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values; setValue looks the neighbour up in the definition's table. */
public abstract class StateHolder<O, S> {
    protected final O owner;
    private final StateDefinition<O, ?> definition;
    private final int index;

    protected StateHolder(O owner, StateDefinition<O, ?> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
    }

    public Collection<Property<?>> getProperties() {
        return definition.getProperties();
    }

    public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
        return definition.slot(property) >= 0;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int slot = definition.slot(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(definition.valueAt(index, slot));
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S setValue(Property<T> property, V value) {
        int slot = definition.slot(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        int valueIndex = property.getPossibleValues().indexOf(value);
        if (valueIndex < 0) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return (S) definition.withValue(index, slot, valueIndex);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> map = new LinkedHashMap<>();
        List<Property<?>> props = List.copyOf(definition.getProperties());
        for (int i = 0; i < props.size(); i++) map.put(props.get(i), definition.valueAt(index, i));
        // A fresh mutable map each call, whereas Minecraft returns an immutable one.
        return map;
    }

    @Override
    public String toString() {
        if (getProperties().isEmpty()) return String.valueOf(owner);
        // Values print via toString, not the property's getName as in Minecraft.
        return owner + getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
