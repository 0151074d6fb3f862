// Stand-in for the Bukkit API: a player on the stand-in server; operators have every permission.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final String displayName;
    private final InetSocketAddress address;
    private volatile boolean online = true;

    public Player(Server server, String name, String displayName, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.displayName = displayName;
        this.address = address;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The offline-mode id, derived from the name as an offline server does. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Grants every permission to operators and none to others; Bukkit also grants permissions
        // that default to true and withholds those that default to not-op.
        return isOp();
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public void kickPlayer(String reason) {
        if (online) {
            online = false;
            server.removePlayer(this);
            server.print(name + " was kicked: " + reason);
        }
    }
}
