/*
 * Stand-in for the server API's player: a name, a UUID, the address it joined from, op status, a
 * game mode, a place in the world, an inventory and, while online, its connection (getHandle).
 * What it is sent while online is printed as [Name] text.
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

import standin.ServerPlayer;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    private InetSocketAddress address;
    private ServerPlayer handle;
    private volatile boolean op, online, dead;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Set<PotionEffectType> effects = new HashSet<>();

    public Player(String name, UUID uuid, Location location) {
        super(location);
        this.name = name;
        this.uuid = uuid;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    /** Coming online makes a new connection; going offline runs what was queued on its channel. */
    public void setOnline(boolean online) {
        this.online = online;
        if (online) handle = new ServerPlayer();
        else if (handle != null) handle.channel().runPendingTasks();
    }

    /** The server's own player object of the current connection, which leads to its netty channel. */
    public ServerPlayer getHandle() { return handle; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean op) { this.op = op; }
    public InetSocketAddress getAddress() { return address; }
    public void setAddress(InetSocketAddress address) { this.address = address; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.contains(type); }
    public Spigot spigot() { return new Spigot(); }

    @SuppressWarnings("deprecation")
    public ItemStack getItemInHand() { return getInventory().getItemInMainHand(); }

    @Override
    public void sendMessage(String message) { if (online) Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(message)); }

    /** Prints the kick and takes the player offline, firing the quit event. */
    public void kickPlayer(String reason) {
        if (!online) return;
        Bukkit.getServer().print(name + " was kicked: " + ChatColor.stripColor(reason));
        Bukkit.getServer().quit(this);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {}
    public void updateInventory() {}

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        Bukkit.getServer().pluginMessage(this, channel, message);
    }

    /** The player's extra API; the plug-in looks for a locale on it by reflection. */
    public static class Spigot {}
}
