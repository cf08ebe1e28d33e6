package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Draws the Board-Game Box: an invisible floor item frame that takes the clicks and a few block
 * displays for the box itself, all tagged with the box key "world:x:y:z" of the block below.
 */
public final class BoxRenderer {
    /** The world name may itself hold colons, so only the last three fields are coordinates. */
    private static final Pattern KEY_PATTERN = Pattern.compile("(.+):(-?\\d{1,9}):(-?\\d{1,9}):(-?\\d{1,9})");
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    private BoxRenderer() {}

    /**
     * The frame is placed like a board frame, on the block's real top plus 1/32. Rotation is the
     * player's facing (0 north, clockwise); the lid's hinge is on the side the player looks
     * toward. Returns null when the world refuses the frame.
     */
    public static ItemFrame spawnBox(JavaPlugin plugin, Block block, int rotation) {
        World world = block.getWorld();
        String boxKey = world.getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
        int rot = BoardFrame.normalizeRotation(rotation);
        Location spawnLoc = new Location(world, block.getX() + 0.5, block.getBoundingBox().getMaxY() + 1.0 / 32.0, block.getZ() + 0.5);
        ItemFrame frame;
        try {
            frame = world.spawn(spawnLoc, ItemFrame.class, f -> {
                f.setFacingDirection(BlockFace.UP, true);
                f.setVisible(false);
                f.setFixed(true);
                PersistentDataContainer pdc = f.getPersistentDataContainer();
                pdc.set(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING, boxKey);
                pdc.set(Main.BOX_ROTATION_KEY, PersistentDataType.INTEGER, rot);
                pdc.set(Main.BOX_CLOSED_KEY, PersistentDataType.BYTE, (byte) 1);
            });
        } catch (IllegalArgumentException e) {
            // The server throws when a hanging entity finds no free face to stand on.
            return null;
        }
        drawBox(block, boxKey, rot, true);
        return frame;
    }

    public static Block blockFromKey(JavaPlugin plugin, String boxKey) {
        if (boxKey == null) return null;
        Matcher m = KEY_PATTERN.matcher(boxKey);
        if (!m.matches()) return null;
        World world = plugin.getServer().getWorld(m.group(1));
        if (world == null) return null;
        return world.getBlockAt(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
    }

    /** A box without the flag counts as closed, the state it is placed in. */
    public static boolean isBoxClosed(ItemFrame frame) {
        return frame.getPersistentDataContainer().getOrDefault(Main.BOX_CLOSED_KEY, PersistentDataType.BYTE, (byte) 1) != 0;
    }

    public static int getBoxRotation(ItemFrame frame) {
        return frame.getPersistentDataContainer().getOrDefault(Main.BOX_ROTATION_KEY, PersistentDataType.INTEGER, 0);
    }

    /**
     * Keeps the frame and redraws only the displays, so the same frame is returned; null when the
     * box key names no block.
     */
    public static ItemFrame setBoxClosed(JavaPlugin plugin, ItemFrame frame, boolean closed) {
        String boxKey = frame.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING);
        Block block = blockFromKey(plugin, boxKey);
        if (block == null) return null;
        frame.getPersistentDataContainer().set(Main.BOX_CLOSED_KEY, PersistentDataType.BYTE, closed ? (byte) 1 : (byte) 0);
        removeBoxParts(frame.getWorld(), boxKey, frame);
        drawBox(block, boxKey, getBoxRotation(frame), closed);
        return frame;
    }

    public static void removeBox(World world, String boxKey) {
        removeBoxParts(world, boxKey, null);
    }

    /** Removes every entity tagged with the box key except {@code keep} (null keeps none). */
    public static void removeBoxParts(World world, String boxKey, ItemFrame keep) {
        for (Entity entity : world.getEntities()) {
            if (keep != null && entity.getUniqueId().equals(keep.getUniqueId())) continue;
            if (boxKey.equals(entity.getPersistentDataContainer().get(Main.BOX_DISPLAY_KEY, PersistentDataType.STRING))) entity.remove();
        }
    }

    /**
     * Sizes are in blocks around the block's top centre, with -z as the back before rotation. A
     * closed box wears its lid on top; an open one shows the board inside and its lid standing
     * at the back.
     */
    private static void drawBox(Block block, String boxKey, int rotation, boolean closed) {
        Location origin = new Location(block.getWorld(), block.getX() + 0.5, block.getBoundingBox().getMaxY(), block.getZ() + 0.5);
        // Same turn as HighlightManager: a positive turn about +Y carries -z toward +x, so
        // rotation 1 (east) puts the back on the east side.
        float angle = -rotation * HALF_PI;
        spawnPart(origin, Main.BOX_DISPLAY_KEY, boxKey, angle, -0.4f, 0f, -0.4f, 0.8f, 0.2f, 0.8f, Material.OAK_PLANKS);
        if (closed) {
            spawnPart(origin, Main.BOX_DISPLAY_KEY, boxKey, angle, -0.42f, 0.16f, -0.42f, 0.84f, 0.08f, 0.84f, Material.RED_CONCRETE);
        } else {
            spawnPart(origin, Main.BOX_DISPLAY_KEY, boxKey, angle, -0.36f, 0.2f, -0.36f, 0.72f, 0.01f, 0.72f, Material.WHITE_CONCRETE);
            spawnPart(origin, Main.BOX_DISPLAY_KEY, boxKey, angle, -0.42f, 0f, -0.5f, 0.84f, 0.84f, 0.08f, Material.RED_CONCRETE);
        }
    }

    /** One cuboid from corner (x, y, z) with size (w, h, d), turned by angle about the origin, tagged key = tag. */
    public static BlockDisplay spawnPart(Location origin, NamespacedKey key, String tag, float angle,
                                          float x, float y, float z, float w, float h, float d, Material mat) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        Vector3f corner = new Vector3f(x * cos + z * sin, y, -x * sin + z * cos);
        return origin.getWorld().spawn(origin, BlockDisplay.class, display -> {
            display.setBlock(mat.createBlockData());
            display.setTransformation(new Transformation(
                    corner,
                    new AxisAngle4f(angle, 0f, 1f, 0f),
                    new Vector3f(w, h, d),
                    new AxisAngle4f(0f, 0f, 0f, 1f)));
            display.setBillboard(Display.Billboard.FIXED);
            display.getPersistentDataContainer().set(key, PersistentDataType.STRING, tag);
        });
    }
}
