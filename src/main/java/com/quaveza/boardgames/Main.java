/*
 * The plug-in entry point. onEnable loads the settings and messages, prepares the map index,
 * copies bundled images the first time, registers the listeners, creates the command, placement
 * and interaction helpers, sets the box recipe, and then redraws the boards found in every loaded
 * world. Commands and tab completion go to BoardCommand. A right-click on an item frame is tried
 * first as a box, then as a board placement, then as a board interaction. Each game's click
 * handler turns the player's eye ray into a {col, row} cell with raycastBoard and aimedCell, then
 * hands that cell to the frame's game object.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardCommand;
import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.BoardFrameInteraction;
import com.quaveza.boardgames.board.BoardFrames;
import com.quaveza.boardgames.board.BoardPlacementListener;
import com.quaveza.boardgames.board.BoxDisplays;
import com.quaveza.boardgames.board.BoxMenu;
import com.quaveza.boardgames.board.FrameAutoPlay;
import com.quaveza.boardgames.board.FrameRegistry;
import com.quaveza.boardgames.board.HighlightManager;
import com.quaveza.boardgames.board.MapIndexStore;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PegSolitaireGame;
import com.quaveza.boardgames.board.PieceSpawner;
import com.quaveza.boardgames.board.PluginSettings;
import com.quaveza.boardgames.board.PromotionMenu;
import com.quaveza.boardgames.board.TicTacToeGame;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The plug-in class: starts every part, routes commands and clicks, and holds the keys under which
 * boards, pieces and games are stored on entities.
 */
public class Main extends JavaPlugin implements Listener {

    /**
     * Every key below is built from this namespace, so a value stored on an entity is found again
     * only under the same namespace and name.
     */
    private static final String NAMESPACE = "boardgames";

