/*
 * Attaches a per-player Netty handler that catches errors on the player's connection and closes
 * it. The channel is found by reflection: getHandle on the Bukkit player, then the connection and
 * network manager objects located by field type name or candidate names, then the first Channel
 * field up the class hierarchy. injectedChannels records, per UUID, which channel got a handler so
 * that quit and uninjectAll can remove it. lastWarningMap throttles warnings per lowercased name;
 * it is written both from Netty threads inside the handler and from the server thread on quit.
 */
package net.mibelix.modules;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mibelix.MibeLix;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * NettyPipelineGuard — MibeLix's Netty-level defense.
 *
 * How it works:
 * - On PlayerJoinEvent, we inject a custom ChannelDuplexHandler
 * into the player's Netty Channel pipeline using reflection.
 * - Exceptions raised while reading from the channel are intercepted.
 * - Unexpected exceptions are logged (rate limited per player) and recorded
 * as incidents; in every case the channel is closed.
 * - On PlayerQuitEvent, we remove the custom ChannelDuplexHandler to
 * prevent memory leaks and duplicate handlers.
 */
public class NettyPipelineGuard implements Listener {

    private final MibeLix plugin;
    private final Map<UUID, Channel> injectedChannels = new ConcurrentHashMap<>();
    private final Map<String, Long> lastWarningMap = new ConcurrentHashMap<>();

    /**
     * Name under which the handler is registered; the duplicate check and every removal look it up
     * by this name.
     */
    private static final String HANDLER_NAME = "mibelix_pipeline_handler";

