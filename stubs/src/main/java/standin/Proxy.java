/*
 * Stand-in for a BungeeCord proxy in front of the server: prints each message the plug-in sends
 * on the BungeeCord channel, decoded ("[proxy] KickPlayer Steve reason"), and with the line
 * "forward ACTION" delivers, through an online player, a forwarded mibelix:bridge message
 * carrying ACTION, as the proxy passes on one from another server.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class Proxy {
    private Proxy() {}

    static void register(StandinServer s) {
        s.verb("forward", a -> {
            Iterator<? extends Player> online = s.getOnlinePlayers().iterator();
            if (!online.hasNext()) {
                s.print("[proxy] nobody online to forward through");
                return;
            }
            try {
                ByteArrayOutputStream inner = new ByteArrayOutputStream();
                DataOutputStream in = new DataOutputStream(inner);
                in.writeUTF(a[0]);
                in.writeLong(System.currentTimeMillis());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF("mibelix:bridge");
                out.writeShort(inner.size());
                out.write(inner.toByteArray());
                s.getMessenger().dispatchIncoming(online.next(), "BungeeCord", bytes.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Prints what the plug-in asked the proxy to do. */
    static void received(StandinServer s, String channel, byte[] message) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        String sub = in.readUTF();
        StringBuilder line = new StringBuilder("[proxy] ").append(sub);
        if (channel.equals("BungeeCord") && sub.equals("Forward")) {
            line.append(' ').append(in.readUTF()).append(' ').append(in.readUTF());
            byte[] inner = new byte[in.readShort()];
            in.readFully(inner);
            line.append(' ').append(new DataInputStream(new ByteArrayInputStream(inner)).readUTF());
        } else {
            while (in.available() > 0) line.append(' ').append(ChatColor.stripColor(in.readUTF()));
        }
        s.print(line.toString());
    }
}
