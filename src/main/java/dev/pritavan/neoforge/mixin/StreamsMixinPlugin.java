package dev.pritavan.neoforge.mixin;

import dev.pritavan.compat.DynamicTreesCompat;
import dev.pritavan.compat.MixinTargetProbe;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin-config plugin that skips compat mixins whose target mod, class or method is absent.
 */
public final class StreamsMixinPlugin implements IMixinConfigPlugin {

    /** targetClassName is JVM-binary ({@code net.minecraft.world.level.material.WaterFluid}). */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Skip any mixin whose target is neither a game/loader class nor present on the classpath.
        try {
            // A probe that throws is treated like a missing target, so the mixin is skipped and
            // config loading carries on.
            if (!MixinTargetProbe.isGameOrLoaderClass(targetClassName)
                    && !MixinTargetProbe.classPresent(targetClassName)) return false;
        } catch (Throwable ignored) {
            return false;
        }
        // ParticularCascadeMixin needs the Particular mod and its three-argument updateCascade method.
        if (mixinClassName.endsWith(".ParticularCascadeMixin")) {
            try {
                // hasMethod takes the slash-separated internal name, so the dotted binary name is
                // converted first.
                return LoadingModList.get().getModFileById("particular") != null
                        && MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'),
                                "updateCascade", 3, true);
            } catch (Throwable t) { return false; }
        }
        // DynamicTreesGroundMixin needs the dynamictrees mod file and a three-argument findGround
        // taking a List; the compat state is told whether the mod is present and whether it was armed.
        if (mixinClassName.endsWith(".DynamicTreesGroundMixin")) {
            try {
                boolean here = LoadingModList.get().getModFileById("dynamictrees") != null;
                // Presence is recorded before the method probe, so the compat state knows the mod
                // is loaded even when the shape check fails.
                DynamicTreesCompat.present(here);
                boolean shaped = here && MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'),
                        "findGround", 3, false, "Ljava/util/List;");
                // Armed is reported only when both the mod file and the List-taking findGround
                // were found.
                if (shaped) DynamicTreesCompat.armed();
                return shaped;
            } catch (Throwable t) { return false; }
        }
        // FlowingFluidsPartnerMixin applies only when Flowing Fluids is loaded.
        if (mixinClassName.endsWith(".FlowingFluidsPartnerMixin")) {
            try {
                return LoadingModList.get().getModFileById("flowing_fluids") != null;
            } catch (Throwable t) { return false; }
        }
        // SableBeyondWaterMixin applies only when Sable Beyond 0.5 or newer is loaded.
        if (mixinClassName.endsWith(".SableBeyondWaterMixin")) {
            try {
                ModFileInfo file = LoadingModList.get().getModFileById("sable_beyond");
                if (file == null) return false;
                // The version comes from the first mod in the file; an empty mod list throws here
                // and skips the mixin.
                ArtifactVersion ver = file.getMods().get(0).getVersion();
                // Maven ordering applies, so "0.5.1" passes and "0.4.9" does not.
                return ver.compareTo(new DefaultArtifactVersion("0.5")) >= 0;
            } catch (Throwable t) { return false; }
        }
        // WorldRenderingSettingsMixin applies only where the one-argument setBlockStateIds exists.
        if (mixinClassName.endsWith(".WorldRenderingSettingsMixin")) {
            try {
                return MixinTargetProbe.hasMethod(targetClassName.replace('.', '/'),
                        "setBlockStateIds", 1, false);
            } catch (Throwable t) { return false; }
        }
        // Mixins not named above apply whenever the target check passed.
        return true;
    }

    @Override public void onLoad(String mixinPackage) {}

    @Override public String getRefMapperConfig() {
        return null;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {}

    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
        if (mixinClassName.endsWith(".DynamicTreesGroundMixin")) {
            // Runs only after the mixin was actually applied, so attachment is never reported for
            // a skipped mixin.
            DynamicTreesCompat.attached();
        }
    }
}
