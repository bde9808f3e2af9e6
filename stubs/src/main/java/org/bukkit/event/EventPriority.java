/*
 * Stand-in for the server API's handler priorities, in the order handlers run.
 */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
