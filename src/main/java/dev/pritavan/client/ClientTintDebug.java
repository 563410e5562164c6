package dev.pritavan.client;

import net.minecraft.client.Minecraft;

/** Runs StreamTint's debug dump on the client thread. */
public final class ClientTintDebug {

    private ClientTintDebug() {}

    public static void run() {
        // Passes the dump to the client's executor so it runs on the client thread.
        Minecraft.getInstance().execute(StreamTint::debugMap);
    }
}
