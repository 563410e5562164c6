// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

// The client without a window: a host creates it, sets level and player, calls tick() and, if it
// wants frames, renderFrame().
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final BlockColors blockColors = new BlockColors();
    /**
     * The size is fixed at 854 by 480, whereas Minecraft's main target follows the window size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private Thread clientThread;
    private long fpsWindowStart = System.nanoTime();
    private int framesInWindow;
    private int fps;
    private Consumer<Component> metricsDone;
    private int metricsTicks;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /**
     * When no client exists yet, this stub builds one on the working directory, whereas
     * Minecraft's getInstance only returns the field, which is null before construction.
     */
    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
            return;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, mainRenderTarget.width, mainRenderTarget.height);
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Here any open pause screen pauses the client, whereas Minecraft pauses only in singleplayer
     * with an unpublished server.
     */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    // Frames rendered during the last full second.
    public int getFps() {
        return fps;
    }

    public boolean debugClientMetricsStart(Consumer<Component> whenDone) {
        if (metricsDone != null) return false;
        metricsDone = whenDone;
        metricsTicks = 0;
        return true;
    }

    void debugClientMetricsStop() {
        Consumer<Component> done = metricsDone;
        metricsDone = null;
        if (done != null) done.accept(Component.literal("Metrics recorded over " + metricsTicks + " ticks"));
    }

    // One client tick: queued tasks, then the tick events around particles and sounds.
    public void tick() {
        // The client thread is whichever thread last called tick, so before the first tick execute
        // queues every task; Minecraft records its thread when it is constructed.
        clientThread = Thread.currentThread();
        runQueued();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!isPaused()) {
            if (level != null) level.tickTime();
            if (level != null && player != null) level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            particleEngine.tick();
            soundManager.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        runQueued();
        if (metricsDone != null) metricsTicks++;
    }

    // One frame: the particles are written to the buffer as seen from the main camera, the open
    // screen is drawn on the returned graphics.
    public GuiGraphics renderFrame(VertexConsumer particleBuffer, float partialTick) {
        particleEngine.render(particleBuffer, gameRenderer.getMainCamera(), partialTick);
        GuiGraphics graphics = new GuiGraphics(mainRenderTarget.width, mainRenderTarget.height);
        if (screen != null) screen.render(graphics, 0, 0, partialTick);
        framesInWindow++;
        long now = System.nanoTime();
        if (now - fpsWindowStart >= 1_000_000_000L) {
            fps = framesInWindow;
            framesInWindow = 0;
            fpsWindowStart = now;
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        return graphics;
    }

    private void runQueued() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }
}
