/*
 * The stand-in server's packet line: packet NAME TYPE [FIELD=VALUE...] builds a client packet of
 * that type, fills its field lists and passes it from the player through every ProtocolLib
 * listener, then prints whether it was cancelled. Each FIELD=VALUE adds to that field list in
 * order: ints, doubles, floats, dig (digging actions) and items (MATERIAL[:AMOUNT]) take a comma
 * separated list; strings, bytes (a number N for N zero bytes, else the text's bytes), chat (one
 * array of JSON components, split on |) and positions (X,Y,Z) take one value each.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

final class PacketLines {
    private PacketLines() {}

    static void register(StandinServer s) {
        Players.online(s, "packet", (p, a) -> {
            PacketType type = PacketType.byName(a[0]);
            if (type == null) {
                s.print("Unknown packet type " + a[0]);
                return;
            }
            PacketContainer packet = new PacketContainer(type);
            Map<String, Integer> sizes = new HashMap<>();
            for (String field : Arrays.copyOfRange(a, 1, a.length)) {
                String kind = field.substring(0, field.indexOf('=')), value = field.substring(field.indexOf('=') + 1);
                for (String v : kind.matches("strings|bytes|chat|positions") ? new String[] {value} : value.split(",")) {
                    add(packet, kind, v, sizes.merge(kind, 1, Integer::sum) - 1);
                }
            }
            boolean cancelled = ProtocolLibrary.getProtocolManager().receiveClientPacket(p, packet).isCancelled();
            s.print("Packet " + type + " from " + p.getName() + (cancelled ? " was cancelled" : " passed"));
        });
    }

    /** Writes the value, parsed for its kind, at that index of the packet's field list of that kind. */
    private static void add(PacketContainer packet, String kind, String v, int i) {
        String[] c = v.split("[,:]");
        switch (kind) {
            case "strings" -> packet.getStrings().write(i, v);
            case "ints" -> packet.getIntegers().write(i, Integer.valueOf(v));
            case "doubles" -> packet.getDoubles().write(i, Double.valueOf(v));
            case "floats" -> packet.getFloat().write(i, Float.valueOf(v));
            case "bytes" -> packet.getByteArrays().write(i, v.matches("\\d+") ? new byte[Integer.parseInt(v)] : v.getBytes(StandardCharsets.UTF_8));
            case "chat" -> packet.getChatComponentArrays().write(i,
                    Arrays.stream(v.split("\\|", -1)).map(WrappedChatComponent::fromJson).toArray(WrappedChatComponent[]::new));
            case "items" -> packet.getItemModifier().write(i,
                    new ItemStack(Material.valueOf(c[0].toUpperCase(Locale.ROOT)), c.length > 1 ? Integer.parseInt(c[1]) : 1));
            case "dig" -> packet.getPlayerDigTypes().write(i, EnumWrappers.PlayerDigType.valueOf(v.toUpperCase(Locale.ROOT)));
            case "positions" -> packet.getBlockPositionModifier().write(i,
                    new BlockPosition(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])));
            default -> throw new IllegalArgumentException("unknown packet field " + kind);
        }
    }
}
