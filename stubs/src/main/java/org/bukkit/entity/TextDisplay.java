// Stand-in for the Paper server API (BoardGames host stand-in): a display showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.StandInText;
import org.bukkit.World;

public class TextDisplay extends Display {
    private Component text = Component.empty();
    private Color backgroundColor;
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;
    private TextAlignment alignment = TextAlignment.CENTER;

    /** Stand-in constructor; use World.spawn(location, TextDisplay.class, ...). */
    public TextDisplay(World world, Location location) {
        super(world, location);
    }

    @Override
    public EntityType getType() { return EntityType.TEXT_DISPLAY; }

    public void text(Component text) { this.text = text == null ? Component.empty() : text; }

    /** The text as plain text. */
    public String getText() { return StandInText.plain(text); }

    public void setBackgroundColor(Color color) { this.backgroundColor = color; }

    public void setShadowed(boolean shadow) { this.shadowed = shadow; }

    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }

    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }

    /**
     * Only CENTER and LEFT exist here; Bukkit's TextAlignment also has RIGHT.
     */
    public enum TextAlignment { CENTER, LEFT }
}
