/*
 * Stand-in for the server API's legacy block data.
 */
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData {
    private final Material type;

    public MaterialData(Material type) { this.type = type; }

    public Material getItemType() { return type; }
}
