/*
 * Holds one infraction: the player string, the check that fired, the matched word and the action
 * taken, stamped with the moment the record was built.
 */
package me.bloodred.bannedwordseffective;

import java.util.Date;

public class InfractionData {
    private final String player;
    private final String checkType;
    private final String bannedWord;
    private final Date timestamp;
    private final String action;

    public InfractionData(String player, String checkType, String bannedWord, String action) {
        this.player = player;
        this.checkType = checkType;
        this.bannedWord = bannedWord;
        // The time is not passed in but read at construction, so create the record when the
        // infraction happens.
        this.timestamp = new Date();
        this.action = action;
    }

    // Getters
    public String getPlayer() { return player; }
    public String getCheckType() { return checkType; }
    public String getBannedWord() { return bannedWord; }
    public Date getTimestamp() { return timestamp; }
    public String getAction() { return action; }
}
