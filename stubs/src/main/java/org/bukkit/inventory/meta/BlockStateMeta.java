/*
 * Stand-in for the server API's block state meta: an item that carries a block, such as a filled
 * shulker box.
 */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public class BlockStateMeta extends ItemMeta {
    private BlockState blockState;

    public boolean hasBlockState() { return blockState != null; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
}
