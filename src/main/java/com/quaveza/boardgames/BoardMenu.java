/*
 * Drives a 54-slot chest menu that lets a player configure the game board shown in an item frame.
 * openSession reads the frame's persistent data to build a per-player Session, picks the image
 * folder for the board type, and calls renderMenu, which draws a tab row, a separator row and the
 * content area for the current tab. Clicks are routed by tab: settings clicks go to the menu class
 * for the board type, while board and pawn clicks look up the file or folder name that renderMenu
 * stored in slotValues for the clicked slot. Sessions live in a static map keyed by player id, and
 * the reopening set lets renderMenu replace the open menu without the resulting close event
 * discarding the session. Before acting, each click and render checks that the frame still exists
 * and still holds the same board type.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.BoardFrame;
import com.quaveza.boardgames.board.BoardFrames;
import com.quaveza.boardgames.board.BorderConfig;
import com.quaveza.boardgames.board.BoxMenu;
import com.quaveza.boardgames.board.BoxRenderer;
import com.quaveza.boardgames.board.ChessBoard;
import com.quaveza.boardgames.board.ChessMenu;
import com.quaveza.boardgames.board.DraughtsBoard;
import com.quaveza.boardgames.board.DraughtsMenu;
import com.quaveza.boardgames.board.FeatureFlags;
import com.quaveza.boardgames.board.LudoBoard;
import com.quaveza.boardgames.board.LudoMenu;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PegSolitaireBoard;
import com.quaveza.boardgames.board.PegSolitaireGame;
import com.quaveza.boardgames.board.PegSolitaireMenu;
import com.quaveza.boardgames.board.ReversiBoard;
import com.quaveza.boardgames.board.ReversiMenu;
import com.quaveza.boardgames.board.TicTacToeBoard;
import com.quaveza.boardgames.board.TicTacToeMenu;
import com.quaveza.boardgames.board.TicTacToeGame;
import com.quaveza.boardgames.board.YachtBoard;
import com.quaveza.boardgames.board.YachtMenu;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Listener that must be registered for clicks and closes to reach the sessions; the static methods
 * can open and redraw menus without an instance, but click handling needs one for its plugin
 * reference.
 */
public class BoardMenu implements Listener {

    /**
     * A double chest of six rows of nine: slots 0 to 8 hold the tabs and close button, 9 to 17 the
     * iron-bar separator, and 18 to 53 the content area.
     */
    static final int MENU_SIZE = 54;
    /**
     * First content slot; clicks below it are tabs, the close button or ignored.
     */
    public static final int SLOT_CONTENT_START = 18;
    /**
     * Bottom row, fifth column; fillBackground leaves it empty so a settings menu can place its
     * own item there.
     */
    public static final int SLOT_LAUNCH = 49;

    private static final int SLOT_TAB_PARAMS = 0;
    private static final int SLOT_TAB_BOARD = 1;
    private static final int SLOT_TAB_PAWN = 2;
    private static final int SLOT_TAB_LAYOUT = 3;
    private static final int SLOT_CLOSE = 8;
    /**
     * Bottom-left and bottom-right corners, which fillBackground skips so the settings tab can
     * place its remove and change-game buttons.
     */
    private static final int SLOT_REMOVE_BOARD = 45;
    private static final int SLOT_CHANGE_GAME = 53;

    private final JavaPlugin plugin;

    /**
     * One session per player, shared by every BoardMenu instance and the static helpers; an entry
     * lives from openSession until the menu closes or the session fails validation.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();
    // Players whose menu is being reopened; their next close event keeps the session
    private static final Set<UUID> reopening = new HashSet<>();

    public BoardMenu(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Per-player menu state: frame and boardType are fixed when the session opens, while
     * folderPath, the tic-tac-toe settings and the pending fields can be rewritten afterwards.
     */
    public static final class Session {
        public final ItemFrame frame;
        public String folderPath;
        final String boardType;
        Tab currentTab = Tab.GAME_SETTINGS;
        public char startSymbol = 'X';
        public int gridSize = 3;
        public int winCondition = 3;
        public int[] pendingLudoTypes = null;
        public String pendingPegLayout = null;
        /**
         * Maps a content slot to the file, folder or layout name drawn there; it is cleared and
         * refilled on each render, so a click resolves against the menu that was drawn last.
         */
        public final Map<Integer, String> slotValues = new HashMap<>();

