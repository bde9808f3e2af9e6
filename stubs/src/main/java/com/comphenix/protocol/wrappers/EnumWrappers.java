/*
 * Stand-in for ProtocolLib's enum wrappers: the digging actions.
 */
package com.comphenix.protocol.wrappers;

public class EnumWrappers {
    public enum PlayerDigType {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM,
        RELEASE_USE_ITEM, SWAP_HELD_ITEMS
    }
}
