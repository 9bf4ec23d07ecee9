// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.scheduler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

// One server thread; a tick is 50 ms
public class BukkitScheduler extends ScheduledThreadPoolExecutor {
    public BukkitScheduler() { super(1); }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        schedule(task, delay * 50, TimeUnit.MILLISECONDS);
    }
}