        Session(ItemFrame frame, String folderPath, String boardType) {
            this.frame = frame;
            this.folderPath = folderPath;
            this.boardType = boardType;
        }
    }

    /**
     * Tabs in the order of their slots, 0 to 3.
     */
    enum Tab { GAME_SETTINGS, BOARD, PAWN, LAYOUT }

    /**
     * Builds a fresh session and opens the menu on the settings tab; the folder path is derived
     * here per board type, and chess or an unknown type keeps the caller's folderPath.
     */
    public static void openSession(JavaPlugin plugin, Player player, ItemFrame frame, String folderPath) {
        String boardType = frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        if (boardType == null) boardType = "tictactoe";

        Session session = new Session(frame, folderPath, boardType);
        if ("tictactoe".equals(boardType)) {
            TicTacToeGame state = TicTacToeGame.forFrame(frame);
            session.startSymbol = state.getStartSymbol();
            // Outside premium builds the grid size and win length are pinned to 3 whatever the
            // frame stores, so the folder becomes the 3x3 one.
            session.gridSize = FeatureFlags.isPremiumBuild() ? state.getGridSize() : 3;
            session.winCondition = FeatureFlags.isPremiumBuild() ? state.getWinCondition() : 3;
            // The folder name follows the grid; a grid size of 5, for example, gives
            // Images/Board/TicTacToe/5x5.
            session.folderPath = "Images/Board/TicTacToe/" + session.gridSize + "x" + session.gridSize;
        } else if ("draughts".equals(boardType)) {
            // Only the english variant uses the 8x8 images; a missing key defaults to
            // international, and any other value also selects 10x10.
            session.folderPath = "english".equals(frame.getPersistentDataContainer()
                    .getOrDefault(Main.DRAUGHTS_VARIANT_KEY, PersistentDataType.STRING, "international"))
                    ? "Images/Board/Draughts/8x8" : "Images/Board/Draughts/10x10";
        } else if ("reversi".equals(boardType)) {
            session.folderPath = "Images/Board/Reversi";
        } else if ("ludo".equals(boardType)) {
            session.folderPath = "Images/Board/Ludo";
        } else if ("yacht".equals(boardType)) {
            session.folderPath = "Images/Board/Yacht";
        } else if ("pegsolitaire".equals(boardType)) {
            // The layout name doubles as the subfolder name, with English used when none is
            // stored.
            String layout = frame.getPersistentDataContainer()
                    .getOrDefault(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, "English");
            session.folderPath = "Images/Board/Peg Solitaire/" + layout;
            session.pendingPegLayout = layout;
        }

        // Any session this player already had is replaced.
        sessions.put(player.getUniqueId(), session);
        renderMenu(plugin, player, session);
    }