    // Board frame
    public static final NamespacedKey BOARD_TYPE_KEY = key("board_type");
    /**
     * The folder and image keys name what the board frame shows; the other board keys hold its
     * layout.
     */
    public static final NamespacedKey BOARD_FOLDER_KEY = key("board_folder");
    public static final NamespacedKey BOARD_IMAGE_KEY = key("board_image");
    /**
     * raycastBoard reads rows and cols as Integer and skips any typed frame that lacks either one.
     */
    public static final NamespacedKey BOARD_ROWS_KEY = key("board_rows");
    public static final NamespacedKey BOARD_COLS_KEY = key("board_cols");
    /**
     * Rotation and border are read with a default of 0 when a frame has none stored.
     */
    public static final NamespacedKey BOARD_ROTATION_KEY = key("board_rotation");
    public static final NamespacedKey BOARD_BORDER_KEY = key("board_border");
    public static final NamespacedKey BOARD_MAP_ID_KEY = key("board_map_id");
    // Box
    public static final NamespacedKey BOX_DISPLAY_KEY = key("box_display");
    public static final NamespacedKey BOX_ITEM_KEY = key("box_item");
    public static final NamespacedKey BOX_CLOSED_KEY = key("box_closed");
    public static final NamespacedKey BOX_ROTATION_KEY = key("box_rotation");
    // Displays of a board, tagged with the frame's UUID
    public static final NamespacedKey PAWN_BOARD_ID_KEY = key("pawn_board_id");
    /**
     * BlockDisplayDice writes this tag on every cube and pip it spawns.
     * removeYachtDisplaysForBoard removes by this key, so it also takes away a ludo die drawn for
     * the same frame.
     */
    public static final NamespacedKey DICE_BOARD_ID_KEY = key("dice_board_id");
    /**
     * LudoGame adds this second tag to its die's displays, which tells them apart from other
     * displays that carry only the shared dice key.
     */
    public static final NamespacedKey LUDO_DICE_BOARD_ID_KEY = key("ludo_dice_board_id");
    // Tic-tac-toe
    public static final NamespacedKey TTT_PAWN_SET_KEY = key("ttt_pawn_set");
    public static final NamespacedKey TTT_GRID_SIZE_KEY = key("ttt_grid_size");
    public static final NamespacedKey TTT_WIN_CONDITION_KEY = key("ttt_win_condition");
    public static final NamespacedKey TTT_STATE_CELLS_KEY = key("ttt_state_cells");
    public static final NamespacedKey TTT_STATE_TURN_KEY = key("ttt_state_turn");
    public static final NamespacedKey TTT_STATE_START_KEY = key("ttt_state_start");
    public static final NamespacedKey TTT_STATE_WINNER_KEY = key("ttt_state_winner");
    // Chess
    public static final NamespacedKey CHESS_PAWN_SET_KEY = key("chess_pawn_set");
    public static final NamespacedKey CHESS_VERTICAL_PAWNS_KEY = key("chess_vertical_pawns");
    public static final NamespacedKey CHESS_AI_MODE_KEY = key("chess_ai_mode");
    public static final NamespacedKey CHESS_AI_LEVEL_KEY = key("chess_ai_level");
    public static final NamespacedKey CHESS_PLAYER_COLOR_KEY = key("chess_player_color");
    public static final NamespacedKey CHESS_AUTO_RESTART_KEY = key("chess_auto_restart");
    public static final NamespacedKey CHESS_GAME_AI_ENABLED_KEY = key("chess_game_ai_enabled");
    public static final NamespacedKey CHESS_GAME_AI_DEPTH_KEY = key("chess_game_ai_depth");
    public static final NamespacedKey CHESS_GAME_AI_COLOR_KEY = key("chess_game_ai_color");
    public static final NamespacedKey CHESS_STATE_CELLS_KEY = key("chess_state_cells");
    public static final NamespacedKey CHESS_STATE_TURN_KEY = key("chess_state_turn");
    public static final NamespacedKey CHESS_STATE_FLAGS_KEY = key("chess_state_flags");
    public static final NamespacedKey CHESS_STATE_EP_KEY = key("chess_state_ep");
    public static final NamespacedKey CHESS_STATE_PROMOTION_KEY = key("chess_state_promotion");
    // Draughts
    public static final NamespacedKey DRAUGHTS_PAWN_SET_KEY = key("draughts_pawn_set");
    public static final NamespacedKey DRAUGHTS_VARIANT_KEY = key("draughts_variant");
    public static final NamespacedKey DRAUGHTS_AI_MODE_KEY = key("draughts_ai_mode");
    public static final NamespacedKey DRAUGHTS_AI_LEVEL_KEY = key("draughts_ai_level");
    public static final NamespacedKey DRAUGHTS_PLAYER_COLOR_KEY = key("draughts_player_color");
    public static final NamespacedKey DRAUGHTS_AUTO_RESTART_KEY = key("draughts_auto_restart");
    public static final NamespacedKey DRAUGHTS_GAME_AI_ENABLED_KEY = key("draughts_game_ai_enabled");
    public static final NamespacedKey DRAUGHTS_GAME_AI_DEPTH_KEY = key("draughts_game_ai_depth");
    public static final NamespacedKey DRAUGHTS_GAME_AI_COLOR_KEY = key("draughts_game_ai_color");
    public static final NamespacedKey DRAUGHTS_STATE_CELLS_KEY = key("draughts_state_cells");
    public static final NamespacedKey DRAUGHTS_STATE_TURN_KEY = key("draughts_state_turn");
    public static final NamespacedKey DRAUGHTS_STATE_CONT_KEY = key("draughts_state_cont");
    public static final NamespacedKey DRAUGHTS_NO_CAPTURE_MOVES_KEY = key("draughts_no_capture_moves");
    // Reversi
    public static final NamespacedKey REVERSI_PAWN_SET_KEY = key("reversi_pawn_set");
    public static final NamespacedKey REVERSI_AI_MODE_KEY = key("reversi_ai_mode");
    public static final NamespacedKey REVERSI_AI_LEVEL_KEY = key("reversi_ai_level");
    public static final NamespacedKey REVERSI_PLAYER_COLOR_KEY = key("reversi_player_color");
    public static final NamespacedKey REVERSI_AUTO_RESTART_KEY = key("reversi_auto_restart");
    public static final NamespacedKey REVERSI_GAME_AI_ENABLED_KEY = key("reversi_game_ai_enabled");
    public static final NamespacedKey REVERSI_GAME_AI_DEPTH_KEY = key("reversi_game_ai_depth");
    public static final NamespacedKey REVERSI_GAME_AI_COLOR_KEY = key("reversi_game_ai_color");
    public static final NamespacedKey REVERSI_STATE_CELLS_KEY = key("reversi_state_cells");
    public static final NamespacedKey REVERSI_STATE_TURN_KEY = key("reversi_state_turn");
    // Ludo
    public static final NamespacedKey LUDO_PAWN_SET_KEY = key("ludo_pawn_set");
    public static final NamespacedKey LUDO_AUTO_RESTART_KEY = key("ludo_auto_restart");
    public static final NamespacedKey LUDO_STATE_KEY = key("ludo_state");
    // Yacht
    public static final NamespacedKey YACHT_DICE_KEY = key("yacht_dice");
    public static final NamespacedKey YACHT_HELD_KEY = key("yacht_held");
    public static final NamespacedKey YACHT_ROLLS_KEY = key("yacht_rolls");
    public static final NamespacedKey YACHT_SCORES_KEY = key("yacht_scores");
    public static final NamespacedKey YACHT_GAME_OVER_KEY = key("yacht_game_over");
    // Peg solitaire
    public static final NamespacedKey PEG_PAWN_SET_KEY = key("peg_pawn_set");
    public static final NamespacedKey PEG_LAYOUT_KEY = key("peg_layout");
    public static final NamespacedKey PEG_STATE_CELLS_KEY = key("peg_state_cells");

