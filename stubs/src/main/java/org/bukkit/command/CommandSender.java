// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.command;

// The console or a player: an op holds every permission
public class CommandSender {
    private final String name;
    private final boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    /**
     * A non-op holds nothing here, even permissions Bukkit grants by default.
     */
    public boolean hasPermission(String permission) { return op; }
    public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }
}
