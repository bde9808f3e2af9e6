/*
 * Stand-in for ProtocolLib's NBT compound: named tags.
 */
package com.comphenix.protocol.wrappers.nbt;

import java.util.Map;
import java.util.Set;

public class NbtCompound extends NbtBase<Map<String, NbtBase<?>>> {
    public NbtCompound(Map<String, NbtBase<?>> value) { super(value); }

    public Set<String> getKeys() { return getValue().keySet(); }
    public NbtBase<?> getValue(String key) { return getValue().get(key); }
}