    /**
     * refreshRecipes removes and re-adds the recipe under this key, so calling it again never
     * leaves two box recipes.
     */
    private static final NamespacedKey BOX_RECIPE_KEY = key("box_recipe");
    /** Same reach as the aimed-cell highlight. */
    private static final double CLICK_DISTANCE = 5.0;

    /**
     * These fields are null until onEnable assigns them, and the event and command handlers use
     * them without checking.
     */
    private PluginSettings settings;
    private BoardCommand boardCommand;
    private BoardPlacementListener boardPlacementListener;
    private BoardFrameInteraction boardFrameInteraction;
    /**
     * Kept because the chess click handler reopens this menu while a promotion is pending.
     */
    private PromotionMenu promotionMenu;

    private static NamespacedKey key(String name) {
        return new NamespacedKey(NAMESPACE, name);
    }

    /**
     * The order of steps matters. The settings must be loaded before the language is chosen and
     * before refreshRecipes checks crafting. Messages must be ready before createBoxItem asks it
     * for the item name.
     */
    @Override
    public void onEnable() {
        settings = new PluginSettings(this);
        settings.load();
        Messages.init(this);
        Messages.setLanguage(settings.getLanguage());
        // The map index must be initialised before the assets flag is read from it a few lines
        // below.
        MapIndexStore.initialize(this);
        BoardFrame.setMapIndexPlugin(this);
        // Bundled images are copied once; later starts keep what the server owner changed.
        if (!MapIndexStore.isAssetsInitialized()) {
            copyBundledImages();
            MapIndexStore.setAssetsInitialized(this, true);
        }

        PluginManager pluginManager = getServer().getPluginManager();
        // This class listens for its own two handlers, the block interaction and the frame
        // interaction that follow.
        pluginManager.registerEvents(this, this);
        pluginManager.registerEvents(new BoardMenu(this), this);
        pluginManager.registerEvents(new BoxMenu(this), this);
        pluginManager.registerEvents(new BoardGamesSettingsMenu(this), this);
        promotionMenu = new PromotionMenu(this);
        pluginManager.registerEvents(promotionMenu, this);
        pluginManager.registerEvents(new HighlightManager(this), this);

        boardCommand = new BoardCommand(this);
        boardPlacementListener = new BoardPlacementListener(this);
        boardFrameInteraction = new BoardFrameInteraction(this);
        // Runs after the settings are loaded, so the recipe exists only when crafting is enabled.
        refreshRecipes();
        // Maps are reconciled for each world before that world's frames are drawn.
        for (World world : getServer().getWorlds()) {
            BoardFrame.reconcileMaps(this, world);
            // Boards placed before this start get their pieces redrawn from the saved games, so no old display is left untracked.
            for (ItemFrame frame : world.getEntitiesByClass(ItemFrame.class)) {
                String type = frame.getPersistentDataContainer().get(BOARD_TYPE_KEY, PersistentDataType.STRING);
                // Yacht frames are attached to their own game object. Every other frame that has a
                // board type is drawn by BoardFrames, and item frames without a type are skipped.
                if ("yacht".equals(type)) YachtGame.forFrame(frame).attach(this, frame);
                else if (type != null) BoardFrames.renderBoardFrame(this, frame, type);
            }
        }
    }