    /**
     * Every click in an inventory whose title matches the menu title is cancelled, so no item can
     * be taken or placed, even when the player has no session.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!event.getView().getTitle().equals(menuTitle())) return;
        event.setCancelled(true);

        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        // If the frame was removed or now holds another game, this drops the session and closes
        // the menu.
        if (!validateSession(player, session)) return;

        int slot = event.getRawSlot();
        // Raw slots of 54 or more lie in the player's own inventory below the menu; negative slots
        // are clicks outside the window.
        if (slot < 0 || slot >= MENU_SIZE) return;

        if (slot == SLOT_CLOSE) {
            player.closeInventory();
            return;
        }

        Tab tab = tabForSlot(slot);
        if (tab != null) {
            // A hidden tab leaves its slot empty, but a click there still maps to that tab, so it
            // is refused here.
            if (tab == Tab.PAWN && !supportsPawns(session)) return;
            if (tab == Tab.LAYOUT && !supportsLayout(session)) return;
            session.currentTab = tab;
            renderMenu(plugin, player, session);
            return;
        }

        // What remains below slot 18 is the separator row and the empty slots 4 to 7, where a
        // click does nothing.
        if (slot < SLOT_CONTENT_START) return;

        // Content clicks go to the handler for the tab that is currently drawn.
        switch (session.currentTab) {
            case GAME_SETTINGS -> handleGameClick(player, session, slot);
            case BOARD -> applyBoardImage(player, session, slot);
            case PAWN -> handlePawnClick(player, session, slot);
            case LAYOUT -> applyPegLayout(plugin, player, session, slot);
        }
    }

    /**
     * Ends the session when the player closes the menu, unless renderMenu has marked the player as
     * reopening.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!event.getView().getTitle().equals(menuTitle())) return;
        UUID uuid = event.getPlayer().getUniqueId();
        // remove returns true only when the mark was present, so one mark absorbs exactly one
        // close.
        if (reopening.remove(uuid)) return;
        sessions.remove(uuid);
    }

    /**
     * Maps the four tab slots to their tabs; any other slot gives null, which the click handler
     * reads as no tab.
     */
    private static Tab tabForSlot(int slot) {
        return switch (slot) {
            case SLOT_TAB_PARAMS -> Tab.GAME_SETTINGS;
            case SLOT_TAB_BOARD -> Tab.BOARD;
            case SLOT_TAB_PAWN -> Tab.PAWN;
            case SLOT_TAB_LAYOUT -> Tab.LAYOUT;
            default -> null;
        };
    }

    /**
     * Rebuilds the whole inventory from the session and opens it, so every change is shown by
     * rendering again rather than by editing the open view.
     */
    public static void renderMenu(JavaPlugin plugin, Player player, Session session) {
        if (!validateSession(player, session)) return;

        Inventory inv = Bukkit.createInventory(null, MENU_SIZE, menuTitle());
        // Slot values are rebuilt below; stale entries would let a click resolve to a name from
        // another tab.
        session.slotValues.clear();

        // Falls back to the settings tab when the current tab is not offered for this board type.
        if (session.currentTab == Tab.PAWN && !supportsPawns(session))
            session.currentTab = Tab.GAME_SETTINGS;
        if (session.currentTab == Tab.LAYOUT && !supportsLayout(session))
            session.currentTab = Tab.GAME_SETTINGS;

        // The active tab uses a different item than the inactive ones: a comparator instead of a
        // repeater here, an empty map instead of a filled one for the board tab.
        inv.setItem(SLOT_TAB_PARAMS, createItem(
                session.currentTab == Tab.GAME_SETTINGS ? Material.COMPARATOR : Material.REPEATER,
                Messages.get("menu.tabs.settings"), null));
        inv.setItem(SLOT_TAB_BOARD, createItem(
                session.currentTab == Tab.BOARD ? Material.MAP : Material.FILLED_MAP,
                Messages.get("menu.tabs.board"), null));
        if (supportsPawns(session)) {
            inv.setItem(SLOT_TAB_PAWN, createItem(
                    session.currentTab == Tab.PAWN ? Material.ITEM_FRAME : Material.PAINTING,
                    Messages.get("menu.tabs.pawn"), null));
        }
        if (supportsLayout(session)) {
            inv.setItem(SLOT_TAB_LAYOUT, createItem(
                    session.currentTab == Tab.LAYOUT ? Material.COMPASS : Material.CLOCK,
                    Messages.get("menu.tabs.layout"), null));
        }
        inv.setItem(SLOT_CLOSE, createItem(Material.STRUCTURE_VOID, Messages.get("menu.close"), null));

        // Row two, slots 9 to 17, is a fixed separator.
        for (int i = 9; i <= 17; i++) {
            inv.setItem(i, createItem(Material.IRON_BARS, Messages.get("menu.separator"), null));
        }

        switch (session.currentTab) {
            case GAME_SETTINGS -> {
                fillBackground(inv);
                inv.setItem(SLOT_REMOVE_BOARD, createItem(Material.BARRIER, Messages.get("menu.removeBoard"), null));
                inv.setItem(SLOT_CHANGE_GAME, createGlowItem(Material.ITEM_FRAME, Messages.get("boxMenu.changeGame")));
                // The menu class for the board type places its own items over the gray background.
                if ("tictactoe".equals(session.boardType)) {
                    TicTacToeMenu.populateMenu(inv, session);
                } else if ("chess".equals(session.boardType)) {
                    ChessMenu.populateMenu(inv, session);
                } else if ("draughts".equals(session.boardType)) {
                    DraughtsMenu.populateMenu(inv, session);
                } else if ("reversi".equals(session.boardType)) {
                    ReversiMenu.populateMenu(inv, session);
                } else if ("ludo".equals(session.boardType)) {
                    LudoMenu.populateMenu(inv, session);
                } else if ("yacht".equals(session.boardType)) {
                    YachtMenu.populateMenu(inv, session);
                } else if ("pegsolitaire".equals(session.boardType)) {
                    PegSolitaireMenu.populateMenu(inv, session);
                }
            }
            case BOARD -> addImageTabs(plugin, inv, session);
            case PAWN -> addFolderTabs(plugin, inv, session);
            case LAYOUT -> addLayoutTabs(inv, session);
        }

        // Must be set before openInventory. Opening a new inventory closes the current menu, and
        // that close event has to find the mark, or it would delete the session being rendered.
        // With no menu open there is no such close, so the mark is dropped after it.
        reopening.add(player.getUniqueId());
        player.openInventory(inv);
        reopening.remove(player.getUniqueId());
    }

