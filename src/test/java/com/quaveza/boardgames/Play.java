package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

import standin.Host;

/** The job tests' player: a fresh server with the plug-in, Steve at 0.5 64 0.5 and boards placed on block 0 63 -1. */
final class Play {
    final Host host;
    final Main main;
    final Player player;
    final World world;

    Play(Path dir) {
        this(Host.start(dir));
    }

    /** Also for a plug-in in its own class loader, whose Main is not this one (main is then null). */
    Play(Host host) {
        this.host = host;
        main = host.plugin() instanceof Main m ? m : null;
        player = host.player();
        world = host.world();
    }

    String run(String line) {
        return host.run(line);
    }

    /** Looks north (board rotation 0), right-clicks block 0 63 -1 with the held item and lets the frame settle. */
    ItemFrame use() {
        run("look 0.5 63 -3");
        run("use 0 63 -1");
        run("tick 2");
        return board();
    }

    /** The board or box frame on block 0 63 -1, or null. */
    ItemFrame board() {
        for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class))
            if (frame.isValid() && frame.getLocation().getBlockZ() == -1) return frame;
        return null;
    }

    /** Aims at cell {col, row} of the unrotated board image, as Main.raycastBoard reads it. */
    void aim(ItemFrame frame, int col, int row) {
        var pdc = frame.getPersistentDataContainer();
        int cols = pdc.get(Main.BOARD_COLS_KEY, PersistentDataType.INTEGER);
        int rows = pdc.get(Main.BOARD_ROWS_KEY, PersistentDataType.INTEGER);
        int border = Main.getBoardBorder(frame);
        double mu = BoardFrame.cellCenter(col, cols, border), mv = BoardFrame.cellCenter(row, rows, border);
        double[] uv = switch (Main.getBoardRotation(frame)) {
            case 1 -> new double[]{1 - mv, mu};
            case 2 -> new double[]{1 - mu, 1 - mv};
            case 3 -> new double[]{mv, 1 - mu};
            default -> new double[]{mu, mv};
        };
        var at = frame.getLocation();
        run("look " + (at.getX() - 0.5 + uv[0]) + " " + at.getY() + " " + (at.getZ() - 0.5 + uv[1]));
    }

    /** Right-clicks cell {col, row} the way a player does. */
    String click(ItemFrame frame, int col, int row) {
        aim(frame, col, row);
        return run("click");
    }

    /** Right-clicks a chess square such as "e2". */
    String square(ItemFrame frame, String square) {
        return click(frame, square.charAt(0) - 'a', 7 - (square.charAt(1) - '1'));
    }

    /** Block displays tagged for this board (pieces and highlights). */
    List<BlockDisplay> displays(ItemFrame frame) {
        String id = frame.getUniqueId().toString();
        return world.getEntitiesByClass(BlockDisplay.class).stream()
                .filter(d -> id.equals(d.getPersistentDataContainer().get(Main.PAWN_BOARD_ID_KEY, PersistentDataType.STRING))
                        || id.equals(d.getPersistentDataContainer().get(Main.DICE_BOARD_ID_KEY, PersistentDataType.STRING)))
                .toList();
    }

    boolean told(String text) {
        return player.getReceivedMessages().contains(text);
    }

    String state(Entity e, org.bukkit.NamespacedKey key) {
        return e.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }
}
