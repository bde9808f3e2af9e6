/*
 * Stand-in for ProtocolLib's structure modifier: the fields of one kind in a packet, by index.
 */
package com.comphenix.protocol.reflect;

import java.util.List;
import java.util.function.Function;

public class StructureModifier<T> {
    private final List<Object> values;
    private final Function<Object, T> convert;

    public StructureModifier(List<Object> values, Function<Object, T> convert) {
        this.values = values;
        this.convert = convert;
    }

    /** The field at that index, or null where the packet has none. */
    public T readSafely(int index) {
        return index >= 0 && index < values.size() ? convert.apply(values.get(index)) : null;
    }

    public StructureModifier<T> write(int index, Object value) {
        while (values.size() <= index) values.add(null);
        values.set(index, value);
        return this;
    }
}
