package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoxRenderer;
import com.quaveza.boardgames.board.PieceSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntConsumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One die drawn with block displays: a white cube and black pips on its top face, all tagged
 * with the board id under DICE_BOARD_ID_KEY.
 */
public class BlockDisplayDice {
    /** Pip positions per face on a 3x3 grid, as (column, row) pairs from -1 to 1. */
    private static final int[][][] PIPS = {
            {},
            {{0, 0}},
            {{-1, -1}, {1, 1}},
            {{-1, -1}, {0, 0}, {1, 1}},
            {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
            {{-1, -1}, {1, -1}, {0, 0}, {-1, 1}, {1, 1}},
            {{-1, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {1, 1}}
    };
    private static final int ROLL_STEPS = 6;
    private static final long STEP_TICKS = 2L;
    /** Hop height of the first step, in die widths; each later step is lower. */
    private static final double HOP = 1.2;
    /** Lift above the support block's top, just over a floor frame at 1/32. */
    private static final double Y_OFFSET = 0.04;
    private static final float PIP_SIZE = 0.18f;
    private static final float PIP_SPACING = 0.28f;
    private static final float PIP_HEIGHT = 0.02f;

    private final List<Entity> displays = new ArrayList<>();
    private UUID boardId;
    /**
     * Raised by removeDisplays, so the steps of a roll started before do not draw the die again.
     */
    private int drawToken = 0;

    public void setBoardId(UUID boardId) {
        this.boardId = boardId;
    }

    /** Replaces whatever the die showed with the given face (1-6), lying flat. */
    public void showFace(JavaPlugin plugin, Block supportBlock, double centerX, double centerZ, double scale, int face) {
        draw(supportBlock, centerX, centerZ, scale, face, 0.0, 0f);
    }

    /**
     * Hops a few times with random faces and turns, a click on each landing, then settles on a
     * random face, shows it and hands it to onResult once. The result is reported even if the
     * die was removed meanwhile; it is then not drawn.
     */
    public void roll(JavaPlugin plugin, Block supportBlock, double centerX, double centerZ, double scale, IntConsumer onResult) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int result = 1 + random.nextInt(6);
        int token = drawToken;
        for (int step = 0; step < ROLL_STEPS; step++) {
            double hop = step % 2 == 0 ? HOP * scale * (ROLL_STEPS - step) / ROLL_STEPS : 0.0;
            int face = 1 + random.nextInt(6);
            float turn = (float) (random.nextDouble() * Math.PI * 2.0);
            int level = step;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (token != drawToken) return;
                Location at = draw(supportBlock, centerX, centerZ, scale, face, hop, turn);
                // Landings are the steps on the board; later ones sound quieter and lower.
                if (hop == 0.0) PieceSounds.playButtonClick(at, level);
            }, step * STEP_TICKS);
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (token == drawToken) draw(supportBlock, centerX, centerZ, scale, result, 0.0, 0f);
            onResult.accept(result);
        }, ROLL_STEPS * STEP_TICKS);
    }

    public void removeDisplays() {
        drawToken++;
        clear();
    }

    private void clear() {
        displays.forEach(Entity::remove);
        displays.clear();
    }

    /**
     * The die stands on the point (centerX, centerZ) from the support block's corner, raised by
     * hop and turned by turn radians about its vertical axis. Returns that point.
     */
    private Location draw(Block supportBlock, double centerX, double centerZ, double scale, int face, double hop, float turn) {
        clear();
        Location center = new Location(supportBlock.getWorld(),
                supportBlock.getX() + centerX, supportBlock.getY() + 1.0 + Y_OFFSET + hop, supportBlock.getZ() + centerZ);
        float s = (float) scale;
        String tag = boardId.toString();
        displays.add(BoxRenderer.spawnPart(center, Main.DICE_BOARD_ID_KEY, tag, turn, -s / 2, 0f, -s / 2, s, s, s, Material.WHITE_CONCRETE));
        float pip = s * PIP_SIZE;
        for (int[] p : PIPS[face]) {
            displays.add(BoxRenderer.spawnPart(center, Main.DICE_BOARD_ID_KEY, tag, turn, p[0] * s * PIP_SPACING - pip / 2, s,
                    p[1] * s * PIP_SPACING - pip / 2, pip, s * PIP_HEIGHT, pip, Material.BLACK_CONCRETE));
        }
        return center;
    }
}
