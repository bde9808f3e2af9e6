/*
 * Stand-in for the server API's human entity: a named entity with an inventory of its own that
 * may have another inventory open.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;

    public HumanEntity(Location location) { super(location); }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getOpenInventory() { return openInventory != null ? openInventory : inventory; }

    public void openInventory(Inventory inv) {
        closeInventory();
        openInventory = inv;
        inv.getViewers().add(this);
    }

    public void closeInventory() {
        if (openInventory != null) openInventory.getViewers().remove(this);
        openInventory = null;
    }
}
