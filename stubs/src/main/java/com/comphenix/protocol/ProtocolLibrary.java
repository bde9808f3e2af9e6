/*
 * Stand-in for ProtocolLib's plugin class: registered by the stand-in server as plugin
 * ProtocolLib, and the holder of the one protocol manager.
 */
package com.comphenix.protocol;

import org.bukkit.plugin.Plugin;

public class ProtocolLibrary extends Plugin {
    private static final ProtocolManager MANAGER = new ProtocolManager();

    public static ProtocolManager getProtocolManager() { return MANAGER; }
}
