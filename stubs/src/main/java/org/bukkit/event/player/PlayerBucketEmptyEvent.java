/*
 * Stand-in for the server API's bucket emptying event: the block clicked and the face clicked.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final BlockFace face;

    public PlayerBucketEmptyEvent(Player player, Block clicked, BlockFace face) {
        super(player);
        this.clicked = clicked;
        this.face = face;
    }

    public Block getBlockClicked() { return clicked; }
    public BlockFace getBlockFace() { return face; }
}
