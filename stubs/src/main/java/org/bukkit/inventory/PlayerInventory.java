/*
 * Stand-in for the server API's player inventory: 36 slots, the first nine the hotbar, one held.
 */
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() { super(null, 36, "Inventory"); }

    public int getHeldItemSlot() { return heldItemSlot; }
    public ItemStack getItemInMainHand() { return getItem(heldItemSlot); }
}
