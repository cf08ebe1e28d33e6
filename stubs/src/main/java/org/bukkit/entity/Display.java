// Stand-in for the Paper server API (BoardGames host stand-in): a display entity: transformation and billboard; never clickable.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;

    protected Display(World world, Location location) {
        super(world, location, null);
    }

    public Transformation getTransformation() {
        return new Transformation(transformation.getTranslation(), transformation.getLeftRotation(),
                transformation.getScale(), transformation.getRightRotation());
    }

    public void setTransformation(Transformation transformation) {
        if (transformation == null) throw new IllegalArgumentException("Transformation cannot be null");
        this.transformation = new Transformation(transformation.getTranslation(), transformation.getLeftRotation(),
                transformation.getScale(), transformation.getRightRotation());
    }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    /**
     * Only FIXED exists here, whereas Paper's Billboard also has VERTICAL, HORIZONTAL and CENTER.
     */
    public enum Billboard { FIXED }
}
