/*
 * The stand-in server's player lines: join, quit, chat, ping and move. A join sends the
 * handshake packet through the ProtocolLib stand-in, pauses, then fires the pre-login, login and
 * join events; a refused login prints "Name could not join: reason". Pings fire back to back and
 * print once all have run.
 */
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.server.ServerListPingEvent;

final class Players {
    private Players() {}

    static void register(StandinServer s) {
        s.verb("join", a -> join(s, a[0], a.length > 1 ? a[1] : "127.0.0.1", a.length > 2 ? Long.parseLong(a[2]) : 100L));
        online(s, "quit", (p, a) -> s.quit(p));
        online(s, "chat", (p, a) -> chat(s, p, String.join(" ", a)));
        online(s, "move", (p, a) -> move(s, p, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])));
        s.verb("ping", a -> {
            List<ServerListPingEvent> pings = new ArrayList<>();
            for (int i = 0; i < (a.length > 1 ? Integer.parseInt(a[1]) : 1); i++) {
                pings.add(new ServerListPingEvent(address(a[0]), "A Minecraft Server", s.getMaxPlayers()));
                s.getPluginManager().callEvent(pings.get(i));
            }
            for (ServerListPingEvent e : pings) {
                s.print("Ping from " + a[0] + ": " + ChatColor.stripColor(e.getMotd()) + " (max players " + e.getMaxPlayers() + ")");
            }
        });
    }

    /** Adds a verb whose first word names an online player; the action gets the player and the rest. */
    static void online(StandinServer s, String verb, BiConsumer<Player, String[]> action) {
        s.verb(verb, a -> {
            Player p = s.getPlayerExact(a[0]);
            if (p == null) s.print(a[0] + " is not online");
            else action.accept(p, Arrays.copyOfRange(a, 1, a.length));
        });
    }

    static InetAddress address(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    private static void join(StandinServer s, String name, String ip, long pauseMs) {
        Player p = s.getKnownPlayer(name);
        if (p.isOnline()) {
            s.print(name + " is already online");
            return;
        }
        InetAddress address = address(ip);
        p.setAddress(new InetSocketAddress(address, 50000 + (int) (Math.random() * 10000)));
        ProtocolLibrary.getProtocolManager().receiveClientPacket(p, new PacketContainer(PacketType.Handshake.Client.SET_PROTOCOL));
        try {
            Thread.sleep(pauseMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address);
        s.getPluginManager().callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            s.print(name + " could not join: " + ChatColor.stripColor(pre.getKickMessage()));
            return;
        }
        PlayerLoginEvent login = new PlayerLoginEvent(p, address);
        s.getPluginManager().callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            s.print(name + " could not join: " + ChatColor.stripColor(login.getKickMessage()));
            return;
        }
        s.join(p);
        s.print(name + " joined the game");
        s.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private static void chat(StandinServer s, Player p, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
            s.getPluginManager().callEvent(e);
            if (!e.isCancelled()) s.dispatchCommand(p, text.substring(1));
        } else {
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text);
            s.getPluginManager().callEvent(e);
            if (!e.isCancelled()) for (Player other : s.getOnlinePlayers()) other.sendMessage("<" + p.getName() + "> " + text);
        }
    }

    private static void move(StandinServer s, Player p, double x, double y, double z) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), new Location(p.getWorld(), x, y, z));
        s.getPluginManager().callEvent(e);
        if (!e.isCancelled() && e.getTo() != null) p.setLocation(e.getTo());
        s.print(p.getName() + " is at " + p.getLocation());
    }
}
