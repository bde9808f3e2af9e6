/*
 * Stand-in for ProtocolLib's packet types: the client play packets of a current server, and the
 * handshake. Each type is one object, so types compare by identity.
 */
package com.comphenix.protocol;

import java.util.LinkedHashSet;
import java.util.Set;

public class PacketType {
    private final String name;

    private PacketType(String name, Set<PacketType> group) {
        this.name = name;
        group.add(this);
    }

    public String name() { return name; }
    /**
     * Always true in this stub, whereas ProtocolLib reports whether the running server version
     * supports the type.
     */
    public boolean isSupported() { return true; }

    @Override
    public String toString() { return name; }

    public static class Play {
        public static class Client {
            /**
             * Only the client play packets listed below are registered here; ProtocolLib's
             * Play.Client defines many more, so values() gives a much smaller set than the real
             * one.
             */
            private static final Set<PacketType> ALL = new LinkedHashSet<>();
            private static final Client INSTANCE = new Client();
            public static final PacketType CHAT = new PacketType("CHAT", ALL);
            public static final PacketType POSITION = new PacketType("POSITION", ALL);
            public static final PacketType POSITION_LOOK = new PacketType("POSITION_LOOK", ALL);
            public static final PacketType LOOK = new PacketType("LOOK", ALL);
            public static final PacketType FLYING = new PacketType("FLYING", ALL);
            public static final PacketType VEHICLE_MOVE = new PacketType("VEHICLE_MOVE", ALL);
            public static final PacketType STEER_VEHICLE = new PacketType("STEER_VEHICLE", ALL);
            public static final PacketType CUSTOM_PAYLOAD = new PacketType("CUSTOM_PAYLOAD", ALL);
            public static final PacketType UPDATE_SIGN = new PacketType("UPDATE_SIGN", ALL);
            public static final PacketType TAB_COMPLETE = new PacketType("TAB_COMPLETE", ALL);
            public static final PacketType SET_CREATIVE_SLOT = new PacketType("SET_CREATIVE_SLOT", ALL);
            public static final PacketType WINDOW_CLICK = new PacketType("WINDOW_CLICK", ALL);
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", ALL);
            public static final PacketType USE_ITEM = new PacketType("USE_ITEM", ALL);
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", ALL);
            public static final PacketType BLOCK_DIG = new PacketType("BLOCK_DIG", ALL);
            public static final PacketType ARM_ANIMATION = new PacketType("ARM_ANIMATION", ALL);
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", ALL);
            public static final PacketType CLIENT_COMMAND = new PacketType("CLIENT_COMMAND", ALL);
            public static final PacketType SETTINGS = new PacketType("SETTINGS", ALL);
            public static final PacketType CLOSE_WINDOW = new PacketType("CLOSE_WINDOW", ALL);
            public static final PacketType KEEP_ALIVE = new PacketType("KEEP_ALIVE", ALL);

            public static Client getInstance() { return INSTANCE; }
            public Set<PacketType> values() { return ALL; }
        }
    }

    public static class Handshake {
        public static class Client {
            private static final Set<PacketType> ALL = new LinkedHashSet<>();
            public static final PacketType SET_PROTOCOL = new PacketType("SET_PROTOCOL", ALL);
        }
    }

    /** The type of that name among the play and handshake packets, or null. */
    public static PacketType byName(String name) {
        for (PacketType t : Play.Client.ALL) if (t.name.equalsIgnoreCase(name)) return t;
        return Handshake.Client.SET_PROTOCOL.name.equalsIgnoreCase(name) ? Handshake.Client.SET_PROTOCOL : null;
    }
}
