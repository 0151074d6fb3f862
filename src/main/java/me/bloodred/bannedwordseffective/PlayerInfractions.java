/*
 * Collects one player's InfractionData records in insertion order, under a UUID string and a name,
 * and answers counts over them, either in total or for one check type.
 */
package me.bloodred.bannedwordseffective;

import java.util.ArrayList;
import java.util.List;

public class PlayerInfractions {
    private final String playerUUID;
    private final String playerName;
    private final List<InfractionData> infractions;

    public PlayerInfractions(String playerUUID, String playerName) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.infractions = new ArrayList<>();
    }

    public void addInfraction(InfractionData infraction) {
        infractions.add(infraction);
    }

    public int getTotalInfractions() {
        return infractions.size();
    }

    /**
     * Matching uses equals on the check type, so it is case-sensitive: "Spam" and "spam" are
     * counted separately.
     */
    public int getInfractionsForCheck(String checkType) {
        return (int) infractions.stream()
                .filter(infraction -> infraction.getCheckType().equals(checkType))
                .count();
    }

    public String getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    /**
     * Returns a new list, so callers cannot change the stored one, though the records in it are
     * the same objects.
     */
    public List<InfractionData> getInfractions() { return new ArrayList<>(infractions); }

    public void clearInfractions() {
        infractions.clear();
    }
}
