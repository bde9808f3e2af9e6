/*
 * Stand-in for the server API's console sender: what it is sent is printed as plain text.
 */
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) { Bukkit.getServer().print(ChatColor.stripColor(message)); }

    @Override
    public String getName() { return "CONSOLE"; }
}
