// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit;

import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    // Set by the StandInServer
    static PluginManager pluginManager;
    static BukkitScheduler scheduler;
    static Map<String, Player> players;

    public static PluginManager getPluginManager() { return pluginManager; }
    public static BukkitScheduler getScheduler() { return scheduler; }

    public static Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }
}
