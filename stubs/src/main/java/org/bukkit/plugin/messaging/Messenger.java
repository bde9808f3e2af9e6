/*
 * Stand-in for the server API's plugin messenger: the channels a plugin may send on and the
 * listeners for those it receives.
 */
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    public boolean isOutgoingChannelRegistered(String channel) { return outgoing.contains(channel); }

    /** Hands a message that came in through a player to the channel's listener, if any. */
    public void dispatchIncoming(Player player, String channel, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) listener.onPluginMessageReceived(channel, player, message);
    }
}
