// Stand-in for the mod loader's Mixin service: written from PritaVan's callers, not the real class.
package host.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin's log, written through slf4j like the mod's own. */
final class Slf4jMixinLogger extends LoggerAdapterAbstract {
    private final Logger log;

    Slf4jMixinLogger(String name) {
        super(name);
        log = LoggerFactory.getLogger(name);
    }

    private static org.slf4j.event.Level of(Level level) {
        return switch (level) {
            // slf4j has no fatal level, so Mixin's FATAL messages are logged as ERROR.
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            case INFO -> org.slf4j.event.Level.INFO;
            case DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }

    @Override public String getType() { return "slf4j"; }

    @Override
    public void catching(Level level, Throwable t) {
        log.atLevel(of(level)).setCause(t).log("Catching {}", t.toString());
    }

    @Override
    public void log(Level level, String message, Object... params) {
        log.atLevel(of(level)).log(message, params);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        log.atLevel(of(level)).setCause(t).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log.atLevel(org.slf4j.event.Level.WARN).setCause(t).log("Throwing {}", t.toString());
        return t;
    }
}
