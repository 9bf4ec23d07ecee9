/*
 * Bukkit plugin entry point. On load it writes the default config file. On enable it makes sure
 * the resourcepacks folder exists in the data folder, then builds the ResourcePackManager, which
 * zips the packs, starts the HTTP server and binds the commands. It registers that manager and the
 * join listener, then pushes the pack to players already online. On disable it stops the HTTP
 * server.
 */
package main;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class PackMaster extends JavaPlugin {

    private ResourcePackManager resourcePackManager;

    @Override
    public void onLoad() {
        saveDefaultConfig(); // Ensure config.yml exists
    }

    @Override
    public void onEnable() {
        File resourcePacksFolder = new File(getDataFolder(), "resourcepacks");

        if (!resourcePacksFolder.exists()) {
            if (!resourcePacksFolder.mkdirs()) {
                getLogger().severe("Failed to create resourcepacks directory!");
                // Returning here leaves resourcePackManager null, so nothing is registered or
                // served, and onDisable skips the shutdown.
                return;
            }
        }

        // Initialize ResourcePackManager (zips packs + starts HTTP server)
        resourcePackManager = new ResourcePackManager(this);

        // Register event listeners
        Bukkit.getPluginManager().registerEvents(resourcePackManager, this);
        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(resourcePackManager), this);

        // Send resource packs to all online players
        resourcePackManager.sendResourcePack();
    }

    @Override
    public void onDisable() {
        if (resourcePackManager != null) {
            resourcePackManager.shutdownHttpServer();
        }
    }
}
