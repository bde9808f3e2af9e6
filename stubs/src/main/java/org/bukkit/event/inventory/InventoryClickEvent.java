/*
 * Stand-in for the server API's inventory click: who clicked which raw slot of which inventory.
 * The view is the clicked inventory itself here.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot) {
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
    public Inventory getView() { return inventory; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return rawSlot >= 0 && rawSlot < inventory.getSize() ? inventory.getItem(rawSlot) : null; }
}
