// Stand-in for the Paper server API (BoardGames host stand-in): helper (not in the real API) turning Components and legacy strings into plain text.
package org.bukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;

public final class StandInText {
    private StandInText() {
    }

    /** The text of a component and its children, in order, without styling. */
    public static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        append(sb, component);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Component component) {
        if (component == null) return;
        if (component instanceof TextComponent text) sb.append(text.content());
        else if (component instanceof TranslatableComponent tr) sb.append(tr.fallback() != null ? tr.fallback() : tr.key());
        for (Component child : component.children()) append(sb, child);
    }

    /** Legacy text with its '§' colour codes removed. */
    public static String plain(String legacy) {
        return legacy == null ? null : ChatColor.stripColor(legacy);
    }
}
