/*
 * Stand-in for the server API's firework effect: its colours and fade colours as RGB values.
 */
package org.bukkit;

import java.util.List;

public class FireworkEffect {
    private final List<Integer> colors, fadeColors;

    public FireworkEffect(List<Integer> colors, List<Integer> fadeColors) {
        this.colors = colors;
        this.fadeColors = fadeColors;
    }

    public List<Integer> getColors() { return colors; }
    public List<Integer> getFadeColors() { return fadeColors; }
}
