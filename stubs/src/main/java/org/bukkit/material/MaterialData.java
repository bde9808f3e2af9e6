/*
 * Stand-in for the server API's legacy block data.
 */
package org.bukkit.material;

public class MaterialData {}
