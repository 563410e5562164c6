package dev.pritavan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {

    public static final String MOD_ID = "pritavan";
    public static final String MOD_NAME = "PritaVan";

    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    static {
        // A bare -Dstreamsreflowing.X (empty value) counts as enabled: promote it
        // to "true" so Boolean.getBoolean sees it. Every other value is left as is.
        for (String key : System.getProperties().stringPropertyNames()) {
            // Runs once, when Constants is initialized; a flag read by a class initialized before
            // that still sees its empty value.
            if (key.startsWith("pritavan.") && "".equals(System.getProperty(key))) {
                System.setProperty(key, "true");
            }
        }
    }

    private Constants() {}
}
