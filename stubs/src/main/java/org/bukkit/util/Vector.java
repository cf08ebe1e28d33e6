// Stand-in for the Paper server API (BoardGames host stand-in): a mutable 3D vector.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
        this(0, 0, 0);
    }

    public Vector(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(float x, float y, float z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }

    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public Vector multiply(int m) { return multiply((double) m); }

    public Vector divide(Vector v) { x /= v.x; y /= v.y; z /= v.z; return this; }

    public double length() { return Math.sqrt(lengthSquared()); }

    public double lengthSquared() { return x * x + y * y + z * z; }

    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }

    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public Vector crossProduct(Vector o) {
        double nx = y * o.z - o.y * z;
        double ny = z * o.x - o.z * x;
        double nz = x * o.y - o.x * y;
        x = nx;
        y = ny;
        z = nz;
        return this;
    }

    public Vector getCrossProduct(Vector o) { return clone().crossProduct(o); }

    public Vector normalize() {
        double length = length();
        x /= length;
        y /= length;
        z /= length;
        return this;
    }

    public Vector zero() { x = 0; y = 0; z = 0; return this; }

    public boolean isZero() { return x == 0 && y == 0 && z == 0; }

    public float angle(Vector o) {
        double dot = Math.min(Math.max(dot(o) / (length() * o.length()), -1.0), 1.0);
        return (float) Math.acos(dot);
    }

    public Vector midpoint(Vector o) {
        x = (x + o.x) / 2;
        y = (y + o.y) / 2;
        z = (z + o.z) / 2;
        return this;
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    public Location toLocation(World world, float yaw, float pitch) { return new Location(world, x, y, z, yaw, pitch); }

    public org.joml.Vector3f toVector3f() { return new org.joml.Vector3f((float) x, (float) y, (float) z); }

    public org.joml.Vector3d toVector3d() { return new org.joml.Vector3d(x, y, z); }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vector v)) return false;
        return Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    @Override
    public int hashCode() {
        int h = 7;
        h = 79 * h + Long.hashCode(Double.doubleToLongBits(x));
        h = 79 * h + Long.hashCode(Double.doubleToLongBits(y));
        h = 79 * h + Long.hashCode(Double.doubleToLongBits(z));
        return h;
    }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
