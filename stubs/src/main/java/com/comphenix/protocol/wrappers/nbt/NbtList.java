/*
 * Stand-in for ProtocolLib's NBT list.
 */
package com.comphenix.protocol.wrappers.nbt;

import java.util.List;

public class NbtList<T> extends NbtBase<List<NbtBase<T>>> {
    public NbtList(List<NbtBase<T>> value) { super(value); }

    public int size() { return getValue().size(); }
}
