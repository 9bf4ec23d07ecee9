// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, extends no Event class.
 */
public class PlayerResourcePackStatusEvent {
    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED }

    private final Player player;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() { return player; }
    public Status getStatus() { return status; }
}
