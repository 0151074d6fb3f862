// Stand-in for the Bukkit API: an open inventory window and the player who looks at it.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;

    public InventoryView(Player player) {
        this.player = player;
    }

    /**
     * Bukkit's getPlayer returns a HumanEntity; this stub returns a Player.
     */
    public Player getPlayer() {
        return player;
    }
}
