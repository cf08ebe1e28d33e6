/*
 * Turns right-clicks with board or box items into placed boards and boxes. A click on a block with
 * a box item spawns a box, and a click with a board item places that board on the block. A click
 * with a board item on an empty item frame replaces that frame with the board, placed on the
 * frame's support block. Every placement needs a solid block with air above it and no board frame
 * already tied to that block. The held item is used up only after a placement succeeds, and never
 * in creative mode.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BoardPlacementListener {

    private final Main plugin;

    public BoardPlacementListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Only main-hand right-clicks on a block count, so the off-hand pass of the same click does
     * not place a second time.
     */
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        // The box check runs first, so an item carrying both the box key and a board type places a
        // box.
        if (isBoxItem(event.getItem())) {
            event.setCancelled(true);
            placeBoxFromItem(event.getPlayer(), event.getClickedBlock(), event.getItem());
            return;
        }
        String type = getBoardType(event.getItem());
        if (type == null) {
            return;
        }
        event.setCancelled(true);
        placeBoardFromItem(event.getPlayer(), type, event.getClickedBlock(), event.getItem(), null);
    }

    public void onBoardEggClickItemFrame(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!(event.getRightClicked() instanceof ItemFrame frame)) {
            return;
        }
        ItemStack stack = event.getPlayer().getInventory().getItemInMainHand();
        String type = getBoardType(stack);
        if (type == null) {
            return;
        }
        // Frames that already hold a board are skipped and the event is left uncancelled.
        if (frame.getPersistentDataContainer().has(Main.BOARD_TYPE_KEY, PersistentDataType.STRING)) {
            return;
        }
        event.setCancelled(true);
        // The frame's support block stands in for the clicked block, so the surface and
        // nearby-board checks apply to the block the frame hangs on.
        placeBoardFromItem(event.getPlayer(), type, BoardFrame.getSupportBlock(frame), stack, frame);
    }

    private void placeBoardFromItem(Player player, String type, Block clickedBlock, ItemStack itemStack, ItemFrame emptyFrame) {
        if (!FeatureFlags.checkAccess(player, type)) {
            return;
        }
        if (!placeBoard(player, type, clickedBlock, emptyFrame)) {
            return;
        }
        consumeItem(player, itemStack);
    }

    /**
     * Public entry with no frame to replace; it consumes nothing, so callers handle any item
     * themselves.
     */
    public boolean placeBoard(Player player, String type, Block clickedBlock) {
        return placeBoard(player, type, clickedBlock, null);
    }

    /** The empty frame, when the egg was used on one, gives its place to the board once the checks pass. */
    private boolean placeBoard(Player player, String type, Block clickedBlock, ItemFrame emptyFrame) {
        if (!FeatureFlags.checkAccess(player, type)) {
            return false;
        }
        if (hasNearbyBoard(clickedBlock)) {
            return false;
        }
        if (!isPlaceableSurface(clickedBlock)) {
            return false;
        }

        BoardFrame board = createBoard(type, clickedBlock);
        if (board == null) {
            return false;
        }
        if (emptyFrame != null) {
            emptyFrame.remove();
        }
        // The board's rotation follows the direction the player faces.
        board.withRotation(BoardFrame.playerFacing(player)).placeFrame();
        // Swing and help message are skipped when no player is given.
        if (player != null) {
            player.swingMainHand();
            player.sendMessage(Messages.get("command.boardPlacedHelp"));
        }
        return true;
    }

    /**
     * Unknown type strings give null, which placeBoard treats as a refused placement.
     */
    private BoardFrame createBoard(String type, Block clickedBlock) {
        return switch (type) {
            case "tictactoe" -> new TicTacToeBoard(plugin, clickedBlock);
            case "chess" -> new ChessBoard(plugin, clickedBlock);
            case "draughts" -> new DraughtsBoard(plugin, clickedBlock);
            case "reversi" -> new ReversiBoard(plugin, clickedBlock);
            case "ludo" -> new LudoBoard(plugin, clickedBlock);
            case "yacht" -> new YachtBoard(plugin, clickedBlock);
            case "pegsolitaire" -> new PegSolitaireBoard(plugin, clickedBlock);
            default -> null;
        };
    }

    /**
     * Returns the board type stored in the item's own data, or null for an empty hand, an item
     * without meta or an item that is not a board.
     */
    private String getBoardType(ItemStack stack) {
        if (stack == null) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
    }

    private boolean isBoxItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer()
                .has(Main.BOX_ITEM_KEY, PersistentDataType.BYTE);
    }

    /**
     * The arm swings before spawning, so it also swings when spawnBox returns null; the item is
     * consumed only after the new frame's location is registered.
     */
    private void placeBoxFromItem(Player player, Block clickedBlock, ItemStack stack) {
        if (hasNearbyBoard(clickedBlock)) {
            return;
        }
        if (!isPlaceableSurface(clickedBlock)) {
            return;
        }
        player.swingMainHand();
        ItemFrame frame = BoxRenderer.spawnBox(plugin, clickedBlock, BoardFrame.playerFacing(player));
        if (frame == null) {
            return;
        }
        FrameRegistry.register(frame.getLocation());
        consumeItem(player, stack);
    }

    /**
     * Creative players keep the item, and a null stack is ignored.
     */
    private void consumeItem(Player player, ItemStack itemStack) {
        if (player.getGameMode() != GameMode.CREATIVE && itemStack != null) {
            itemStack.setAmount(itemStack.getAmount() - 1);
        }
    }

    /**
     * Accepts only a solid block whose block above is one of the three air types, so a board
     * cannot go under another block or under a plant such as grass.
     */
    private boolean isPlaceableSurface(Block clickedBlock) {
        if (!clickedBlock.getType().isSolid()) {
            return false;
        }
        Material above = clickedBlock.getRelative(BlockFace.UP).getType();
        return above == Material.AIR || above == Material.CAVE_AIR || above == Material.VOID_AIR;
    }

    /**
     * Scans every item frame in the world, so the cost grows with their number; a board frame
     * counts when the block below its position or its support block is the clicked block.
     */
    private boolean hasNearbyBoard(Block clickedBlock) {
        for (ItemFrame frame : clickedBlock.getWorld().getEntitiesByClass(ItemFrame.class)) {
            if (!frame.isValid() || !BoxDisplays.isBoardFrame(frame)) {
                continue;
            }
            Block attachedBlock = frame.getLocation().getBlock().getRelative(BlockFace.DOWN);
            Block frameSupport = BoardFrame.getSupportBlock(frame);
            if (isSameBlock(attachedBlock, clickedBlock) || isSameBlock(frameSupport, clickedBlock)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameBlock(Block a, Block b) {
        return a.getWorld().equals(b.getWorld())
                && a.getX() == b.getX()
                && a.getY() == b.getY()
                && a.getZ() == b.getZ();
    }
}
