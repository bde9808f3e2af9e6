/*
 * Stand-in for ProtocolLib's packet listener base: the packet types it wants and its priority.
 */
package com.comphenix.protocol.events;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.comphenix.protocol.PacketType;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter {
    private final ListenerPriority priority;
    private final Set<PacketType> types = new HashSet<>();

    /**
     * Drops the plugin argument, which ProtocolLib's adapter stores and returns from getPlugin.
     */
    public PacketAdapter(Plugin plugin, ListenerPriority priority, Iterable<? extends PacketType> types) {
        this.priority = priority;
        types.forEach(this.types::add);
    }

    public PacketAdapter(Plugin plugin, ListenerPriority priority, PacketType... types) {
        this(plugin, priority, Arrays.asList(types));
    }

    public ListenerPriority getPriority() { return priority; }
    public Set<PacketType> getTypes() { return types; }
    public void onPacketReceiving(PacketEvent event) {}
}
