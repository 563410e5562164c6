// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

/** Every combination of an owner's property values, indexed mixed-radix so setValue is arithmetic. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, ?> definition, int index);
    }

    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName;
    private final int[] strides;
    private final ImmutableList<S> states;

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added; Minecraft sorts them by name.
        this.properties = List.copyOf(properties);
        this.byName = new LinkedHashMap<>();
        for (Property<?> p : properties) byName.put(p.getName(), p);
        this.strides = new int[properties.size()];
        int count = 1;
        for (int i = properties.size() - 1; i >= 0; i--) {
            strides[i] = count;
            count *= properties.get(i).getPossibleValues().size();
        }
        List<S> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(factory.create(owner, this, i));
        this.states = ImmutableList.copyOf(list);
    }

    public O getOwner() {
        return owner;
    }

    public S any() {
        return states.get(0);
    }

    public ImmutableList<S> getPossibleStates() {
        return states;
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    int slot(Property<?> property) {
        return properties.indexOf(property);
    }

    Comparable<?> valueAt(int index, int slot) {
        int n = properties.get(slot).getPossibleValues().size();
        return properties.get(slot).getPossibleValues().get((index / strides[slot]) % n);
    }

    S withValue(int index, int slot, int valueIndex) {
        int n = properties.get(slot).getPossibleValues().size();
        int current = (index / strides[slot]) % n;
        return states.get(index + (valueIndex - current) * strides[slot]);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicates are checked; Minecraft also rejects bad property names and
                // properties with fewer than two values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            // defaultState is ignored; Minecraft uses it to build the state codec.
            return new StateDefinition<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
