// Stand-in for the Paper server API (BoardGames host stand-in): a display entity: transformation, billboard, brightness, view range, interpolation; never clickable.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Display extends Entity {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private Brightness brightness;
    private float viewRange = 1.0f;
    private float shadowRadius;
    private float shadowStrength = 1.0f;
    private float displayWidth;
    private float displayHeight;
    private int interpolationDuration;
    private int interpolationDelay;
    private int teleportDuration;
    private Color glowColorOverride;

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

    public Billboard getBillboard() { return billboard; }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }

    public Brightness getBrightness() { return brightness; }

    public void setBrightness(Brightness brightness) { this.brightness = brightness; }

    public float getViewRange() { return viewRange; }

    public void setViewRange(float range) { this.viewRange = range; }

    public float getShadowRadius() { return shadowRadius; }

    public void setShadowRadius(float radius) { this.shadowRadius = radius; }

    public float getShadowStrength() { return shadowStrength; }

    public void setShadowStrength(float strength) { this.shadowStrength = strength; }

    public float getDisplayWidth() { return displayWidth; }

    public void setDisplayWidth(float width) { this.displayWidth = width; }

    public float getDisplayHeight() { return displayHeight; }

    public void setDisplayHeight(float height) { this.displayHeight = height; }

    public int getInterpolationDuration() { return interpolationDuration; }

    public void setInterpolationDuration(int duration) { this.interpolationDuration = duration; }

    public int getInterpolationDelay() { return interpolationDelay; }

    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }

    public int getTeleportDuration() { return teleportDuration; }

    public void setTeleportDuration(int duration) {
        if (duration < 0 || duration > 59) throw new IllegalArgumentException("duration must be between 0-59");
        this.teleportDuration = duration;
    }

    public Color getGlowColorOverride() { return glowColorOverride; }

    public void setGlowColorOverride(Color color) { this.glowColorOverride = color; }

    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public static final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15) throw new IllegalArgumentException("Block brightness out of range: " + blockLight);
            if (skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("Sky brightness out of range: " + skyLight);
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }

        public int getSkyLight() { return skyLight; }

        @Override
        public boolean equals(Object o) { return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight; }

        @Override
        public int hashCode() { return blockLight * 16 + skyLight; }

        @Override
        public String toString() { return "Brightness[block=" + blockLight + ", sky=" + skyLight + "]"; }
    }
}
