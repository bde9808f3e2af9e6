/*
 * Stand-in for ProtocolLib's packet event: a packet from a player, which listeners may cancel.
 */
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

public class PacketEvent {
    private final Player player;
    private final PacketContainer packet;
    private boolean cancelled;

    public PacketEvent(Player player, PacketContainer packet) {
        this.player = player;
        this.packet = packet;
    }

    public Player getPlayer() { return player; }
    public PacketContainer getPacket() { return packet; }
    public PacketType getPacketType() { return packet.getType(); }
    public boolean isCancelled() { return cancelled; }
    /**
     * Skips ProtocolLib's read-only check, which throws on cancelling.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
