package dev.pritavan.flow;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Optional override lists of entity type IDs: entities either always held
 * against the flow or always swept by it.
 *
 * <p>The sweep list wins over the hold list. {@link #verdict} is tri-state:
 * {@code TRUE} hold, {@code FALSE} sweep, {@code null} no override.</p>
 */
public final class MobFlowOverrides {
    private MobFlowOverrides() {}

    private static volatile Set<String> held = Collections.emptySet();
    private static volatile Set<String> swept = Collections.emptySet();
    private static volatile boolean any;

    /** Parses both comma-separated lists and publishes them as unmodifiable sets. */
    public static void set(String holdList, String sweepList) {
        Set<String> h = parse(holdList);
        Set<String> s = parse(sweepList);
        held = h;
        swept = s;
        // any lets verdict return at once, without set lookups, when both lists are empty.
        any = !h.isEmpty() || !s.isEmpty();
    }

    /** Trims and lowercases each entry, skips empty ones and gives IDs without
     *  a namespace the {@code minecraft:} namespace. */
    private static Set<String> parse(String list) {
        if (list == null || list.isBlank()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>();
        for (String raw : list.split(",")) {
            String id = raw.trim().toLowerCase(java.util.Locale.ROOT);
            // e.g. " Cod " becomes "minecraft:cod"; "mymod:eel" keeps its namespace. Duplicates
            // collapse in the set.
            if (!id.isEmpty()) out.add(id.indexOf(':') < 0 ? "minecraft:" + id : id);
        }
        // A list of only separators and blanks, such as ",, ,", yields the shared empty set.
        return out.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(out);
    }

    /** Whether any override is configured. */
    public static boolean any() {
        return any;
    }

    /** {@code null} when no override applies to the given entity type ID. */
    public static Boolean verdict(String entityId) {
        // Returns a boxed Boolean; callers unboxing it directly fail on the null case.
        if (!any || entityId == null) return null;
        if (swept.contains(entityId)) return Boolean.FALSE; // sweep beats hold
        return held.contains(entityId) ? Boolean.TRUE : null;
    }
}
