/*
 * Stand-in for the server API's command sender: anyone who can run a command and be answered.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
}
