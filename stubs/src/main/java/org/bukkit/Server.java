/*
 * Stand-in for the server API's server: the plugin manager, scheduler and messenger, one world,
 * every player known since start (online or not), the TPS it reports and its spigot.yml. Output
 * goes to one stream, a line at a time; the stand-in server (standin.StandinServer) drives it.
 */
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

import standin.ServerPlayer;

public class Server {
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final World world = new World("world");
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private volatile double tps = 20.0;
    protected YamlConfiguration spigotConfig = new YamlConfiguration();

    public Server(PrintStream out) { this.out = out; }

    public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
    public int getMaxPlayers() { return 20; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public World getWorld() { return world; }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }
    public void setTps(double value) { tps = value; }
    public Spigot spigot() { return new Spigot(); }

    public Set<OfflinePlayer> getOperators() {
        Set<OfflinePlayer> ops = new LinkedHashSet<>();
        for (Player p : known.values()) if (p.isOp()) ops.add(p);
        return ops;
    }

    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : known.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** The player of that name, made (offline, with an offline-mode UUID) on first mention. */
    public Player getKnownPlayer(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                new Location(world, 0.5, 64, 0.5)));
    }

    /** Takes the player online; when this connection's channel closes, the next tick ends it as quit does. */
    public void join(Player p) {
        p.setOnline(true);
        online.add(p);
        ServerPlayer connection = p.getHandle();
        connection.channel().closeFuture().addListener(f -> scheduler.runTask(null, () -> {
            if (p.getHandle() == connection) quit(p);
        }));
    }

    /** Fires the quit event and takes the player offline. */
    public void quit(Player p) {
        if (!online.contains(p)) return;
        pluginManager.callEvent(new PlayerQuitEvent(p));
        print(p.getName() + " left the game");
        online.remove(p);
        p.setOnline(false);
        p.closeInventory();
    }

    /** Refuses a channel the plugin has not registered; the stand-in server passes the rest to its proxy. */
    public void pluginMessage(Player via, String channel, byte[] message) {
        if (!messenger.isOutgoingChannelRegistered(channel)) {
            throw new IllegalArgumentException("Channel not registered: " + channel);
        }
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** The server's extra API: the TPS it reports, over the last 1, 5 and 15 minutes, and spigot.yml. */
    public class Spigot {
        public double[] getTPS() { return new double[] {tps, tps, tps}; }
        public YamlConfiguration getConfig() { return spigotConfig; }
    }
}
