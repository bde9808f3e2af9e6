/*
 * Stand-in for ProtocolLib's packet container: a packet type and its fields, kept by kind.
 * Entities are stored as ids and looked up in the receiving player's world.
 */
package com.comphenix.protocol.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.BlockPosition;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class PacketContainer {
    private final PacketType type;
    private final Map<String, List<Object>> fields = new HashMap<>();

    public PacketContainer(PacketType type) { this.type = type; }

    public PacketType getType() { return type; }

    @SuppressWarnings("unchecked")
    private <T> StructureModifier<T> of(String kind) {
        return new StructureModifier<>(fields.computeIfAbsent(kind, k -> new ArrayList<>()), v -> (T) v);
    }

    public StructureModifier<String> getStrings() { return of("strings"); }
    public StructureModifier<Integer> getIntegers() { return of("ints"); }
    public StructureModifier<Double> getDoubles() { return of("doubles"); }
    public StructureModifier<Float> getFloat() { return of("floats"); }
    public StructureModifier<byte[]> getByteArrays() { return of("bytes"); }
    public StructureModifier<WrappedChatComponent[]> getChatComponentArrays() { return of("chat"); }
    public StructureModifier<ItemStack> getItemModifier() { return of("items"); }
    public StructureModifier<EnumWrappers.PlayerDigType> getPlayerDigTypes() { return of("dig"); }
    public StructureModifier<BlockPosition> getBlockPositionModifier() { return of("positions"); }

    /** The integer fields read as entities of the event player's world, by entity id. */
    public StructureModifier<Entity> getEntityModifier(PacketEvent event) {
        return new StructureModifier<>(fields.computeIfAbsent("ints", k -> new ArrayList<>()),
                id -> event.getPlayer().getWorld().getEntity((Integer) id));
    }
}