    /** Copies every resource under Images/ of the plug-in's jar (or class folder) that the data folder lacks. */
    private void copyBundledImages() {
        try {
            // The code source is a folder when the plug-in runs from compiled classes and a jar
            // file otherwise. Each case lists the names differently below.
            File source = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            List<String> names = new ArrayList<>();
            if (source.isDirectory()) {
                Path root = source.toPath();
                // Files.walk throws when the folder has no Images directory. The catch at the end
                // logs the error, and nothing is copied. The stream is closed by
                // try-with-resources.
                try (Stream<Path> files = Files.walk(root.resolve("Images"))) {
                    files.filter(Files::isRegularFile)
                            .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(source)) {
                    // Only file entries whose names start with "Images/" are kept; directory
                    // entries are left out.
                    jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith("Images/"))
                            .forEach(e -> names.add(e.getName()));
                }
            }
            for (String name : names) {
                // The existence check keeps files already in the data folder, and saveResource is
                // told not to replace them either.
                if (!new File(getDataFolder(), name).exists()) saveResource(name, false);
            }
        } catch (Exception e) {
            // Any failure in listing or copying ends the whole copy with a single warning; images
            // copied before the failure stay in place.
            getLogger().warning("Failed to copy bundled images: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is not passed on, so aliases behave exactly like the main command.
        return boardCommand.onCommand(sender, command, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return boardCommand.onTabComplete(sender, command, args);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        boardPlacementListener.onPlayerInteract(event);
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Bukkit fires this event once for each hand. Accepting only the main hand keeps one click
        // from being handled twice, and frames are the only entities handled here.
        if (event.getHand() != EquipmentSlot.HAND || !(event.getRightClicked() instanceof ItemFrame frame)) {
            return;
        }
        if (BoxDisplays.isBoxDisplay(frame)) {
            // Cancelling stops the default frame interaction, so opening the box menu does not
            // also turn or change what the frame holds.
            event.setCancelled(true);
            BoxMenu.open(this, event.getPlayer(), frame);
            return;
        }
        // The placement listener may use the click and cancel the event. In that case the board
        // interaction below is skipped.
        boardPlacementListener.onBoardEggClickItemFrame(event);
        if (event.isCancelled()) {
            return;
        }
        boardFrameInteraction.handleInteraction(event, event.getPlayer(), frame);
    }

    // ── Settings and permissions ──

    public PluginSettings getSettings() {
        return settings;
    }

    public boolean isAdmin(CommandSender sender) {
        // Operators count as admins even without the permission node.
        return sender.isOp() || sender.hasPermission("boardgames.admin");
    }

    public boolean canRemoveBoards(Player player) {
        // When the setting allows it, any player may remove boards; otherwise only admins may.
        return settings.isPlayersCanRemoveBoards() || isAdmin(player);
    }

    public boolean canChangeGame(Player player) {
        // Follows the same rule as board removal, but is controlled by its own setting.
        return settings.isPlayersCanChangeGame() || isAdmin(player);
    }

    /** The box recipe is registered while crafting is enabled and removed while it is not. */
    public void refreshRecipes() {
        // The recipe is removed first every time, so switching crafting off leaves no recipe and
        // switching it on adds exactly one.
        Bukkit.removeRecipe(BOX_RECIPE_KEY);
        if (!settings.isCraftEnabled()) {
            return;
        }
        ShapedRecipe recipe = new ShapedRecipe(BOX_RECIPE_KEY, createBoxItem());
        // The recipe is eight oak planks in a ring around one item frame, and it gives the box
        // item.
        recipe.shape("PPP", "PFP", "PPP");
        recipe.setIngredient('P', Material.OAK_PLANKS);
        recipe.setIngredient('F', Material.ITEM_FRAME);
        Bukkit.addRecipe(recipe);
    }

    public boolean placeBoard(Player player, String type, Block block) {
        return boardPlacementListener.placeBoard(player, type, block);
    }

    // ── Frames and their displays ──

    public static int getBoardRotation(ItemFrame frame) {
        // This is read fresh from the frame on each call, so a rotation change takes effect on the
        // next click.
        return frame.getPersistentDataContainer().getOrDefault(BOARD_ROTATION_KEY, PersistentDataType.INTEGER, 0);
    }

    public static int getBoardBorder(ItemFrame frame) {
        return frame.getPersistentDataContainer().getOrDefault(BOARD_BORDER_KEY, PersistentDataType.INTEGER, 0);
    }

    public static ItemStack createBoxItem() {
        // The box is an ordinary item frame item. It is told apart from other item frames only by
        // the byte flag under BOX_ITEM_KEY and by its display name.
        ItemStack item = new ItemStack(Material.ITEM_FRAME);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Messages.get("egg.boardGame"));
        meta.getPersistentDataContainer().set(BOX_ITEM_KEY, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public static void removePawnDisplaysForBoard(ItemFrame frame) {
        // Removes every entity in the frame's world tagged with this frame's UUID, not only the
        // entities close to the frame.
        removeTaggedEntities(frame, PAWN_BOARD_ID_KEY);
    }

    public static void removeYachtDisplaysForBoard(ItemFrame frame) {
        removeTaggedEntities(frame, DICE_BOARD_ID_KEY);
    }

    private static void removeTaggedEntities(ItemFrame frame, NamespacedKey key) {
        String boardId = frame.getUniqueId().toString();
        // The entity list is copied before entities are removed, so the loop never walks a list
        // that is being changed.
        for (Entity entity : new ArrayList<>(frame.getWorld().getEntities())) {
            // The match is on the UUID string. Entities without the key return null and are
            // skipped, because equals is called on the board id.
            if (boardId.equals(entity.getPersistentDataContainer().get(key, PersistentDataType.STRING))) {
                entity.remove();
            }
        }
    }

    /** Removes a board or a box with everything it shows; its scheduled AI work is dropped. */
    public static void removeBoard(ItemFrame frame) {
        // AI work is invalidated first, so no scheduled task draws on the board while its displays
        // and box are being removed.
        FrameAutoPlay.invalidateBoard(frame);
        BoxDisplays.clearBoard(frame);
        BoxDisplays.removeBox(frame);
    }

    public static void unregisterBoard(ItemFrame frame) {
        FrameRegistry.unregister(frame.getLocation());
    }

    /** Called before a new game: stops the frame's scheduled AI work and removes its pawns. */
    public static void resetBoardState(ItemFrame frame) {
        // After the generation advances, tasks scheduled for the old generation fail their
        // generation check, and the old pawns are then removed.
        FrameAutoPlay.advanceGeneration(frame);
        removePawnDisplaysForBoard(frame);
    }

    public static int getRenderGeneration(ItemFrame frame) {
        return FrameAutoPlay.currentGeneration(frame);
    }

    public static boolean isRenderGenerationCurrent(ItemFrame frame, int generation) {
        return FrameAutoPlay.isCurrentGeneration(frame, generation);
    }

    // ── Computer turns ──

    public static void startGame(JavaPlugin plugin, ItemFrame frame, ChessGame game, Player player) {
        FrameAutoPlay.scheduleChessAi(plugin, frame, game, player);
    }

    public static void startGame(JavaPlugin plugin, ItemFrame frame, ReversiGame game, Player player) {
        FrameAutoPlay.scheduleReversiAi(plugin, frame, game, player);
    }

    public static void startGame(JavaPlugin plugin, ItemFrame frame, DraughtsGame game, Player player) {
        FrameAutoPlay.scheduleDraughtsAi(plugin, frame, game, player);
    }

    public static void finishChessMove(Main main, ItemFrame frame, ChessGame game, Player player) {
        FrameAutoPlay.scheduleChessAi(main, frame, game, player);
    }

    // ── Aimed cell ──

    /**
     * The nearest board frame whose surface the player's eye ray meets within maxDistance, with
     * the cell hit on its unrotated image; null when none.
     */
    public static BoardHit raycastBoard(Player player, double maxDistance) {
        // Only a horizontal plane at the frame's height is tested, so boards are hit only when
        // they lie flat.
        Location eye = player.getEyeLocation();
        Vector dir = eye.getDirection();
        // A level gaze never meets a horizontal plane, and dividing by a zero y-component would
        // not give a distance.
        if (dir.getY() == 0) return null;
        BoardHit best = null;
        // Starting from maxDistance means only frames in range are kept, and each later hit must
        // be nearer than the best one so far.
        double bestDistance = maxDistance;
        for (Entity entity : eye.getWorld().getNearbyEntities(eye, maxDistance, maxDistance, maxDistance)) {
            if (!(entity instanceof ItemFrame frame) || !frame.isValid()) continue;
            PersistentDataContainer pdc = frame.getPersistentDataContainer();
            Integer rows = pdc.get(BOARD_ROWS_KEY, PersistentDataType.INTEGER);
            Integer cols = pdc.get(BOARD_COLS_KEY, PersistentDataType.INTEGER);
            if (!pdc.has(BOARD_TYPE_KEY, PersistentDataType.STRING) || rows == null || cols == null) continue;
            Location loc = frame.getLocation();
            // The eye direction is a unit vector, so this is the distance along the ray in blocks.
            // For example, an eye at y 65.62 looking down with y-direction -0.8 reaches a frame at
            // y 64.02 after 2.0 blocks.
            double distance = (loc.getY() - eye.getY()) / dir.getY();
            // A negative distance means the plane lies behind the eye, for example a board above a
            // player who is looking down.
            if (distance < 0 || distance > bestDistance) continue;
            // u and v run from 0 to 1 across the frame's block, along +x and +z.
            double u = eye.getX() + dir.getX() * distance - (loc.getX() - 0.5);
            double v = eye.getZ() + dir.getZ() * distance - (loc.getZ() - 0.5);
            // A ray that crosses the plane outside this frame's block belongs to some other spot,
            // so the frame is skipped.
            if (u < 0 || u >= 1 || v < 0 || v >= 1) continue;
            bestDistance = distance;
            // The point on the block becomes a board cell, taking the frame's rotation and border
            // into account.
            best = new BoardHit(frame, BoardFrame.toMapPixels(u, v, cols, rows,
                    getBoardRotation(frame), getBoardBorder(frame)));
        }
        return best;
    }

    /**
     * This holds the frame that was hit together with its cell. The cell array is stored as given
     * and returned as is, not copied.
     */
    public static final class BoardHit {
        private final ItemFrame frame;
        private final int[] uvCell;

        BoardHit(ItemFrame frame, int[] uvCell) {
            this.frame = frame;
            this.uvCell = uvCell;
        }

        public ItemFrame getFrame() { return frame; }

        /** {col, row} of the displayed board. */
        public int[] getUvCell() { return uvCell; }
    }

    /** The cell the player aims at on this frame, or null when the aim is elsewhere. */
    private static int[] aimedCell(Player player, ItemFrame frame) {
        // Raycasts within CLICK_DISTANCE. If a nearer board lies in front of this frame, the hit
        // belongs to that board and this click gives null.
        BoardHit hit = raycastBoard(player, CLICK_DISTANCE);
        if (hit == null || !hit.getFrame().getUniqueId().equals(frame.getUniqueId())) return null;
        return hit.getUvCell();
    }

    /** Visible target highlights; flipRows maps a logical row to the displayed one. */
    private List<Entity> showTargets(ItemFrame frame, List<int[]> targets, int size, boolean flipRows) {
        List<Entity> highlights = new ArrayList<>();
        int rotation = getBoardRotation(frame);
        for (int[] t : targets) {
            // With flipRows, logical row r is drawn at size - 1 - r. On an 8-wide board, row 0 is
            // drawn on displayed row 7.
            highlights.add(HighlightManager.spawnBlockDisplay(this, frame, t[0], flipRows ? size - 1 - t[1] : t[1],
                    size, size, rotation, Material.BLUE_STAINED_GLASS, true));
        }
        return highlights;
    }

    // ── Click handlers ──

    public void openTicTacToeGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        TicTacToeGame game = TicTacToeGame.forFrame(frame);
        int size = game.getGridSize();
        // The frame can show more cells than the current grid uses, so clicks outside the grid are
        // ignored.
        if (cell[0] >= size || cell[1] >= size) return;
        // The symbol is read before placing, so the pieces drawn are those of the player who made
        // this click.
        char symbol = game.getCurrentTurn();
        // A refused placement, such as one on an occupied cell, changes nothing and is not saved.
        if (!game.placePawn(cell[0], cell[1], size)) return;
        PieceSpawner spawner = PieceSpawner.forGame("tictactoe");
        if (spawner != null) {
            // The clicked cell is mapped back to the cell on the board image using rotation and
            // border. Pawns are stored under row * size + col; on a 3-wide grid, cell (2, 1) is
            // index 5.
            int[] at = BoardFrame.findCellForUv(cell[0], cell[1], size, size, getBoardRotation(frame), getBoardBorder(frame));
            game.putPawns(cell[1] * size + cell[0], spawner.spawnPieces(this, frame, at[0], at[1], size, size, symbol));
        }
        game.save(frame);
        if (game.isFinished()) {
            char winner = game.getWinner();
            // A winner of 'T' means a tie; any other symbol is announced as the winner.
            BoardFrame.messageNearbyPlayers(frame, winner == 'T'
                    ? Messages.get("ticTacToe.tie")
                    : Messages.get("game.winner", "winner", winner));
        }
    }

    public void openChessGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        ChessGame game = ChessGame.forFrame(frame);
        // While a promotion is waiting, any click on the board only reopens the promotion menu.
        if (game.hasPendingPromotion()) {
            promotionMenu.openPromotionMenu(player, frame, game);
            return;
        }
        ChessGame.GameState state = game.getGameState();
        // Clicks are ignored once the game has ended and while the computer is to move.
        if (state == ChessGame.GameState.CHECKMATE || state == ChessGame.GameState.STALEMATE || game.isAiToMove()) return;
        int lx = cell[0];
        // The displayed row is flipped to the game's own row numbering, the same way showTargets
        // flips it back.
        int ly = ChessGame.BOARD_SIZE - 1 - cell[1];
        // A click on a legal target of the selected piece plays the move. A promotion then waits
        // for the menu; otherwise the computer may reply.
        if (game.hasSelection() && game.isValidMove(lx, ly)) {
            game.movePiece(game.getSelectedLx(), game.getSelectedLy(), lx, ly, this, frame, player);
            if (game.hasPendingPromotion()) {
                promotionMenu.openPromotionMenu(player, frame, game);
            } else {
                finishChessMove(this, frame, game, player);
            }
            return;
        }
        // Any other click drops the old selection. It selects the clicked piece, with highlights
        // on its legal targets, only when that piece belongs to the player to move.
        game.clearSelection();
        if (!game.isCurrentPlayerPiece(lx, ly)) return;
        List<int[]> moves = game.getValidMoves(lx, ly);
        game.setSelection(lx, ly, moves, showTargets(frame, moves, ChessGame.BOARD_SIZE, true));
    }

    public void openDraughtsGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        DraughtsGame game = DraughtsGame.getForFrame(frame);
        // Clicks are ignored after the game ends, during the computer's turn and while a move is
        // still being animated.
        if (game.getGameState() != DraughtsGame.GameState.ONGOING || game.isAiTurn() || game.isAnimating()) return;
        int size = game.getBoardSize();
        int lx = cell[0];
        int ly = size - 1 - cell[1];
        if (game.hasSelection() && game.isValidMoveTarget(lx, ly)) {
            // The computer is scheduled from the callback, so it moves only after this move has
            // finished.
            game.executeMove(game.findSequence(lx, ly), this, frame, player,
                    () -> FrameAutoPlay.scheduleDraughtsAi(this, frame, game, player));
            return;
        }
        game.clearSelection();
        List<List<int[]>> sequences = game.getLegalMoves(lx, ly);
        if (sequences.isEmpty()) return;
        List<int[]> targets = new ArrayList<>();
        // Each sequence's last step holds its landing cell in elements 2 and 3, so a multi-jump is
        // highlighted only where it ends.
        for (List<int[]> sequence : sequences) {
            int[] last = sequence.get(sequence.size() - 1);
            targets.add(new int[]{last[2], last[3]});
        }
        game.setSelection(lx, ly, sequences, targets, showTargets(frame, targets, size, true));
    }

