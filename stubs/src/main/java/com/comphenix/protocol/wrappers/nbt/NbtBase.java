/*
 * Stand-in for ProtocolLib's NBT tag: a value (a string, number, compound or list).
 */
package com.comphenix.protocol.wrappers.nbt;

public class NbtBase<T> {
    private final T value;

    public NbtBase(T value) { this.value = value; }

    public T getValue() { return value; }
}
