/*
 * Stand-in for the server API's vector.
 */
package org.bukkit.util;

public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double lengthSquared() { return x * x + y * y + z * z; }
}