    public NettyPipelineGuard(MibeLix plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs this before other join handlers. The config flag is read only here, so quitting
     * always attempts to uninject.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("packet-protection.netty-pipeline-shield", true)) {
            return;
        }
        injectPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        uninjectPlayer(event.getPlayer());
    }

    /**
     * Injects a custom Netty ChannelDuplexHandler into the player's pipeline.
     */
    public void injectPlayer(Player player) {
        if (player == null) return;
        try {
            Channel channel = getPlayerChannel(player);
            if (channel == null || !channel.isOpen()) {
                return; // Dead connection
            }

            ChannelPipeline pipeline = channel.pipeline();
            // Netty refuses a second handler with the same name, so this check keeps a repeated
            // call from throwing. An existing handler is left as is, and injectedChannels is not
            // updated.
            if (pipeline == null || pipeline.get(HANDLER_NAME) != null) {
                return; // Already injected
            }

            // Create a custom duplex handler
            ChannelDuplexHandler handler = new ChannelDuplexHandler() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    try {
                        super.channelRead(ctx, msg);
                    } catch (Throwable t) {
                        // Catches anything thrown while forwarding the read, so the error is
                        // reported and the channel closed instead of the exception propagating to
                        // the caller.
                        handleNettyException(player, ctx, t);
                    }
                }

                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, Throwable t) {
                    // Does not call super, so the exception is consumed here and not passed on to
                    // later handlers in the pipeline.
                    handleNettyException(player, ctx, t);
                }
            };

            // Add BEFORE 'packet_handler' if it exists, otherwise as last handler
            if (pipeline.get("packet_handler") != null) {
                pipeline.addBefore("packet_handler", HANDLER_NAME, handler);
            } else {
                pipeline.addLast(HANDLER_NAME, handler);
            }

            // Recorded only after a successful add. A failed reflection or pipeline call is logged
            // at FINE and leaves no entry, so quit has nothing to remove.
            injectedChannels.put(player.getUniqueId(), channel);
        } catch (Exception e) {
            plugin.getLogger().fine("[NettyGuard] Error injecting " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Removes the custom Netty ChannelDuplexHandler from the player's pipeline.
     */
    public void uninjectPlayer(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // Map entries are dropped immediately on the calling thread, while the pipeline change is
        // queued onto the channel's own event loop.
        Channel channel = injectedChannels.remove(uuid);
        lastWarningMap.remove(player.getName().toLowerCase());
        if (channel != null && channel.isOpen()) {
            channel.eventLoop().execute(() -> {
                try {
                    ChannelPipeline pipeline = channel.pipeline();
                    if (pipeline != null && pipeline.get(HANDLER_NAME) != null) {
                        pipeline.remove(HANDLER_NAME);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Removes all active pipeline injections.
     */
    public void uninjectAll() {
        // Unlike uninjectPlayer, removal runs directly on the calling thread rather than on each
        // channel's event loop. Closed channels are skipped, and every entry is forgotten
        // afterwards.
        for (Map.Entry<UUID, Channel> entry : injectedChannels.entrySet()) {
            Channel channel = entry.getValue();
            if (channel != null && channel.isOpen()) {
                try {
                    ChannelPipeline pipeline = channel.pipeline();
                    if (pipeline != null && pipeline.get(HANDLER_NAME) != null) {
                        pipeline.remove(HANDLER_NAME);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        injectedChannels.clear();
        lastWarningMap.clear();
    }

    /**
     * Handle any exception intercepted from the Netty stream.
     * Filters out ordinary connection events, and reports malformed packets; the channel is closed either way.
     */
    private void handleNettyException(Player player, ChannelHandlerContext ctx, Throwable t) {
        if (t == null) return;

        String className = t.getClass().getSimpleName();
        String message = t.getMessage() != null ? t.getMessage() : "";

        // Whitelist legitimate network disconnects
        if (message.contains("Connection reset") ||
            message.contains("forcibly closed") ||
            className.contains("ClosedChannelException") ||
            className.contains("QuietException") ||
            message.contains("Broken pipe")) {
            
            // Close channel cleanly
            if (ctx != null && ctx.channel().isOpen()) {
                ctx.close();
            }
            return;
        }

        // It's a malformed packet exception (e.g. IndexOutOfBoundsException, DecoderException, IllegalArgumentException)
        String playerName = (player != null && player.getName() != null) ? player.getName() : "Unknown";
        
        long now = System.currentTimeMillis();
        // Throttle keyed by lowercased name: errors at 0 s and 5 s log once, and one at 11 s logs
        // again. Throttled errors still close the channel below, and players without a name share
        // the "Unknown" key.
        Long lastWarn = lastWarningMap.get(playerName.toLowerCase());
        if (lastWarn == null || now - lastWarn > 10000) {
            lastWarningMap.put(playerName.toLowerCase(), now);
            plugin.getLogger().warning("[NettyGuard] Corrupt frame exception intercepted for "
                    + playerName + " (" + className + ": " + message + ")");
            plugin.getStatsManager().recordIncident(playerName, "NETTY_FRAME", "Corrupt Frame: " + className);
        }

        // Close the corrupt channel to protect the server
        if (ctx != null && ctx.channel().isOpen()) {
            ctx.close();
        }
    }

    /**
     * Extracts the live Netty Channel associated with a Bukkit Player via reflection
     */
    private Channel getPlayerChannel(Player player) {
        if (player == null) return null;
        try {
            // player.getHandle() -> EntityPlayer / ServerPlayer
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            if (handle == null) return null;

            // Find PlayerConnection
            Object playerConnection = findFieldValueByTypeOrName(handle, "PlayerConnection", "connection", "playerConnection", "c", "b");
            if (playerConnection == null) return null;

            // Find NetworkManager
            Object networkManager = findFieldValueByTypeOrName(playerConnection, "NetworkManager", "networkManager", "connection", "h", "e");
            if (networkManager == null) return null;

            // Search all inherited fields of NetworkManager for field of type io.netty.channel.Channel
            Class<?> current = networkManager.getClass();
            // Walks the hierarchy up to, but not including, Object. It returns the first
            // Channel-typed field whose value is non-null.
            while (current != null && current != Object.class) {
                for (Field f : current.getDeclaredFields()) {
                    if (Channel.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object value = f.get(networkManager);
                        if (value instanceof Channel) {
                            return (Channel) value;
                        }
                    }
                }
                current = current.getSuperclass();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Helper method to find a field value on an object by checking field type name or field name.
     */
    private Object findFieldValueByTypeOrName(Object obj, String typeContains, String... possibleNames) {
        if (obj == null) return null;
        Class<?> current = obj.getClass();
        while (current != null && current != Object.class) {
            // getDeclaredFields has no fixed order, so when several fields match, which one wins
            // is not guaranteed. The type-name test is tried before the case-insensitive name
            // list, null values are skipped, and subclass fields are searched before superclass
            // fields.
            for (Field f : current.getDeclaredFields()) {
                // Check by simple name type
                if (typeContains != null && f.getType().getSimpleName().contains(typeContains)) {
                    try {
                        f.setAccessible(true);
                        Object val = f.get(obj);
                        if (val != null) return val;
                    } catch (Throwable ignored) {}
                }
                // Check by possible short names
                for (String name : possibleNames) {
                    if (f.getName().equalsIgnoreCase(name)) {
                        try {
                            f.setAccessible(true);
                            Object val = f.get(obj);
                            if (val != null) return val;
                        } catch (Throwable ignored) {}
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }
}
