// Stand-in for the Bukkit API: a server's ban list, of player names or of addresses.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Server server;
    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    public BanList(Server server) {
        this.server = server;
    }

    /**
     * Ignores expires and source, so a ban here never lapses; Bukkit ends a ban at its expiry.
     */
    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target.toLowerCase(), reason == null ? "Banned" : reason);
        server.print("Banned " + target + ": " + reason);
    }

    public boolean isBanned(String target) {
        return reasons.containsKey(target.toLowerCase());
    }

    public String getReason(String target) {
        return reasons.get(target.toLowerCase());
    }
}
