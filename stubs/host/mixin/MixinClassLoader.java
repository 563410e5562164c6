// Stand-in for the mod loader's Mixin service: written from PritaVan's callers, not the real class.
package host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.injection.throwables.InjectionError;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the classes found in class folders (the stand-ins, the mod, the host) itself, passing their
 * bytes through Mixin's transformer; the JDK and the library jars come from the parent.
 */
final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;
    private final Map<String, ClassNode> mixins = new ConcurrentHashMap<>();

    MixinClassLoader(ClassLoader parent) {
        super("pritavan-host", parent);
    }

    void start(IMixinTransformer mixinTransformer) {
        transformer = mixinTransformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL own = ownClassFile(name);
                if (own != null) {
                    c = define(name, read(name, own));
                } else {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException missing) {
                        byte[] made = transformer().generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                        if (made == null) throw missing;
                        c = defineClass(name, made, 0, made.length);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class file if it lies in a class folder; null for the JDK, the library jars and this service. */
    private URL ownClassFile(String name) {
        if (name.startsWith("java.") || name.startsWith("host.mixin.")) return null;
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        return url != null && "file".equals(url.getProtocol()) ? url : null;
    }

    private static byte[] read(String name, URL url) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private Class<?> define(String name, byte[] original) {
        byte[] bytes = transformer().transformClassBytes(name, name, original);
        if (bytes != original) checkInjected(name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }

    private IMixinTransformer transformer() {
        IMixinTransformer t = transformer;
        if (t == null) throw new IllegalStateException("class loaded before Mixin reached its default phase");
        return t;
    }

    /**
     * Each injector handler a mixin merged into the class must be called from it: an injection point
     * that matched nothing is an error here, even where the mixin says require = 0.
     */
    private void checkInjected(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        Set<String> called = new HashSet<>();
        for (MethodNode m : node.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(node.name)) {
                    called.add(call.name + call.desc);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    for (Object arg : indy.bsmArgs) {
                        if (arg instanceof Handle h && h.getOwner().equals(node.name)) called.add(h.getName() + h.getDesc());
                    }
                }
            }
        }
        for (MethodNode m : node.methods) {
            String mixin = mergedFrom(m);
            if (mixin != null && !called.contains(m.name + m.desc) && isHandler(mixin, m.name)) {
                throw new InjectionError(mixin + ": handler " + m.name + " found no injection point in " + name);
            }
        }
    }

    /** The mixin a method was merged from, or null for the class's own methods. */
    private static String mergedFrom(MethodNode m) {
        for (AnnotationNode a : annotations(m)) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;") && a.values != null) {
                for (int i = 0; i + 1 < a.values.size(); i += 2) {
                    if ("mixin".equals(a.values.get(i))) return String.valueOf(a.values.get(i + 1));
                }
            }
        }
        return null;
    }

    /** Whether a merged method (named prefix$id$handler once merged) is an injector handler of the mixin. */
    private boolean isHandler(String mixin, String merged) {
        String[] parts = merged.split("\\$", 3);
        String handler = parts.length == 3 ? parts[2] : merged;
        for (MethodNode m : mixinClass(mixin).methods) {
            if (!m.name.equals(handler) && !m.name.equals(merged)) continue;
            for (AnnotationNode a : annotations(m)) {
                if (a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                        || a.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) return true;
            }
        }
        return false;
    }

    private ClassNode mixinClass(String mixin) {
        return mixins.computeIfAbsent(mixin, n -> {
            ClassNode node = new ClassNode();
            try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return node;
        });
    }

    private static List<AnnotationNode> annotations(MethodNode m) {
        List<AnnotationNode> all = new ArrayList<>();
        if (m.visibleAnnotations != null) all.addAll(m.visibleAnnotations);
        if (m.invisibleAnnotations != null) all.addAll(m.invisibleAnnotations);
        return all;
    }
}
