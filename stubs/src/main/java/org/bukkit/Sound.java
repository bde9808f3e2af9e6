/*
 * Stand-in for the server API's sounds: the current names of those the plug-in plays (the legacy
 * names it tries first are absent, as on a current server).
 */
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_ANVIL_USE, BLOCK_NOTE_BLOCK_BASS,
    BLOCK_CHEST_OPEN, UI_BUTTON_CLICK
}
