/*
 * Stand-in for ProtocolLib's NBT factory: an item's tag (its plain map of values) as NBT.
 */
package com.comphenix.protocol.wrappers.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

public class NbtFactory {
    public static NbtBase<?> fromItemTag(ItemStack stack) { return wrap(stack.getTag()); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static NbtBase<?> wrap(Object value) {
        if (value instanceof Map) {
            Map<String, NbtBase<?>> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, wrap(v)));
            return new NbtCompound(out);
        }
        if (value instanceof List) {
            List out = new ArrayList<>();
            for (Object v : (List<?>) value) out.add(wrap(v));
            return new NbtList<>(out);
        }
        return new NbtBase<>(value);
    }
}
