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

import net.neoforged.fml.loading.LoadingModList;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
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

    private static final List<String> SHARED = List.of("java.", "host.mixin.", "net.neoforged.fml.loading.",
            "net.neoforged.neoforgespi.", "net.neoforged.api.distmarker.");

    /** Other mods' stand-in packages: as with a mod jar, their classes exist only while the mod is in the mod list. */
    private static final Map<String, String> MOD_PACKAGES = Map.ofEntries(
            Map.entry("traben.flowing_fluids.", "flowing_fluids"), Map.entry("net.diebuddies.", "physicsmod"),
            Map.entry("com.leclowndu93150.particular.", "particular"), Map.entry("org.ladysnake.effective.", "effective"),
            Map.entry("com.dtteam.dynamictrees.", "dynamictrees"), Map.entry("com.ferreusveritas.dynamictrees.", "dynamictrees"),
            Map.entry("dev.ryanhcode.sable.", "sable"), Map.entry("com.seibel.distanthorizons.", "distanthorizons"),
            Map.entry("com.simibubi.create.", "create"), Map.entry("net.irisshaders.", "iris"),
            Map.entry("raccoonman.reterraforged.", "reterraforged"));

    private volatile IMixinTransformer transformer;
    private final Map<String, ClassNode> mixins = new ConcurrentHashMap<>();

    MixinClassLoader(ClassLoader parent) {
        super("pritavan-host", parent);
    }

    void start(IMixinTransformer mixinTransformer) {
        transformer = mixinTransformer;
    }

    void selectConfigs() {
        transformer().couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinHost.class.getName());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && ofAbsentMod(name)) throw new ClassNotFoundException(name);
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

    @Override
    public URL getResource(String name) {
        return name.endsWith(".class") && ofAbsentMod(name.replace('/', '.')) ? null : super.getResource(name);
    }

    private static boolean ofAbsentMod(String name) {
        for (Map.Entry<String, String> e : MOD_PACKAGES.entrySet()) {
            if (name.startsWith(e.getKey())) return LoadingModList.get().getModFileById(e.getValue()) == null;
        }
        return false;
    }

    /**
     * The class file if it lies in a class folder; null for the JDK, the library jars, this service and
     * the loader's own layer (mod list, paths, dist), which the host fills before Mixin boots, as FML's
     * lies below the game layer in NeoForge.
     */
    private URL ownClassFile(String name) {
        for (String shared : SHARED) {
            if (name.startsWith(shared)) return null;
        }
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
     * that matched nothing in a method a target declares is an error here, even where the mixin says
     * require = 0.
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
            if (mixin == null || called.contains(m.name + m.desc)) continue;
            AnnotationNode injector = injectorOf(mixin, m.name);
            if (injector == null) continue;
            // A mixin with several targets may name methods that only another of its targets has.
            List<Object> methods = values(injector, "method");
            boolean declared = declaresAny(node, methods);
            if (!declared && anotherTargetDeclares(mixin, name, methods)) continue;
            // Methods no target declares are added by another mod's own mixins; a handler that says
            // require = 0 may then find nothing, as Mixin allows.
            if (!declared && values(injector, "require").equals(List.of(0))) continue;
            throw new InjectionError(mixin + ": handler " + m.name + (declared ? " found no injection point in " + name
                    : " names no method that " + name + " or another target declares: " + methods));
        }
    }

    /** The mixin a method was merged from, or null for the class's own methods. */
    private static String mergedFrom(MethodNode m) {
        for (AnnotationNode a : annotations(m)) {
            if (a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) {
                List<Object> mixin = values(a, "mixin");
                if (!mixin.isEmpty()) return String.valueOf(mixin.get(0));
            }
        }
        return null;
    }

    /** The injector annotation of a merged method (named prefix$id$handler once merged), or null if it is none. */
    private AnnotationNode injectorOf(String mixin, String merged) {
        String[] parts = merged.split("\\$", 3);
        String handler = parts.length == 3 ? parts[2] : merged;
        for (MethodNode m : mixinClass(mixin).methods) {
            if (!m.name.equals(handler) && !m.name.equals(merged)) continue;
            for (AnnotationNode a : annotations(m)) {
                if (a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/")
                        || a.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")) return a;
            }
        }
        return null;
    }

    private boolean anotherTargetDeclares(String mixin, String name, List<Object> methods) {
        List<AnnotationNode> annotations = mixinClass(mixin).invisibleAnnotations;
        List<String> targets = new ArrayList<>();
        for (AnnotationNode a : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            for (Object type : values(a, "value")) targets.add(((Type) type).getClassName());
            for (Object target : values(a, "targets")) targets.add(target.toString().replace('/', '.'));
        }
        for (String target : targets) {
            if (!target.equals(name) && declaresAny(classFile(target), methods)) return true;
        }
        return false;
    }

    /** Whether the class declares a method of one of the selectors' names (name, name(desc) or Lowner;name(desc)). */
    private static boolean declaresAny(ClassNode node, List<Object> selectors) {
        for (Object selector : selectors) {
            String s = selector.toString();
            if (s.indexOf('(') >= 0) s = s.substring(0, s.indexOf('('));
            s = s.substring(s.lastIndexOf(';') + 1);
            for (MethodNode m : node.methods) {
                if (m.name.equals(s)) return true;
            }
        }
        return false;
    }

    private static List<Object> values(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i + 1 < a.values.size(); i += 2) {
            if (key.equals(a.values.get(i))) {
                Object v = a.values.get(i + 1);
                return v instanceof List<?> list ? new ArrayList<>(list) : List.of(v);
            }
        }
        return List.of();
    }

    private ClassNode mixinClass(String mixin) {
        return mixins.computeIfAbsent(mixin, this::classFile);
    }

    /** The class as found on the class path, without code; an empty node if it is absent. */
    private ClassNode classFile(String name) {
        ClassNode node = new ClassNode();
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in != null) new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return node;
    }

    private static List<AnnotationNode> annotations(MethodNode m) {
        List<AnnotationNode> all = new ArrayList<>();
        if (m.visibleAnnotations != null) all.addAll(m.visibleAnnotations);
        if (m.invisibleAnnotations != null) all.addAll(m.invisibleAnnotations);
        return all;
    }
}
