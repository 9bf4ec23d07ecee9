// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.entity;

import java.util.HexFormat;

import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;

public class Player extends CommandSender {
    private boolean online = true;
    private Status resourcePackStatus;

    public Player(String name, boolean op) { super(name, op); }

    public boolean isOnline() { return online; }
    public boolean hasResourcePack() { return resourcePackStatus == Status.SUCCESSFULLY_LOADED; }
    public void setResourcePackStatus(Status status) { resourcePackStatus = status; }

    /**
     * Only prints the URL and hex hash; nothing is downloaded and no status event follows.
     */
    public void setResourcePack(String url, byte[] hash) {
        sendMessage("Resource pack " + url + (hash == null ? "" : " SHA-1 " + HexFormat.of().formatHex(hash)));
    }

    public void kickPlayer(String message) {
        online = false;
        System.out.println(getName() + " was kicked: " + message);
    }
}
