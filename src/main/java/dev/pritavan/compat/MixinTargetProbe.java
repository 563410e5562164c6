package dev.pritavan.compat;

import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Class-presence and method-signature probes for mixin targets.
 *
 * <p>Everything here reads classfiles as data (via {@code getResourceAsStream} and
 * {@link ClassReader}) rather than loading classes.
 */
public final class MixinTargetProbe {
    private MixinTargetProbe() {}

    /** {@code true} if {@code name} (dotted FQCN) lies in a package of the game, Mojang's
     *  libraries or a mod loader. */
    public static boolean isGameOrLoaderClass(String name) {
        // Each prefix includes its trailing dot, so a package that merely starts with the same
        // letters does not match.
        return name.startsWith("net.minecraft.")
            || name.startsWith("com.mojang.")
            || name.startsWith("net.neoforged.")
            || name.startsWith("net.minecraftforge.")
            || name.startsWith("net.fabricmc.");
    }

    /** Whether the classfile of {@code dotted} can be found as a resource; any failure counts
     *  as absent. */
    public static boolean classPresent(String dotted) {
        // Only dots are replaced, so nested classes must be given with '$'; "Outer.Inner" would
        // look for Outer/Inner.class.
        String res = dotted.replace('.', '/') + ".class";
        // A resource lookup does not load or initialize the class.
        try (InputStream in = MixinTargetProbe.class.getClassLoader()
                .getResourceAsStream(res)) {
            return in != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * {@code true} if {@code internalName} declares a method named {@code method} with
     * {@code params} arguments, the given {@code isStatic}ness and a {@code void} return.
     */
    public static boolean hasMethod(String internalName, String method,
                                     int params, boolean isStatic) {
        // "V" is the JVM descriptor for void.
        return hasMethod(internalName, method, params, isStatic, "V");
    }

    /**
     * {@code true} if {@code internalName} declares a method with the given name, argument count,
     * staticness and exact return descriptor. Any failure counts as absent.
     */
    public static boolean hasMethod(String internalName, String method, int params,
                                     boolean isStatic, String returnDesc) {
        // Takes a slash-separated internal name, unlike classPresent, which takes dots.
        try (InputStream in = MixinTargetProbe.class.getClassLoader()
                .getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            // Only the method table is needed, so bodies, debug info and frames are not parsed.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                | ClassReader.SKIP_FRAMES);
            // Only methods declared in this classfile are seen, not inherited ones. Any one
            // matching overload is enough.
            for (MethodNode m : node.methods) {
                if (!m.name.equals(method)) {
                    continue;
                }
                boolean statik = (m.access & Opcodes.ACC_STATIC) != 0;
                if (statik != isStatic) {
                    continue;
                }
                if (Type.getArgumentTypes(m.desc).length != params) {
                    continue;
                }
                // returnDesc must be a full descriptor, such as "Z" or "Ljava/lang/String;".
                if (!Type.getReturnType(m.desc).getDescriptor().equals(returnDesc)) {
                    continue;
                }
                return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