    public void openReversiGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        ReversiGame game = ReversiGame.forFrame(frame);
        if (game.getGameState() != ReversiGame.GameState.ONGOING || game.isAiToMove()) return;
        int col = cell[0];
        int row = ReversiGame.BOARD_SIZE - 1 - cell[1];
        // Reversi needs no selection: one click on a legal cell places a disc, and any other cell
        // is ignored.
        if (!game.isLegalMove(col, row)) return;
        game.placePawn(col, row, this, frame, player);
        // The computer's reply is scheduled right after the player's disc is placed.
        FrameAutoPlay.scheduleReversiAi(this, frame, game, player);
    }

    public void openLudoGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        // The cell is passed as displayed, without flipping rows. LudoGame compares it with its
        // own {col, row} cells and rolls the die when the click is on the centre.
        LudoGame.getForFrame(frame).handleClick(this, frame, player, cell);
    }

    public void openYachtGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        YachtGame.forFrame(frame).handleClick(this, frame, player, cell);
    }

    public void openPegSolitaireGame(Player player, ItemFrame frame) {
        int[] cell = aimedCell(player, frame);
        if (cell == null) return;
        PegSolitaireGame game = PegSolitaireGame.getOrCreate(frame);
        int x = cell[0];
        int y = cell[1];
        // Only cells that belong to the board's layout respond to clicks.
        if (!PegSolitaireGame.isPlayableCell(x, y, game.getLayout())) return;
        if (game.hasSelection() && game.isValidMove(x, y)) {
            game.movePeg(game.getSelectedX(), game.getSelectedY(), x, y, this, frame);
            return;
        }
        game.clearSelection();
        List<int[]> moves = game.findJumpMoves(x, y);
        if (moves.isEmpty()) return;
        // Rows are not flipped here, so peg cells are used in displayed order.
        game.select(x, y, moves, showTargets(frame, moves, game.getBoardSize(), false));
    }
}
