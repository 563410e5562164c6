// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;

// A piece of chat text with its formatting and the pieces appended after it.
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getContents();

    List<ChatFormatting> getStyle();

    List<Component> getSiblings();

    // The plain text of this piece and everything appended to it.
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
}
