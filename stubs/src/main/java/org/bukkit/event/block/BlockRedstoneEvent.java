/*
 * Stand-in for the server API's redstone change event: the new current, which handlers may change.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockRedstoneEvent extends BlockEvent {
    private int newCurrent;

    public BlockRedstoneEvent(Block block, int newCurrent) {
        super(block);
        this.newCurrent = newCurrent;
    }

    public int getNewCurrent() { return newCurrent; }
    public void setNewCurrent(int current) { newCurrent = current; }
}
