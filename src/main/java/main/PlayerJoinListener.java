/*
 * Sends the resource pack to each joining player after a delay set in config. The send is
 * scheduled on the Bukkit scheduler and reuses ResourcePackManager's per-player send. The config
 * keys are read from the config object obtained once in the constructor.
 */
package main;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final ResourcePackManager resourcePackManager;
    /**
     * Captured once at construction; every key below is read from this same object when each event
     * fires.
     */
    private final FileConfiguration config;

    public PlayerJoinListener(ResourcePackManager resourcePackManager) {
        this.resourcePackManager = resourcePackManager;
        this.config = resourcePackManager.getPlugin().getConfig();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.getBoolean("resourcepack.auto-send", true)) return;

        Player player = event.getPlayer();
        // The default of 20 ticks is about one second at the normal 20 ticks per second.
        int delayTicks = config.getInt("resourcepack.send-delay-ticks", 20);

        Bukkit.getScheduler().runTaskLater(resourcePackManager.getPlugin(), () -> {
            // The lambda holds the Player from the join event, and the player may have left during
            // the delay, so the send is skipped then.
            if (player.isOnline()) {
                try {
                    if (config.getBoolean("logging.debug", false)) {
                        resourcePackManager.getPlugin().getLogger().info(
                                "Sending pack to " + player.getName() + " (delay: " + delayTicks + " ticks)"
                        );
                    }

                    // With force-resend on (the default), every join gets the pack. With it off,
                    // only players whose hasResourcePack is false get it.
                    if (config.getBoolean("resourcepack.force-resend-on-reload", true)) {
                        resourcePackManager.sendResourcePackToPlayer(player);
                    } else if (!player.hasResourcePack()) {
                        resourcePackManager.sendResourcePackToPlayer(player);
                    }
                } catch (Exception e) {
                    resourcePackManager.getPlugin().getLogger().severe(
                            "Failed to send pack to " + player.getName() + ": " + e.getMessage()
                    );
                }
            }
        }, delayTicks);
    }
}
