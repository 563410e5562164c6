// Stand-in for Minecraft: written from PritaVan's callers, not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<ChatFormatting> style = new ArrayList<>();
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(Arrays.asList(formats));
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getContents() {
        return text;
    }

    @Override
    public List<ChatFormatting> getStyle() {
        return Collections.unmodifiableList(style);
    }

    @Override
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public String toString() {
        // Gives only the plain text of this piece and its siblings, whereas the game's
        // MutableComponent.toString prints a structured form that also shows the style.
        return getString();
    }
}
