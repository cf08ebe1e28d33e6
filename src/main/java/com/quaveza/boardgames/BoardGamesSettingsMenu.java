/*
 * Shows a 54-slot chest menu with three tabs (language, commands, gameplay) where clicks change
 * plugin settings. open puts the player on the language tab and builds the inventory, and render
 * redraws it from the current PluginSettings and the player's entry in the static tab map.
 * onInventoryClick recognizes the menu only by its title and cancels every click there. It then
 * either switches tab or changes a setting, and redraws the same top inventory. The tab map is
 * static and keyed by player UUID, so it is shared by every instance and by the static helpers.
 */
package com.quaveza.boardgames;

import com.quaveza.boardgames.board.MenuItems;
import com.quaveza.boardgames.board.Messages;
import com.quaveza.boardgames.board.PluginSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class BoardGamesSettingsMenu implements Listener {
    private static final int SIZE = 54;
    private static final int SLOT_TAB_LANGUAGE = 0;
    private static final int SLOT_TAB_COMMANDS = 1;
    private static final int SLOT_TAB_GAMEPLAY = 2;
    private static final int SLOT_CLOSE = 8;
    /**
     * Language buttons take slots 19 to 25, the third row of the chest, one per code in this
     * order.
     */
    private static final LanguageOption[] LANGUAGES = {
        new LanguageOption("fr", "Français", 19),
        new LanguageOption("en", "English", 20),
        new LanguageOption("es", "Español", 21),
        new LanguageOption("de", "Deutsch", 22),
        new LanguageOption("pt", "Português", 23),
        new LanguageOption("it", "Italiano", 24),
        new LanguageOption("nl", "Nederlands", 25)
    };
    /**
     * Command slots (20, 21, 23, 24) and gameplay slots (20, 22, 24) reuse numbers that also hold
     * language buttons, so a slot alone is ambiguous and the click handler always checks the tab
     * first.
     */
    private static final int SLOT_GIVE = 20;
    private static final int SLOT_DELETE = 21;
    private static final int SLOT_HELP = 23;
    private static final int SLOT_SETTINGS = 24;
    private static final int SLOT_CRAFT = 20;
    private static final int SLOT_CHANGE_GAME = 22;
    private static final int SLOT_REMOVE = 24;
    /**
     * Holds the tab each player last chose; readers fall back to LANGUAGE when a player has no
     * entry.
     */
    private static final Map<UUID, Tab> tabs= new HashMap<>();
    private final Main plugin;

    enum Tab {
        LANGUAGE,
        COMMANDS,
        GAMEPLAY
    }

    BoardGamesSettingsMenu(Main plugin) {
        this.plugin = plugin;
    }

    public static void open(Main plugin, Player player) {
        // Opening always resets the player to the language tab, whatever tab they left on before.
        tabs.put(player.getUniqueId(), Tab.LANGUAGE);
        // The title is what onInventoryClick uses to recognize this menu, so it must be a string
        // isMenuTitle accepts.
        Inventory inventory = Bukkit.createInventory(null, SIZE, menuTitle());
        render(plugin, player, inventory);
        player.openInventory(inventory);
    }

    private static String menuTitle() {
        return Messages.getPlain("settings.title");
    }

    /**
     * Row 0 holds the tab buttons and the close button, row 1 is filled with bars, and the body
     * below depends on the selected tab.
     */
    private static void render(Main plugin, Player player, Inventory inventory) {
        PluginSettings settings = plugin.getSettings();
        Tab tab = tabs.getOrDefault(player.getUniqueId(), Tab.LANGUAGE);
        // Clearing is required because tabs use different slots, for example switching from
        // language to commands would otherwise leave the language book in slot 25.
        inventory.clear();

        inventory.setItem(SLOT_TAB_LANGUAGE, createTabItem(tab, Tab.LANGUAGE, Material.ENCHANTED_BOOK, Material.WRITABLE_BOOK, Messages.get("settings.language")));
        inventory.setItem(SLOT_TAB_COMMANDS, createTabItem(tab, Tab.COMMANDS, Material.COMMAND_BLOCK, Material.REDSTONE, Messages.get("settings.tabs.commands")));
        inventory.setItem(SLOT_TAB_GAMEPLAY, createTabItem(tab, Tab.GAMEPLAY, Material.CRAFTING_TABLE, Material.OAK_PLANKS, Messages.get("settings.tabs.gameplay")));
        inventory.setItem(SLOT_CLOSE, MenuItems.createItem(Material.STRUCTURE_VOID, Messages.get("settings.close"), null));
        fillBorder(inventory);

        switch (tab) {
            case LANGUAGE:
                for (LanguageOption language : LANGUAGES) {
                    inventory.setItem(language.getSlot(), createLanguageItem(language, settings.getLanguage()));
                }
                break;
            case COMMANDS:
                inventory.setItem(SLOT_GIVE, createStatusItem(Messages.get("settings.commandGive"), settings.isGiveForPlayers()));
                inventory.setItem(SLOT_DELETE, createStatusItem(Messages.get("settings.commandDelete"), settings.isDeleteForPlayers()));
                inventory.setItem(SLOT_HELP, createStatusItem(Messages.get("settings.commandHelp"), settings.isHelpForPlayers()));
                inventory.setItem(SLOT_SETTINGS, createStatusItem(Messages.get("settings.commandSettings"), settings.isSettingsForPlayers()));
                break;
            case GAMEPLAY:
                inventory.setItem(SLOT_CRAFT, createToggleItem(Material.CRAFTING_TABLE, Messages.get("settings.craft"), settings.isCraftEnabled()));
                inventory.setItem(SLOT_CHANGE_GAME, createToggleItem(Material.FILLED_MAP, Messages.get("settings.changeGame"), settings.isPlayersCanChangeGame()));
                inventory.setItem(SLOT_REMOVE, createToggleItem(Material.IRON_AXE, Messages.get("settings.removeBoards"), settings.isPlayersCanRemoveBoards()));
                break;
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        if (!isMenuTitle(title)) {
            return;
        }
        // The click is cancelled before any other check, so items cannot be taken out of the menu
        // even when the handler returns early.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Permission is checked on every click: when settings are not open to players, only admins
        // get past this point.
        if (!this.plugin.getSettings().isSettingsForPlayers() && !this.plugin.isAdmin(player)) {
            player.sendMessage(Messages.get("settings.noPermission"));
            player.closeInventory();
            return;
        }
        PluginSettings settings = this.plugin.getSettings();
        // Raw slots 0 to 53 are the menu itself; clicks in the player's own inventory have higher
        // raw numbers, reach the default branch, match no slot and do nothing.
        switch (event.getRawSlot()) {
            case SLOT_TAB_LANGUAGE:
                tabs.put(player.getUniqueId(), Tab.LANGUAGE);
                render(this.plugin, player, event.getView().getTopInventory());
                return;
            case SLOT_TAB_COMMANDS:
                tabs.put(player.getUniqueId(), Tab.COMMANDS);
                render(this.plugin, player, event.getView().getTopInventory());
                return;
            case SLOT_TAB_GAMEPLAY:
                tabs.put(player.getUniqueId(), Tab.GAMEPLAY);
                render(this.plugin, player, event.getView().getTopInventory());
                return;
            case SLOT_CLOSE:
                player.closeInventory();
                return;
            default:
                Tab tab = tabs.getOrDefault(player.getUniqueId(), Tab.LANGUAGE);
                int slot = event.getRawSlot();
                // On the language tab a click on a filler or empty slot finds no code and is
                // ignored.
                if (tab == Tab.LANGUAGE) {
                    String language = findLanguageCode(slot);
                    if (language == null) {
                        return;
                    }
                    settings.setLanguage(language);
                    // Messages is switched before rendering, so the redrawn items use the new
                    // language, while the open view keeps the title it was created with.
                    Messages.setLanguage(settings.getLanguage());
                    render(this.plugin, player, event.getView().getTopInventory());
                    player.updateInventory();
                    return;
                }
                if (tab == Tab.COMMANDS && slot == SLOT_GIVE) {
                    settings.toggleGiveForPlayers();
                } else if (tab == Tab.COMMANDS && slot == SLOT_DELETE) {
                    settings.toggleDeleteForPlayers();
                } else if (tab == Tab.COMMANDS && slot == SLOT_HELP) {
                    settings.toggleHelpForPlayers();
                } else if (tab == Tab.COMMANDS && slot == SLOT_SETTINGS) {
                    settings.toggleSettingsForPlayers();
                } else if (tab == Tab.GAMEPLAY && slot == SLOT_CRAFT) {
                    settings.toggleCraftEnabled();
                    // Recipes are refreshed right after the craft toggle so they reflect the new
                    // state.
                    this.plugin.refreshRecipes();
                } else if (tab == Tab.GAMEPLAY && slot == SLOT_CHANGE_GAME) {
                    settings.togglePlayersCanChangeGame();
                } else if (tab == Tab.GAMEPLAY && slot == SLOT_REMOVE) {
                    settings.togglePlayersCanRemoveBoards();
                } else {
                    // Unmatched slots return here without redrawing or updating the inventory.
                    return;
                }
                // Only a change that was applied reaches this redraw, which shows the new value on
                // the clicked item.
                render(this.plugin, player, event.getView().getTopInventory());
                player.updateInventory();
                return;
        }
    }

    /**
     * Command permissions use a lime dye with the "players" detail when enabled and a red dye with
     * the "admin only" detail when disabled.
     */
    private static ItemStack createStatusItem(String name, boolean enabled) {
        return createToggleItemWithDetail(enabled ? Material.LIME_DYE : Material.RED_DYE, name, enabled, enabled ? Messages.get("settings.players") : Messages.get("settings.adminOnly"));
    }

    /**
     * Gameplay toggles keep their own material and only change the enabled or disabled detail
     * text.
     */
    private static ItemStack createToggleItem(Material material, String name, boolean enabled) {
        return createToggleItemWithDetail(material, name, enabled, enabled ? Messages.get("settings.enabled") : Messages.get("settings.disabled"));
    }

    private static ItemStack createToggleItemWithDetail(Material material, String name, boolean enabled, String detail) {
        return MenuItems.createSettingItem(material, name, enabled, detail);
    }

    private static ItemStack createItem(Material material, String name, String lore) {
        return MenuItems.createItem(material, name, lore);
    }

    /**
     * The tab button shows the active material only when it is the tab being displayed.
     */
    private static ItemStack createTabItem(Tab current, Tab target, Material active, Material inactive, String label) {
        return MenuItems.createToggleItem(current == target, active, inactive, label);
    }

    /**
     * Slots 9 to 17 are the whole second row, separating the tab buttons from the tab body.
     */
    private static void fillBorder(Inventory inventory) {
        ItemStack filler = MenuItems.createItem(Material.IRON_BARS, ChatColor.DARK_GRAY + " ", null);
        for (int slot = 9; slot <= 17; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    private static ItemStack createLanguageItem(LanguageOption language, String currentLanguage) {
        // The match ignores case, so a stored language of "EN" still highlights English.
        boolean selected = language.getCode().equalsIgnoreCase(currentLanguage);
        String color = selected ? ChatColor.GREEN.toString() : ChatColor.YELLOW.toString();
        String name = color + language.label();
        // The lore shows the stored language code, not its label, for example "fr" rather than
        // Français.
        return createItem(selected ? Material.ENCHANTED_BOOK : Material.BOOK, name, Messages.get("settings.current", "value", currentLanguage));
    }

    /**
     * A linear scan over the seven options returns the code whose slot matches, or null when no
     * language button is there.
     */
    private static String findLanguageCode(int slot) {
        for (LanguageOption language : LANGUAGES) {
            if (language.getSlot() == slot) {
                return language.getCode();
            }
        }
        return null;
    }

    // Accepts the current title as well as the localized variants of it
    private static boolean isMenuTitle(String title) {
        // The title for the current language is checked first, then the fixed localized titles, so
        // a view opened before a language change is still recognized.
        return title.equals(menuTitle())
            || title.equals("BoardGames Settings")
            || title.equals("Réglages BoardGames")
            || title.equals("Reglages BoardGames")
            || title.equals("Ajustes de BoardGames")
            || title.equals("Ajustes BoardGames")
            || title.equals("BoardGames Einstellungen")
            || title.equals("BoardGames-Einstellungen")
            || title.equals("Configuracoes BoardGames")
            || title.equals("Configurações BoardGames")
            || title.equals("Impostazioni BoardGames")
            || title.equals("BoardGames Instellingen");
    }

    /**
     * getCode and getSlot return the same values as the record's own code() and slot() accessors.
     */
    record LanguageOption(String code, String label, int slot) {
        public String getCode() {
            return code;
        }

        public int getSlot() {
            return slot;
        }
    }
}
