/*
 * Stand-in for the server API's interaction event: the action, the block and the face clicked.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private final BlockFace face;

    /**
     * Takes no item, unlike the real event, which also carries the item in hand.
     */
    public PlayerInteractEvent(Player player, Action action, Block clicked, BlockFace face) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        this.face = face;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
}
