/*
 * Connects this server to a BungeeCord or Velocity proxy through plugin messaging. Outgoing calls
 * build a BungeeCord sub-channel message ("KickPlayer", "Message" or "Forward") and send it
 * through any online player, because a plugin message needs a player connection to travel on. With
 * nobody online, every send silently does nothing. Incoming messages on either channel set the
 * proxy flag, and a forwarded "ATTACK_MODE_START" payload starts attack mode on a server in
 * BungeeCord mode.
 * register() must run first, or the channels are not open for sending or receiving.
 */
package net.mibelix.modules;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.Collection;

import net.mibelix.MibeLix;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * ProxyBridge — BungeeCord / Velocity plugin messaging bridge.
 *
 * Enables cross-server MibeLix synchronization:
 * - Kicking a player from the whole proxy network
 * - Staff alert forwarding to all servers
 * - Attack mode synchronization
 *
 * Usage in config:
 *   proxy-bridge:
 *     enabled: true
 *     kick-from-network: true
 *     broadcast-staff-alerts: true
 *     sync-attack-mode-network: true
 */
public class ProxyBridge implements PluginMessageListener {

    /**
     * Source of config values, the logger, admin alerts and threat intelligence.
     */
    private final MibeLix plugin;
    private static final String BUNGEE_CHANNEL    = "BungeeCord";
    /**
     * Used both as a registered channel and as the sub-channel name inside Forward messages, so
     * every server must use the same string.
     */
    private static final String MIBELIX_CHANNEL   = "mibelix:bridge";

    /**
     * Becomes true once any message is sent successfully or received, and is never reset.
     */
    private boolean isProxyNetwork = false;

    public ProxyBridge(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Register plugin messaging channels.
     */
    public void register() {
        // With the feature turned off, no channel is registered, so later sends cannot reach the
        // proxy.
        if (!plugin.getConfig().getBoolean("proxy-bridge.enabled", true)) return;
        try {
            Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, BUNGEE_CHANNEL);
            Bukkit.getMessenger().registerIncomingPluginChannel(plugin, BUNGEE_CHANNEL, this);
            Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, MIBELIX_CHANNEL);
            Bukkit.getMessenger().registerIncomingPluginChannel(plugin, MIBELIX_CHANNEL, this);
            plugin.getLogger().info("[ProxyBridge] BungeeCord / Velocity bridge channels registered.");
        } catch (Exception e) {
            plugin.getLogger().warning("[ProxyBridge] Channel registration error: " + e.getMessage());
        }
    }

    /**
     * Kick a player from all servers in the proxy network.
     * Calls KickPlayer on the BungeeCord side.
     */
    public void kickFromNetwork(String playerName, String reason) {
        // A null or empty name returns before any config lookup.
        if (playerName == null || playerName.isEmpty()) return;
        if (!plugin.getConfig().getBoolean("proxy-bridge.kick-from-network", true)) return;

        Player anyPlayer = getAnyOnlinePlayer();
        if (anyPlayer == null) return;

        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("KickPlayer");
            out.writeUTF(playerName);
            // A null reason is replaced by a fixed network kick message.
            out.writeUTF(reason != null ? reason : "§8[§cTCG-Network§8] §cDisconnected from network.");
            anyPlayer.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
            // A send that did not throw is taken as proof that a proxy is present.
            isProxyNetwork = true;
        } catch (Exception e) {
            plugin.getLogger().fine("[ProxyBridge] Network Kick failed: " + e.getMessage());
        }
    }

    /**
     * Broadcast a MibeLix staff alert across all servers in the proxy network.
     */
    public void broadcastNetworkAlert(String message) {
        // Null or empty messages are dropped before any config lookup.
        if (message == null || message.isEmpty()) return;
        if (!plugin.getConfig().getBoolean("proxy-bridge.broadcast-staff-alerts", true)) return;

        Player anyPlayer = getAnyOnlinePlayer();
        if (anyPlayer == null) return;

        try {
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("Message");
            // The target name ALL sends the message to every player on the network.
            out.writeUTF("ALL");
            out.writeUTF("§8[§4§lTCG-NETWORK§8] §c" + message);
            anyPlayer.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
            isProxyNetwork = true;
        } catch (Exception ignored) {}
    }

    /**
     * Sync attack mode activation across all servers.
     */
    public void syncAttackModeToNetwork() {
        // The config switch is the only precondition; no argument is needed.
        if (!plugin.getConfig().getBoolean("proxy-bridge.sync-attack-mode-network", true)) return;
        
        Player anyPlayer = getAnyOnlinePlayer();
        if (anyPlayer == null) return;

        // Send custom forwarded message to trigger Attack Mode on all child servers.
        try {
            // Forward message format: ["Forward"]["ALL"][channel][short length][byte data]
            ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("Forward");
            out.writeUTF("ALL");
            out.writeUTF(MIBELIX_CHANNEL);
            
            ByteArrayDataOutput innerOut = ByteStreams.newDataOutput();
            innerOut.writeUTF("ATTACK_MODE_START");
            // The send time travels in the payload, but the receiving code here reads only the
            // action string.
            innerOut.writeLong(System.currentTimeMillis());
            byte[] inner = innerOut.toByteArray();
            
            // The length is written as a short, so this layout holds payloads of at most 32767
            // bytes.
            out.writeShort(inner.length);
            out.write(inner);
            
            anyPlayer.sendPluginMessage(plugin, BUNGEE_CHANNEL, out.toByteArray());
        } catch (Exception ignored) {}
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on any other channel are ignored and do not set the proxy flag.
        if (!channel.equals(BUNGEE_CHANNEL) && !channel.equals(MIBELIX_CHANNEL)) return;
        isProxyNetwork = true;

        try {
            ByteArrayDataInput in = ByteStreams.newDataInput(message);
            String subChannel = in.readUTF();

            // A Forward arrives on the BungeeCord channel with the target channel name as its
            // sub-channel, so both must match before the payload is read. Only a server in
            // BungeeCord mode (spigot.yml) has a proxy that drops what clients send on that
            // channel; on any other, the message came from a client and is ignored.
            if (channel.equals(BUNGEE_CHANNEL) && subChannel.equals(MIBELIX_CHANNEL)
                    && Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false)) {
                short len = in.readShort();
                // A negative length marks a malformed message, which returns without allocating
                // anything.
                if (len < 0) return;
                byte[] inner = new byte[len];
                // readFully throws if fewer than len bytes remain, and that exception is swallowed
                // below.
                in.readFully(inner);
                ByteArrayDataInput innerIn = ByteStreams.newDataInput(inner);
                String action = innerIn.readUTF();
                
                if ("ATTACK_MODE_START".equals(action)) {
                    // Any other action string is read and ignored.
                    plugin.getThreatIntelligence().triggerAttackMode();
                    plugin.alertAdmins("§c[TCG-Network] Cross-server Attack Signal received! Attack Shield active.");
                }
            }
        } catch (Exception ignored) {}
    }

    private Player getAnyOnlinePlayer() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return null;
        // Returns the first player the server lists; which one does not matter, since it only
        // carries the message.
        return players.iterator().next();
    }

    public boolean isProxyNetwork() {
        return isProxyNetwork;
    }
}
