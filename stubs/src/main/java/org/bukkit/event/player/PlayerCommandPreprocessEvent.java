// Stand-in for the Bukkit API: a player runs a command line, before it is run.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    /**
     * Fixed here, unlike Bukkit, whose event offers setMessage.
     */
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The command line, with its leading slash. */
    public String getMessage() {
        return message;
    }
}
