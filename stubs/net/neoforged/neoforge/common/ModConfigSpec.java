// Stand-in for NeoForge: written from PritaVan's callers, not the real class.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.neoforged.fml.config.IConfigSpec;

// A config layout: sections with comments and typed values with defaults and ranges. Loading hands it a
// night-config tree read from a TOML file; correct() rewrites that tree in the layout's order, keeping
// valid values, clamping numbers into their range and putting defaults where a value is missing or wrong.
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> v : this.values) v.spec = this;
    }

    @Override
    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        this.config = config;
    }

    @Override
    public boolean correct(CommentedConfig target) {
        String before = TomlFormat.instance().createWriter().writeToString(target);
        Map<List<String>, Object> kept = new LinkedHashMap<>();
        for (ConfigValue<?> v : values) {
            Object loaded;
            try {
                loaded = target.get(v.path);
            } catch (RuntimeException e) {
                loaded = null; // a section where a value should be, or the other way round
            }
            kept.put(v.path, v.correct(loaded));
        }
        target.clear();
        target.clearComments();
        for (ConfigValue<?> v : values) {
            // A section gets its comment the first time one of its values is written.
            for (int i = 1; i < v.path.size(); i++) {
                List<String> section = v.path.subList(0, i);
                if (!target.contains(section)) {
                    target.set(section, target.createSubConfig());
                    String c = sectionComments.get(section);
                    if (c != null) target.setComment(section, c);
                }
            }
            target.set(v.path, kept.get(v.path));
            if (v.comment != null) target.setComment(v.path, v.comment);
        }
        return !before.equals(TomlFormat.instance().createWriter().writeToString(target));
    }

    Object raw(List<String> path) {
        CommentedConfig c = config;
        if (c == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
        }
        return c.get(path);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            current.addAll(Arrays.asList(section.split("\\.")));
            if (pendingComment != null) sectionComments.put(List.copyOf(current), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            current.remove(current.size() - 1);
            return this;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            pendingComment = null;
            return v;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), pendingComment, defaultValue));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(path(name), pendingComment, defaultValue,
                    o -> type.isInstance(o) ? o : null, o -> (T) o));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), rangeComment(pendingComment, min, max), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), rangeComment(pendingComment, min, max), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            StringBuilder allowed = new StringBuilder("Allowed Values: ");
            V[] all = type.getEnumConstants();
            for (int i = 0; i < all.length; i++) allowed.append(i > 0 ? ", " : "").append(all[i].name());
            String c = pendingComment == null ? allowed.toString() : pendingComment + "\n" + allowed;
            return add(new EnumValue<>(path(name), c, defaultValue, type));
        }

        private static String rangeComment(String comment, Object min, Object max) {
            String range = "Range: " + min + " ~ " + max;
            return comment == null ? range : comment + "\n" + range;
        }

        public ModConfigSpec build() {
            if (!current.isEmpty()) throw new IllegalStateException("Unclosed section " + current);
            return new ModConfigSpec(values, sectionComments);
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        private final Function<Object, Object> validate;
        private final Function<Object, T> read;
        ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, T defaultValue,
                    Function<Object, Object> validate, Function<Object, T> read) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validate = validate;
            this.read = read;
        }

        // The stored form of a loaded value: itself when valid, brought into range, or the default.
        Object correct(Object loaded) {
            Object ok = loaded == null ? null : validate.apply(loaded);
            return ok != null ? ok : validate.apply(defaultValue);
        }

        /**
         * Reads the loaded tree on every call, while NeoForge caches the value until the config is
         * reloaded.
         */
        public T get() {
            Object v = spec.raw(path);
            return v == null ? defaultValue : read.apply(v);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, o -> o instanceof Boolean ? o : null, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue,
                    o -> o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
                            ? (Object) (int) Math.max(min, Math.min(max, ((Number) o).longValue())) : null,
                    o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue,
                    o -> o instanceof Number n && !Double.isNaN(n.doubleValue())
                            ? (Object) Math.max(min, Math.min(max, n.doubleValue())) : null,
                    o -> ((Number) o).doubleValue());
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T defaultValue, Class<T> type) {
            super(path, comment, defaultValue, o -> parse(type, o) == null ? null : parse(type, o).name(),
                    o -> parse(type, o));
        }

        private static <T extends Enum<T>> T parse(Class<T> type, Object o) {
            if (type.isInstance(o)) return type.cast(o);
            if (!(o instanceof String s)) return null;
            for (T t : type.getEnumConstants()) {
                if (t.name().equalsIgnoreCase(s.trim())) return t;
            }
            return null;
        }
    }
}
