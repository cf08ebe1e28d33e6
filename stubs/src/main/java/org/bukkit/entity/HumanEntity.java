// Stand-in for the Paper server API (BoardGames host stand-in): a human: inventory, open inventory view, game mode.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    private final Inventory crafting;
    private InventoryView openView;
    private InventoryView closing;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(World world, Location location, UUID uuid, String name) {
        super(world, location, uuid);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.crafting = new Inventory(this, 5, InventoryType.CRAFTING, null);
    }

    @Override
    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    public GameMode getGameMode() { return gameMode; }

    /** The open view; when no inventory is open, the player's own crafting view (title "Crafting"). */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, inventory, this);
    }

    /** Closes any open view first (firing InventoryCloseEvent), then opens this inventory above the player's own. */
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        InventoryView view = new InventoryView(inv, inventory, this);
        openView = view;
        inv.addViewerStandIn(this);
        return view;
    }

    /** Fires InventoryCloseEvent for the open view, then closes it. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null || view == closing) return;
        closing = view;
        try {
            getServer().getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = null;
        }
        view.getTopInventory().removeViewerStandIn(this);
        if (openView == view) openView = null;
    }
}
