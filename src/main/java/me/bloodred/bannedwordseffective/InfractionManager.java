/*
 * Records chat infractions per player and decides what to do about a new one. Records live in a
 * concurrent map keyed by player UUID string, loaded from violations.json in the plugin data
 * folder at construction. Each add or clear writes the whole map back with Gson. determineAction
 * reads a check's configuration and, in INFRACTION mode, picks the action for the highest numeric
 * threshold the player's next infraction count reaches. The other public methods look up records
 * by UUID or by name and format the most recent ones as colour-coded chat lines.
 */
package me.bloodred.bannedwordseffective;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class InfractionManager {

    private final JavaPlugin plugin;
    /**
     * Keyed by UUID string; a concurrent map so that lookups and saves can run while entries are
     * being added.
     */
    private final Map<String, PlayerInfractions> playerInfractions;
    private final File infractionFile;
    private final Gson gson;

    public InfractionManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playerInfractions = new ConcurrentHashMap<>();
        this.infractionFile = new File(plugin.getDataFolder(), "violations.json");
        // The date format matches the one used by formatPlayerInfractions, so stored timestamps
        // and displayed ones share a layout.
        this.gson = new GsonBuilder().setPrettyPrinting().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        loadInfractions();
    }

    /**
     * Creates the player's record on first infraction, keeping the name seen at that moment, and
     * persists the whole map immediately.
     */
    public void addInfraction(Player player, String checkType, String bannedWord, String action) {
        String playerUUID = player.getUniqueId().toString();
        String playerName = player.getName();

        PlayerInfractions playerData = playerInfractions.computeIfAbsent(playerUUID,
                k -> new PlayerInfractions(playerUUID, playerName));

        InfractionData infraction = new InfractionData(playerName, checkType, bannedWord, action);
        playerData.addInfraction(infraction);
        saveInfractions();
    }

    /**
     * Returns the configured action directly unless the action is INFRACTION; a missing action
     * yields CANCEL_EVENT.
     */
    public String determineAction(Player player, String checkType, ConfigurationSection checkConfig) {
        if (checkConfig == null) {
            plugin.getLogger().warning("Configuration section is null for check type: " + checkType);
            return "CANCEL_EVENT";
        }

        if (!checkConfig.getString("action", "").equalsIgnoreCase("INFRACTION")) {
            return checkConfig.getString("action", "CANCEL_EVENT");
        }

        String playerUUID = player.getUniqueId().toString();
        PlayerInfractions playerData = playerInfractions.get(playerUUID);
        // Adds one so that the new infraction being decided counts toward the threshold; a player
        // with no record starts at 1.
        int currentInfractions = playerData != null ? playerData.getInfractionsForCheck(checkType) + 1 : 1;

        ConfigurationSection infractionActions = checkConfig.getConfigurationSection("infraction-actions");
        if (infractionActions == null) {
            plugin.getLogger().warning("No infraction-actions defined for " + checkType + " check");
            return "CANCEL_EVENT";
        }

        String action = "CANCEL_EVENT";
        int highestReached = 0;

        // Example: with keys 1, 3 and 5 and a player who already has 2 infractions, the current
        // count is 3, so thresholds 1 and 3 match and the action under 3 wins. Keys that are not
        // integers are logged and skipped.
        for (String threshold : infractionActions.getKeys(false)) {
            try {
                int thresholdValue = Integer.parseInt(threshold);
                if (currentInfractions >= thresholdValue && thresholdValue >= highestReached) {
                    action = infractionActions.getString(threshold, "CANCEL_EVENT");
                    highestReached = thresholdValue;
                }
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Invalid infraction threshold: " + threshold);
            }
        }

        return action;
    }

    public PlayerInfractions getPlayerInfractions(String playerUUID) {
        return playerInfractions.get(playerUUID);
    }

    /**
     * Matches names ignoring case and returns the first record found; map iteration order is not
     * defined, so with duplicate names any one of them may be returned.
     */
    public PlayerInfractions getPlayerInfractionsByName(String playerName) {
        return playerInfractions.values().stream()
                .filter(data -> data.getPlayerName().equalsIgnoreCase(playerName))
                .findFirst()
                .orElse(null);
    }

    public void clearPlayerInfractions(String playerUUID) {
        PlayerInfractions playerData = playerInfractions.get(playerUUID);
        if (playerData != null) {
            playerData.clearInfractions();
            saveInfractions();
        }
    }

    public void clearPlayerInfractionsByName(String playerName) {
        PlayerInfractions playerData = getPlayerInfractionsByName(playerName);
        if (playerData != null) {
            playerData.clearInfractions();
            saveInfractions();
        }
    }

    /**
     * The § sequences are Minecraft colour codes for the chat lines.
     */
    public List<String> formatPlayerInfractions(PlayerInfractions playerData) {
        List<String> formatted = new ArrayList<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        formatted.add("§6Player: §f" + playerData.getPlayerName());
        formatted.add("§6Total Infractions: §f" + playerData.getTotalInfractions());
        formatted.add("§6Recent Infractions:");

        // Show last 10 infractions
        List<InfractionData> infractions = playerData.getInfractions();
        // Example: with 25 infractions, start is 15, so entries 15 to 24 are shown, oldest first.
        int start = Math.max(0, infractions.size() - 10);

        for (int i = start; i < infractions.size(); i++) {
            InfractionData infraction = infractions.get(i);
            formatted.add(String.format("§7[%s] §c%s §7- §f%s §7(§e%s§7)",
                    dateFormat.format(infraction.getTimestamp()),
                    infraction.getCheckType().toUpperCase(),
                    infraction.getBannedWord(),
                    infraction.getAction()));
        }

        return formatted;
    }

    /**
     * Merges saved records into the map; a missing file leaves it empty, and read errors are
     * logged rather than thrown.
     */
    private void loadInfractions() {
        if (!infractionFile.exists()) {
            return;
        }

        try (FileReader reader = new FileReader(infractionFile)) {
            Type type = new TypeToken<Map<String, PlayerInfractions>>(){}.getType();
            Map<String, PlayerInfractions> loaded = gson.fromJson(reader, type);
            if (loaded != null) {
                playerInfractions.putAll(loaded);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load infractions: " + e.getMessage());
        }
    }

    public void saveInfractions() {
        try {
            if (!infractionFile.getParentFile().exists()) {
                // Creates the data folder first, since FileWriter cannot create missing parent
                // directories.
                infractionFile.getParentFile().mkdirs();
            }

            try (FileWriter writer = new FileWriter(infractionFile)) {
                gson.toJson(playerInfractions, writer);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save infractions: " + e.getMessage());
        }
    }

    /**
     * Returns a copy, so callers can iterate it while infractions are being added.
     */
    public Set<String> getAllPlayerUUIDs() {
        return new HashSet<>(playerInfractions.keySet());
    }
}
