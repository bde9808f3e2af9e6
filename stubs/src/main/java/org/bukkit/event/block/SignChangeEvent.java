/*
 * Stand-in for the server API's sign edit event: four lines that handlers may change.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final String[] lines;

    public SignChangeEvent(Block block, Player player, String[] lines) {
        super(block);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer() { return player; }
    public String getLine(int i) { return lines[i]; }
    public void setLine(int i, String line) { lines[i] = line; }
    public String[] getLines() { return lines; }
}
