/*
 * Stand-in for ProtocolLib's protocol manager: packet listeners, and the delivery of a client
 * packet from a player through every listener that asked for its type, by priority.
 */
package com.comphenix.protocol;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import org.bukkit.entity.Player;

public class ProtocolManager {
    private final List<PacketAdapter> listeners = new CopyOnWriteArrayList<>();

    public void addPacketListener(PacketAdapter listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketAdapter::getPriority));
    }

    public void removeAllListeners() { listeners.clear(); }

    /** Returns the event after every listener has seen it, so the caller can tell if it was cancelled. */
    public PacketEvent receiveClientPacket(Player player, PacketContainer packet) {
        PacketEvent event = new PacketEvent(player, packet);
        for (PacketAdapter l : listeners) {
            if (l.getTypes().contains(packet.getType())) l.onPacketReceiving(event);
        }
        return event;
    }
}