    /**
     * Fills content slots 18 to 53 with gray panes, skipping 45, 49 and 53 so those can hold
     * buttons.
     */
    private static void fillBackground(Inventory inv) {
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, ChatColor.DARK_GRAY + " ", null);
        for (int i = SLOT_CONTENT_START; i < MENU_SIZE; i++) {
            if (i != SLOT_REMOVE_BOARD && i != SLOT_LAUNCH && i != SLOT_CHANGE_GAME) {
                inv.setItem(i, filler);
            }
        }
    }

    /**
     * Every board type except yacht has a pawn tab.
     */
    private static boolean supportsPawns(Session session) {
        return !"yacht".equals(session.boardType);
    }

    private static boolean supportsLayout(Session session) {
        return false;
    }

    /**
     * Ends every session tied to the given frame and closes the menu for each such player who has
     * it open. The player ids are collected into a list first, because removing from a HashMap
     * while streaming over it throws ConcurrentModificationException.
     */
    public static void clearSessionsFor(ItemFrame frame) {
        if (frame == null) return;
        UUID frameId = frame.getUniqueId();
        for (UUID uuid : sessions.entrySet().stream()
                .filter(e -> e.getValue().frame.getUniqueId().equals(frameId))
                .map(Map.Entry::getKey)
                .toList()) {
            sessions.remove(uuid);
            // A leftover mark would otherwise absorb this player's next close.
            reopening.remove(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.getOpenInventory().getTitle().equals(menuTitle())) {
                player.closeInventory();
            }
        }
    }

    /**
     * Accepts a session only when its frame entity is still valid and its stored board type equals
     * the type the session was opened with; otherwise the player is reset. A frame with no stored
     * type fails, because equals returns false for null.
     */
    private static boolean validateSession(Player player, Session session) {
        if (session == null || !session.frame.isValid()) {
            resetSession(player);
            return false;
        }
        String storedType = session.frame.getPersistentDataContainer().get(Main.BOARD_TYPE_KEY, PersistentDataType.STRING);
        if (!session.boardType.equals(storedType)) {
            resetSession(player);
            return false;
        }
        return true;
    }

    /**
     * The session and the reopening mark are dropped before closing, so the close event that
     * follows has nothing left to keep.
     */
    private static void resetSession(Player player) {
        UUID uuid = player.getUniqueId();
        sessions.remove(uuid);
        reopening.remove(uuid);
        if (player.getOpenInventory().getTitle().equals(menuTitle())) {
            player.closeInventory();
        }
    }

    /**
     * The remove and change-game buttons are shared by all games; any other settings slot goes to
     * the menu class for the board type, and an unknown type ignores the click.
     */
    private void handleGameClick(Player player, Session session, int slot) {
        if (slot == SLOT_REMOVE_BOARD) { removeBoard(player, session); return; }
        if (slot == SLOT_CHANGE_GAME) { changeGame(player, session); return; }
        if ("tictactoe".equals(session.boardType)) {
            TicTacToeMenu.handleClick(plugin, player, session, slot);
        } else if ("chess".equals(session.boardType)) {
            ChessMenu.handleClick(plugin, player, session, slot);
        } else if ("draughts".equals(session.boardType)) {
            DraughtsMenu.handleClick(plugin, player, session, slot);
        } else if ("reversi".equals(session.boardType)) {
            ReversiMenu.handleClick(plugin, player, session, slot);
        } else if ("ludo".equals(session.boardType)) {
            LudoMenu.handleClick(plugin, player, session, slot);
        } else if ("yacht".equals(session.boardType)) {
            YachtMenu.handleClick(plugin, player, session, slot);
        } else if ("pegsolitaire".equals(session.boardType)) {
            PegSolitaireMenu.onClick(plugin, player, session, slot);
        }
    }

    private void removeBoard(Player player, Session session) {
        // The permission check only applies when the plugin is a Main; with any other plugin type
        // it is skipped.
        if (plugin instanceof Main m && !m.canRemoveBoards(player)) {
            player.sendMessage(Messages.get("menu.noRemovePermission"));
            player.closeInventory();
            return;
        }
        ItemFrame frame = session.frame;
        if (!frame.isValid()) { player.closeInventory(); return; }

        // Game state is cleared while the frame is still valid, before the board is removed.
        clearBoardState(session);

        // Gives back the item that places this board type; outside premium builds only tic-tac-toe
        // and chess return one, and every other type gives nothing.
        ItemStack egg = switch (session.boardType) {
            case "tictactoe" -> TicTacToeBoard.createEgg(plugin);
            case "chess" -> ChessBoard.createEggItem(plugin);
            case "draughts" -> FeatureFlags.isPremiumBuild() ? DraughtsBoard.createEggItem(plugin) : null;
            case "reversi" -> FeatureFlags.isPremiumBuild() ? ReversiBoard.createEggItem(plugin) : null;
            case "ludo" -> FeatureFlags.isPremiumBuild() ? LudoBoard.createEggItem(plugin) : null;
            case "yacht" -> FeatureFlags.isPremiumBuild() ? YachtBoard.createEgg(plugin) : null;
            case "pegsolitaire" -> FeatureFlags.isPremiumBuild() ? PegSolitaireBoard.createEggItem(plugin) : null;
            default -> null;
        };

        // An egg that a full inventory can't hold is dropped at the player's feet.
        if (egg != null) player.getInventory().addItem(egg).values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        // Closing first lets onInventoryClose drop this player's session before the frame goes
        // away.
        player.closeInventory();
        Main.removeBoard(frame);
        player.sendMessage(Messages.get("menu.boardRemoved"));
    }

    /**
     * Replaces the board with a box on the same support block and opens the box menu on it.
     * Rotation and support block are read before the frame is removed, since both come from it.
     */
    private void changeGame(Player player, Session session) {
        if (plugin instanceof Main m && !m.canChangeGame(player)) {
            player.sendMessage(Messages.get("menu.noChangePermission"));
            player.closeInventory();
            return;
        }
        ItemFrame frame = session.frame;
        if (!frame.isValid()) { player.closeInventory(); return; }
        int boardRotation = Main.getBoardRotation(frame);
        // The box is spawned on the frame's support block.
        Block supportBlock = BoardFrame.getSupportBlock(frame);
        clearBoardState(session);
        player.closeInventory();
        Main.removeBoard(frame);
        // With a plugin that is not a Main, the board is still removed but no box replaces it.
        if (plugin instanceof Main m) {
            ItemFrame newFrame = BoxRenderer.spawnBox(plugin, supportBlock, boardRotation);
            // When spawnBox returns null, the player is left with no menu open.
            if (newFrame != null) BoxMenu.open(m, player, newFrame);
        }
    }

    private void clearBoardState(Session session) {
        BoardFrames.resetBoardFrame(session.frame, session.boardType);
    }

    /**
     * Lists the .png files in the session folder under the plugin's data folder that pass the
     * board image check, one filled map per file from slot 18. The image stored on the frame
     * glows, with Default.png assumed when none is stored. At most 36 files are shown, since the
     * loop stops at slot 54.
     */
    private static void addImageTabs(JavaPlugin plugin, Inventory inv, Session session) {
        File[] files = new File(plugin.getDataFolder(), session.folderPath)
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".png")
                        && BoardFrame.isValidBoardImage(new File(dir, name)));
        // listFiles returns null when the folder is missing or unreadable, and the tab then stays
        // empty.
        if (files == null) return;

        String current = session.frame.getPersistentDataContainer()
                .getOrDefault(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
        int slot = SLOT_CONTENT_START;

        for (File file : files) {
            if (slot >= MENU_SIZE) break;
            // The label drops the four-character extension, so Wood.png shows as Wood.
            String label = ChatColor.WHITE + file.getName().substring(0, file.getName().length() - 4);
            inv.setItem(slot, file.getName().equals(current)
                    ? createGlowItem(Material.FILLED_MAP, label)
                    : createItem(Material.FILLED_MAP, label, null));
            session.slotValues.put(slot++, file.getName());
        }
    }

    /**
     * Draws one bundle per subfolder of this board type's pawn folder, with the current pawn set
     * glowing. File.listFiles gives no guaranteed order, so slotValues is what ties each click to
     * the name drawn in that slot.
     */
    private static void addFolderTabs(JavaPlugin plugin, Inventory inv, Session session) {
        String folder = BoardFrames.pawnFolderFor(session.boardType);
        File[] subFolders = new File(plugin.getDataFolder(), folder).listFiles(File::isDirectory);
        if (subFolders == null) return;

        String current = currentFolder(session);
        int slot = SLOT_CONTENT_START;

        for (File sub : subFolders) {
            if (slot >= MENU_SIZE) break;
            String label = ChatColor.WHITE + sub.getName();
            inv.setItem(slot, sub.getName().equals(current)
                    ? createGlowItem(Material.BUNDLE, label)
                    : createItem(Material.BUNDLE, label, null));
            session.slotValues.put(slot++, sub.getName());
        }
    }

    private static String currentFolder(Session session) {
        return BoardFrames.getPawnSet(session.frame, session.boardType);
    }

    /**
     * Checks the file again on click, since the disk may have changed after the menu was drawn. It
     * then loads the file as a map for the board's rotation, puts it in the frame, and stores the
     * image name, border width and map id in the frame's data.
     */
    private void applyBoardImage(Player player, Session session, int slot) {
        String fileName = session.slotValues.get(slot);
        if (fileName == null) return;

        File file = new File(plugin.getDataFolder(), session.folderPath + "/" + fileName);
        if (!BoardFrame.isValidBoardImage(file)) {
            player.sendMessage(Messages.get("menu.invalidBoardImage", "file", fileName));
            return;
        }

        try {
            int boardRotation = Main.getBoardRotation(session.frame);
            ItemStack mapItem = BoardFrame.loadMapItem(session.frame.getWorld(), file, boardRotation);
            session.frame.setItem(mapItem, false);
            BoardFrame.setFrameRotation(session.frame, Rotation.NONE);

            PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
            pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, fileName);
            // The border width comes from BorderConfig for this folder and file, with the frame's
            // current width, or 0 when none is stored, passed as the fallback.
            pdc.set(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER,
                    BorderConfig.getBorderWidth(plugin, session.folderPath, fileName,
                            pdc.getOrDefault(Main.BOARD_BORDER_KEY, PersistentDataType.INTEGER, 0)));

            Integer mapId = BoardFrame.getMapId(mapItem);
            // The map id is stored only when the item yields one.
            if (mapId != null) pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mapId);

            // The board frame is redrawn after its data is updated, then the menu is redrawn so
            // the new image glows.
            updateFrame(session);
            renderMenu(plugin, player, session);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to apply board image: " + e.getMessage());
            player.sendMessage(Messages.get("menu.boardApplyFailed"));
        }
    }

    private void updateFrame(Session session) {
        BoardFrames.renderBoardFrame(plugin, session.frame, session.boardType);
    }

    /**
     * Redraws the menu only when setPawnSet reports success.
     */
    private void handlePawnClick(Player player, Session session, int slot) {
        String folderName = session.slotValues.get(slot);
        if (folderName == null) return;
        if (BoardFrames.setPawnSet(plugin, player, session.frame, session.boardType, folderName)) {
            renderMenu(plugin, player, session);
        }
    }

    /**
     * Draws one entry per layout in PegSolitaireBoard.LAYOUTS from slot 18; the stored layout
     * shows as a glowing green filled map, the others as plain maps.
     */
    private static void addLayoutTabs(Inventory inv, Session session) {
        String current = PegSolitaireMenu.getStoredLayout(session.frame.getPersistentDataContainer());
        int slot = SLOT_CONTENT_START;
        for (String layout : PegSolitaireBoard.LAYOUTS) {
            boolean active = layout.equals(current);
            String label = Messages.getPlain("menu.layoutBoard", "layout", layout);
            inv.setItem(slot, active
                    ? createGlowItem(Material.FILLED_MAP, ChatColor.GREEN + label)
                    : createItem(Material.MAP, ChatColor.WHITE + label, null));
            session.slotValues.put(slot++, layout);
        }
    }

    /**
     * Choosing the stored layout again does nothing. Otherwise the layout is stored, the session
     * folder moves to that layout's subfolder, the board state is reset, and the layout's
     * Default.png is loaded when it exists. The peg game is then reset, saved and its pawns
     * refreshed before the menu is redrawn.
     */
    private void applyPegLayout(JavaPlugin plugin, Player player, Session session, int slot) {
        String layout = session.slotValues.get(slot);
        if (layout == null) return;

        PersistentDataContainer pdc = session.frame.getPersistentDataContainer();
        if (layout.equals(PegSolitaireMenu.getStoredLayout(pdc))) return;

        pdc.set(Main.PEG_LAYOUT_KEY, PersistentDataType.STRING, layout);
        PegSolitaireBoard.storeLayout(plugin, session.frame, layout, "Default.png");
        session.folderPath = "Images/Board/Peg Solitaire/" + layout;

        Main.resetBoardState(session.frame);

        try {
            File defaultImg = new File(plugin.getDataFolder(),
                    "Images/Board/Peg Solitaire/" + layout + "/Default.png");
            // Without a Default.png the frame keeps its current map and image data.
            if (defaultImg.exists()) {
                ItemStack mapItem = BoardFrame.loadMapItem(session.frame.getWorld(), defaultImg);
                session.frame.setItem(mapItem, false);
                pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, "Default.png");
                pdc.set(Main.BOARD_FOLDER_KEY, PersistentDataType.STRING, "Images/Board/Peg Solitaire/" + layout);
                Integer mapId = BoardFrame.getMapId(mapItem);
                if (mapId != null) pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, mapId);
            }
        } catch (Exception e) {
            // The game reset below still runs after a failure here.
            plugin.getLogger().warning("Failed to apply peg solitaire layout: " + e.getMessage());
        }

        PegSolitaireGame game = PegSolitaireGame.getOrCreate(session.frame);
        game.resetBoard(layout);
        game.saveState(session.frame);
        game.refreshPawns(plugin, session.frame);

        renderMenu(plugin, player, session);
    }

    /**
     * Builds a named menu item with an optional single gray lore line. For bundles the additional
     * tooltip is hidden, so only the name shows.
     */
    public static ItemStack createItem(Material material, String name, String lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (material == Material.BUNDLE) {
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        }
        if (lore != null) meta.setLore(List.of(ChatColor.GRAY + lore));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Marks the selected entry by adding an enchantment, which gives the item a glint, and hides
     * the enchantment line so only the glint shows.
     */
    public static ItemStack createGlowItem(Material material, String name) {
        ItemStack item = createItem(material, name, null);
        ItemMeta meta = item.getItemMeta();
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Clicks and closes are matched to this menu by title alone, so any other inventory with the
     * same title is handled as this menu.
     */
    private static String menuTitle() {
        return Messages.getPlain("menu.title");
    }

}
