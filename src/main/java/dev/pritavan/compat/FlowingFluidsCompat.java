package dev.pritavan.compat;

import dev.pritavan.Constants;

import java.lang.reflect.Method;

/**
 * Optional Flowing Fluids compatibility: when that mod is present, exempt this mod's fluids
 * from Flowing Fluids' handling so stream water is not drained.
 *
 * <p>Fully reflective — no compile-time dependency on Flowing Fluids. When it's absent we
 * do nothing.
 */
public final class FlowingFluidsCompat {
    /**
     * Only non-quiet calls set this, so a quiet early failure does not use up the single warning.
     */
    private static boolean warned = false;

    private FlowingFluidsCompat() {}

    /** Same as {@link #exemptFluids(Object, Object...)}, but logs nothing. */
    public static void exemptFluidsEarly(Object server, Object... fluids) {
        exempt(true, server, fluids);
    }

    /**
     * Exempt {@code fluids} from Flowing Fluids for {@code server}.
     * @return true if the exemption was applied to every fluid, or Flowing Fluids is absent so
     *         there's nothing to do; false if the call failed (API mismatch).
     */
    public static boolean exemptFluids(Object server, Object... fluids) {
        return exempt(false, server, fluids);
    }

    private static boolean exempt(boolean quiet, Object server, Object... fluids) {
        Class<?> apiCls;
        try {
            apiCls = Class.forName("traben.flowing_fluids.api.FlowingFluidsAPI");
        } catch (ClassNotFoundException absent) {
            // Absence is reported as success, so callers cannot tell "absent" from "applied".
            return true; // mod absent → nothing to do
        }
        try {
            Object api = apiCls.getMethod("getInstance", String.class).invoke(null, "pritavan");
            boolean allOk = true;
            for (Object fluid : fluids) {
                // Resolve disableThisFluid defensively by shape: (fluid, server) with matching parameter types.
                Method disable = null;
                // The search runs per fluid because the first parameter must accept that fluid's
                // runtime type. The first matching overload wins.
                for (Method m : apiCls.getMethods()) {
                    if (m.getName().equals("disableThisFluid") && m.getParameterCount() == 2
                            && m.getParameterTypes()[0].isInstance(fluid)
                            && (server == null || m.getParameterTypes()[1].isInstance(server))) {
                        disable = m;
                        break;
                    }
                }
                if (disable == null) {
                    // A fluid with no matching overload is skipped; the remaining fluids are still
                    // exempted and the result becomes false.
                    allOk = false;
                } else {
                    disable.invoke(api, fluid, server);
                }
            }
            // Quiet calls log nothing; a failure is warned about only once.
            if (!quiet) {
                if (allOk) {
                    // Unlike the warning, this is logged on every successful non-quiet call.
                    Constants.LOG.info("Streams Reflowing: stream water protected from Flowing Fluids draining.");
                } else if (!warned) {
                    warned = true;
                    Constants.LOG.warn("Streams Reflowing: could not fully protect stream water from Flowing Fluids (API mismatch) -- streams may drain. Consider updating Flowing Fluids.");
                }
            }
            return allOk;
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!quiet && !warned) {
                warned = true;
                Constants.LOG.warn("Streams Reflowing: could not protect stream water from Flowing Fluids -- streams may drain. ({})", e.toString());
            }
            return false;
        }
    }
}
