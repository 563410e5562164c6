// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft;

public enum ChatFormatting {
    AQUA('b'),
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    BOLD('l');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
