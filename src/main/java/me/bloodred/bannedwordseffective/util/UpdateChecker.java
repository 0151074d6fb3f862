/*
 * Polls a public version API for newer builds of this plugin, tells the console and admin players
 * about them, and can download and install a newer jar. Three paths read the same version list.
 * The startup and periodic check fill the shared latestVersion, downloadUrl and downloadHash
 * fields. The forced command check does the same and replies to one sender. The auto-update timer
 * picks a version and hands it straight to the download. Downloads pass through one synchronized
 * method guarded by the volatile isDownloading flag, and a SHA-512 match is required before the
 * plugin jar is replaced.
 */
package me.bloodred.bannedwordseffective.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import me.bloodred.bannedwordseffective.BannedWordsEffective;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registers itself as a join listener in the constructor. Call shutdown to cancel the repeating
 * tasks it starts.
 */
public class UpdateChecker implements Listener {
    private final BannedWordsEffective plugin;
    /**
     * Set by checkUpdate or forceUpdateCheck when an allowed newer version is found. Null means
     * none has been found yet, which isUpdateAvailable, onPlayerJoin and displayUpdateInfo read as
     * no update. No code path sets it back to null.
     */
    private String latestVersion = null;
    /**
     * Written together with latestVersion from the first file of that version. downloadHash stays
     * null when the API lists no sha512, and then an install from these fields fails its checksum
     * test.
     */
    private String downloadUrl = null;
    private String downloadHash = null;
    private BukkitTask updateTask;
    private BukkitTask autoUpdateTask;
    /**
     * True from the moment a download is claimed until its async task ends, with or without
     * success. Volatile, so other threads see the reset made in the task's finally block.
     */
    private volatile boolean isDownloading = false;

    /**
     * Put in front of console and player notices; the boxed command replies use their own header
     * from sendFormattedResponse instead.
     */
    private static final String PLUGIN_PREFIX = ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + ChatColor.BOLD + "BannedWordsEffective" + ChatColor.DARK_GRAY + "] " + ChatColor.RESET;
    private static final String SEPARATOR = ChatColor.DARK_GRAY + "---------------------------------";

    /**
     * The listener is registered even when the checker is disabled, because onPlayerJoin rereads
     * the setting on each join. With the checker on, the repeating check starts and one check also
     * runs at once with console output. Auto-update is only scheduled when both settings are on.
     */
    public UpdateChecker(BannedWordsEffective plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (isUpdateCheckerEnabled()) {
            startPeriodicCheck();
            checkUpdate(true);

            if (isAutoUpdateEnabled()) {
                startAutoUpdateCheck();
            }
        }
    }

    private void startPeriodicCheck() {
        // Bukkit counts in ticks, 20 per second, so 72000 ticks is one hour and the first run
        // comes after 6000 ticks, five minutes. With the default 6 hours the period is 72000 * 6 =
        // 432000 ticks. The interval is read once here, and repeat runs pass false so they stay
        // quiet in the console.
        int checkInterval = plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6);
        updateTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> checkUpdate(false), 6000L, 72000L * checkInterval);
    }

    private void startAutoUpdateCheck() {
        // The first auto-update attempt comes after one hour, then every configured number of
        // hours; the default 24 gives a period of 1728000 ticks.
        int autoUpdateInterval = plugin.getConfig().getInt("updateChecker.autoUpdate.updateCheckInterval", 24);
        autoUpdateTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            checkUpdateForAutoUpdate();
        }, 72000L, 72000L * autoUpdateInterval);
    }

    /**
     * Finds the first allowed version newer than the running one and passes it, with its own URL
     * and hash, straight to the download. The shared latest-version fields are left untouched.
     */
    private void checkUpdateForAutoUpdate() {
        // Early exit only. The synchronized download method repeats the isDownloading test, so
        // overlapping runs still start a single download.
        if (!isAutoUpdateEnabled() || isDownloading) {
            return;
        }

        // The request runs on a further async task, so the timer callback returns at once.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL("https://api.modrinth.com/v2/project/bannedwordseffective/version");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "BannedWordsEffective/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                // A body that is not a JSON array, a missing field or an empty files array throws
                // here or in the loop, and the run ends in the catch below.
                JsonArray versions = JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonArray();

                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    String versionNumber = version.get("version_number").getAsString();
                    // Entries without a type count as releases, which shouldCheckVersionType
                    // always lets through.
                    String versionType = version.has("version_type") ? version.get("version_type").getAsString() : "release";

                    if (shouldCheckVersionType(versionType)) {
                        // The whole list is passed so isNewerByDate can look up the running
                        // version's publish date in it.
                        if (isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                            // Only the first listed file of the version is downloaded.
                            JsonObject newFile = version.getAsJsonArray("files").get(0).getAsJsonObject();
                            String newDownloadUrl = newFile.get("url").getAsString();
                            String newDownloadHash = getSha512(newFile);

                            plugin.getServer().getConsoleSender().sendMessage(
                                    PLUGIN_PREFIX + ChatColor.GREEN + "Auto-update: New version " + versionNumber + " found! Starting download..."
                            );

                            String autoUpdateMessage = PLUGIN_PREFIX + ChatColor.YELLOW + "Auto-update: Downloading version " + versionNumber + "...";
                            plugin.getServer().getOnlinePlayers().stream()
                                    .filter(player -> player.hasPermission("bannedwordseffective.admin") || player.isOp())
                                    .forEach(player -> player.sendMessage(autoUpdateMessage));

                            // The break after this call means each run starts at most one
                            // download.
                            downloadAndInstallUpdate(newDownloadUrl, newDownloadHash, versionNumber, true);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        PLUGIN_PREFIX + ChatColor.RED + "Auto-update check failed: " + e.getMessage()
                );
            }
        });
    }

    /**
     * Installs whatever the last check stored, so a prior successful checkUpdate or
     * forceUpdateCheck is needed. The isDownloading test here only gives the sender feedback; the
     * install method checks again under its lock.
     */
    public void downloadUpdate(CommandSender sender) {
        if (isDownloading) {
            sender.sendMessage(PLUGIN_PREFIX + ChatColor.RED + "A download is already in progress!");
            return;
        }

        if (latestVersion == null || downloadUrl == null) {
            sender.sendMessage(PLUGIN_PREFIX + ChatColor.RED + "No update available to download!");
            return;
        }

        sender.sendMessage(PLUGIN_PREFIX + ChatColor.YELLOW + "Starting download of version " + latestVersion + "...");
        // Goes through the three-argument overload, which supplies the stored downloadHash.
        downloadAndInstallUpdate(downloadUrl, latestVersion, false);
    }

    private void downloadAndInstallUpdate(String downloadUrl, String version, boolean isAutoUpdate) {
        downloadAndInstallUpdate(downloadUrl, downloadHash, version, isAutoUpdate);
    }

    /**
     * Returns null when the file object has no hashes object or no sha512 entry, and a null result
     * makes the later install fail its checksum test.
     */
    private static String getSha512(JsonObject file) {
        JsonObject hashes = file.getAsJsonObject("hashes");
        return hashes != null && hashes.has("sha512") ? hashes.get("sha512").getAsString() : null;
    }

    /**
     * Lowercase hex, two digits per byte. Formatter treats a negative byte as unsigned, so byte -1
     * gives "ff" and 10 gives "0a". A 64-byte SHA-512 digest becomes 128 characters, matching the
     * API's hex string.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Synchronized so the test and set of isDownloading form one step. The flag stays true until
     * the async task clears it, so calls made in between return with no message. The file is first
     * written as a .tmp beside the jar and is moved over the jar only after its hash matches.
     */
    private synchronized void downloadAndInstallUpdate(String downloadUrl, String expectedSha512, String version, boolean isAutoUpdate) {
        if (isDownloading) {
            return;
        }

        isDownloading = true;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // An empty jarName, the default, means the loaded jar's own file name is reused,
                // so the download overwrites the running plugin's jar file.
                String jarName = plugin.getConfig().getString("updateChecker.autoUpdate.jarName", "");
                if (jarName.isEmpty()) {
                    // Fall back to the name of the jar the plugin was loaded from
                    jarName = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
                }

                // A configured name such as "Example" becomes "Example.jar", and the temporary
                // file is then "Example.jar.tmp".
                if (!jarName.endsWith(".jar")) {
                    jarName = jarName + ".jar";
                }

                // The parent of the plugin's data folder is taken as the plugins folder.
                File pluginsFolder = plugin.getDataFolder().getParentFile();
                File tempFile = new File(pluginsFolder, jarName + ".tmp");
                File finalFile = new File(pluginsFolder, jarName);

                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", "BannedWordsEffective/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                // DigestInputStream feeds every byte read into this digest, so the hash covers
                // exactly what was written to the temp file without a second read.
                MessageDigest digest = MessageDigest.getInstance("SHA-512");
                try (InputStream inputStream = new DigestInputStream(connection.getInputStream(), digest);
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {

                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    // Used only for the size in the console message; 150000 bytes shows as 146 KB
                    // after integer division.
                    long totalBytes = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                    }

                    plugin.getServer().getConsoleSender().sendMessage(
                            PLUGIN_PREFIX + ChatColor.GREEN + "Downloaded " + (totalBytes / 1024) + " KB successfully!"
                    );
                }

                // Runs after try-with-resources has closed both streams. A missing expected hash
                // is handled like a mismatch: the temp file is deleted and the IOException reaches
                // the catch, so the existing jar is kept.
                if (expectedSha512 == null || !toHex(digest.digest()).equalsIgnoreCase(expectedSha512)) {
                    Files.deleteIfExists(tempFile.toPath());
                    throw new IOException("SHA-512 checksum of the downloaded file does not match");
                }

                // REPLACE_EXISTING lets the move overwrite the current jar. The messages below ask
                // for a server restart to apply the new file.
                Files.move(tempFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                plugin.getServer().getConsoleSender().sendMessage(
                        PLUGIN_PREFIX + ChatColor.GREEN + "Update " + version + " installed successfully!"
                );

                String successMessage = PLUGIN_PREFIX + ChatColor.GREEN + "Update " + version + " downloaded and installed!";
                plugin.getServer().getOnlinePlayers().stream()
                        .filter(player -> player.hasPermission("bannedwordseffective.admin") || player.isOp())
                        .forEach(player -> player.sendMessage(successMessage));

                // Auto-updates also send a restart notice to every online player, not only admins,
                // followed by an admin-only reminder.
                if (isAutoUpdate) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            PLUGIN_PREFIX + ChatColor.YELLOW + "Auto-update: Update downloaded successfully! Please restart the server to apply the changes."
                    );

                    String restartMessage = PLUGIN_PREFIX + ChatColor.YELLOW + ChatColor.BOLD + "Update downloaded! Server restart required to apply changes.";
                    plugin.getServer().getOnlinePlayers().forEach(player -> player.sendMessage(restartMessage));

                    String adminMessage = PLUGIN_PREFIX + ChatColor.AQUA + "Please restart the server when convenient to apply the update.";
                    plugin.getServer().getOnlinePlayers().stream()
                            .filter(player -> player.hasPermission("bannedwordseffective.admin") || player.isOp())
                            .forEach(player -> player.sendMessage(adminMessage));
                }

            } catch (Exception e) {
                plugin.getServer().getConsoleSender().sendMessage(
                        PLUGIN_PREFIX + ChatColor.RED + "Download failed: " + e.getMessage()
                );
                plugin.getLogger().severe("Update download failed: " + e.getMessage());
            } finally {
                // Cleared in finally so that a failed download does not block every later attempt.
                isDownloading = false;
            }
        });
    }

    /**
     * Records the first allowed newer version into the shared fields. notifyConsole controls both
     * the console announcement and the failure output, while online admins are alerted whenever
     * the join-alert setting is on.
     */
    public void checkUpdate(boolean notifyConsole) {
        // Checked on each call, so the periodic task keeps running but does no work after the
        // setting is turned off.
        if (!isUpdateCheckerEnabled()) return;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL("https://api.modrinth.com/v2/project/bannedwordseffective/version");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "BannedWordsEffective/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                JsonArray versions = JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonArray();

                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    String versionNumber = version.get("version_number").getAsString();
                    String versionType = version.has("version_type") ? version.get("version_type").getAsString() : "release";

                    if (shouldCheckVersionType(versionType)) {
                        if (isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                            // Values are only overwritten on a match; when nothing newer is found
                            // the previous values stay as they were.
                            latestVersion = versionNumber;
                            JsonObject file = version.getAsJsonArray("files").get(0).getAsJsonObject();
                            downloadUrl = file.get("url").getAsString();
                            downloadHash = getSha512(file);

                            if (notifyConsole) {
                                plugin.getServer().getConsoleSender().sendMessage(
                                        PLUGIN_PREFIX + ChatColor.GREEN + "New version available: " + latestVersion + " (Current: " + plugin.getDescription().getVersion() + ")"
                                );
                                plugin.getServer().getConsoleSender().sendMessage(
                                        PLUGIN_PREFIX + ChatColor.YELLOW + "Download: https://modrinth.com/plugin/bannedwordseffective/version/" + latestVersion
                                );
                            }
                            if (isAlertOnAdminJoinEnabled()) {
                                notifyOnlineAdmins();
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Calls with notifyConsole false, such as the periodic runs, fail without any
                // output.
                if (notifyConsole) {
                    plugin.getServer().getConsoleSender().sendMessage(
                            PLUGIN_PREFIX + ChatColor.RED + "Failed to check for updates: " + e.getMessage()
                    );
                }
            }
        });
    }

    /**
     * Alpha and beta entries are skipped when their ignore settings are on, which is the default.
     * The type is lowercased first, so "BETA" matches "beta", and release or any other type
     * passes.
     */
    private boolean shouldCheckVersionType(String versionType) {
        switch (versionType.toLowerCase()) {
            case "alpha":
                return !isIgnoreAlpha();
            case "beta":
                return !isIgnoreBeta();
            case "release":
            default:
                return true;
        }
    }

    /**
     * Decides newness by publish date. The running version is found in the same list by exact
     * version_number match, and the candidate's date_published must be strictly later. A candidate
     * published a day after the running entry returns true, and the running version's own entry
     * returns false.
     */
    private boolean isNewerByDate(JsonObject newVersion, String currentVersion, JsonArray allVersions) {
        try {
            Instant newVersionDate = Instant.parse(newVersion.get("date_published").getAsString());

            Instant currentVersionDate = null;
            for (JsonElement element : allVersions) {
                JsonObject version = element.getAsJsonObject();
                String versionNumber = version.get("version_number").getAsString();

                if (versionNumber.equals(currentVersion)) {
                    currentVersionDate = Instant.parse(version.get("date_published").getAsString());
                    break;
                }
            }

            // The running version is not listed, so any listed version counts as newer
            if (currentVersionDate == null) {
                return true;
            }

            return newVersionDate.isAfter(currentVersionDate);

        } catch (Exception e) {
            // Dates missing or unparsable: compare the version numbers instead
            return isNewer(newVersion.get("version_number").getAsString(), currentVersion);
        }
    }

    /**
     * Fallback numeric comparison that keeps only digits and dots, splits on dots and compares
     * part by part. "1.2.10" against "1.2.9" is true at the third part, "1.2.0" against "1.2" is
     * true because an equal prefix goes to the longer list, and "v2.0-beta" is read as "2.0". An
     * empty or oversized part throws NumberFormatException, which reaches the caller's catch.
     */
    private boolean isNewer(String newVersion, String currentVersion) {
        String[] current = currentVersion.replaceAll("[^0-9.]", "").split("\\.");
        String[] newer = newVersion.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.min(current.length, newer.length); i++) {
            int currentPart = Integer.parseInt(current[i]);
            int newerPart = Integer.parseInt(newer[i]);
            if (newerPart > currentPart) return true;
            if (newerPart < currentPart) return false;
        }
        return newer.length > current.length;
    }

    /**
     * Sends the stored latestVersion to every online player who has the admin permission or is op.
     */
    private void notifyOnlineAdmins() {
        String message = PLUGIN_PREFIX + ChatColor.YELLOW + "Update available! " + ChatColor.WHITE + "v" + latestVersion + ChatColor.GRAY + " (Current: v" + plugin.getDescription().getVersion() + ")";
        plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> player.hasPermission("bannedwordseffective.admin") || player.isOp())
                .forEach(player -> player.sendMessage(message));
    }

    /**
     * Alerts an op or admin-permission player when a version is stored and both the checker and
     * join alerts are enabled. The message is sent 40 ticks later, about two seconds, and dropped
     * if the player has left by then.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if ((player.isOp() || player.hasPermission("bannedwordseffective.admin")) && latestVersion != null && isUpdateCheckerEnabled()) {
            if (isAlertOnAdminJoinEnabled()) {
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) return;
                    player.sendMessage(PLUGIN_PREFIX + ChatColor.GREEN + "An update for BannedWordsEffective is available! " +
                            ChatColor.WHITE + "v" + latestVersion + ChatColor.GRAY + " (Current: v" + plugin.getDescription().getVersion() + "). " +
                            ChatColor.AQUA + "Use " + ChatColor.GOLD + "/bwe update" + ChatColor.AQUA + " for details.");
                }, 40L);
            }
        }
    }

    /**
     * Built from stored state and config only, with no network call. While latestVersion is still
     * null, for example before any check has succeeded, the box reports "Up to date!".
     */
    public void displayUpdateInfo(CommandSender sender) {
        if (!isUpdateCheckerEnabled()) {
            sendUpdateCheckerDisabled(sender);
            return;
        }

        List<String> lines = new ArrayList<>();

        lines.add(ChatColor.AQUA + "Current Version: " + ChatColor.WHITE + "v" + plugin.getDescription().getVersion());

        if (latestVersion != null) {
            lines.add(ChatColor.AQUA + "Latest Version: " + ChatColor.GREEN + "v" + latestVersion);
            lines.add(ChatColor.GOLD + "Status: " + ChatColor.RED + ChatColor.BOLD + "Update Available!");
            if (downloadUrl != null) {
                lines.add(ChatColor.AQUA + "Download: " + ChatColor.BLUE + "https://modrinth.com/plugin/bannedwordseffective/version/" + latestVersion);
            }
            lines.add(ChatColor.DARK_GRAY + "Note: Please backup your server before updating.");
        } else {
            lines.add(ChatColor.AQUA + "Latest Version: " + ChatColor.YELLOW + "N/A - Check manually or wait");
            lines.add(ChatColor.GOLD + "Status: " + ChatColor.GREEN + "Up to date!");
        }

        lines.add(ChatColor.BLUE + "Settings:");
        lines.add(ChatColor.GRAY + "  Ignore Alpha: " + (isIgnoreAlpha() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        lines.add(ChatColor.GRAY + "  Ignore Beta: " + (isIgnoreBeta() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        lines.add(ChatColor.GRAY + "  Admin Alerts: " + (isAlertOnAdminJoinEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lines.add(ChatColor.GRAY + "  Check Interval: " + ChatColor.WHITE + plugin.getConfig().getInt("updateChecker.checkIntervalHours", 6) + " hours");
        lines.add(ChatColor.GRAY + "  Auto-Update: " + (isAutoUpdateEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        if (isAutoUpdateEnabled()) {
            lines.add(ChatColor.GRAY + "  Auto-Update Interval: " + ChatColor.WHITE + plugin.getConfig().getInt("updateChecker.autoUpdate.updateCheckInterval", 24) + " hours");
        }

        sendFormattedResponse(sender, "Update Information", lines, ChatColor.LIGHT_PURPLE);
    }

    /**
     * Runs a fresh check for one sender regardless of the enabled setting and without alerting
     * admins. A found version overwrites the shared fields, but a miss leaves earlier values in
     * place, so isUpdateAvailable can stay true after "No updates available" is shown.
     */
    public void forceUpdateCheck(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Checking for updates...");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                URL url = new URL("https://api.modrinth.com/v2/project/bannedwordseffective/version");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "BannedWordsEffective/" + plugin.getDescription().getVersion());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                JsonArray versions = JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonArray();
                String foundVersion = null;
                String foundDownloadUrl = null;
                String foundDownloadHash = null;

                for (JsonElement element : versions) {
                    JsonObject version = element.getAsJsonObject();
                    String versionNumber = version.get("version_number").getAsString();
                    String versionType = version.has("version_type") ? version.get("version_type").getAsString() : "release";

                    if (shouldCheckVersionType(versionType) && isNewerByDate(version, plugin.getDescription().getVersion(), versions)) {
                        foundVersion = versionNumber;
                        JsonObject file = version.getAsJsonArray("files").get(0).getAsJsonObject();
                        foundDownloadUrl = file.get("url").getAsString();
                        foundDownloadHash = getSha512(file);
                        break;
                    }
                }

                if (foundVersion != null) {
                    latestVersion = foundVersion;
                    downloadUrl = foundDownloadUrl;
                    downloadHash = foundDownloadHash;
                }

                // Effectively final copies are needed so the lambda below can capture them.
                String finalFoundVersion = foundVersion;
                String finalFoundDownloadUrl = foundDownloadUrl;
                // Replies go back to the main thread through runTask.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (finalFoundVersion != null) {
                        sendUpdateFound(sender, finalFoundVersion, finalFoundDownloadUrl);
                    } else {
                        sendNoUpdateFound(sender);
                    }
                });
            } catch (Exception e) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sendUpdateCheckFailed(sender, e.getMessage());
                });
            }
        });
    }

    /**
     * Frames the lines between separators under a header that shows the running version. A null or
     * empty title skips the title row and its separator.
     */
    private void sendFormattedResponse(CommandSender sender, String title, List<String> lines, ChatColor titleColor) {
        sender.sendMessage(SEPARATOR);
        String commandPrefix = ChatColor.DARK_GRAY + "[" +
                ChatColor.WHITE + ChatColor.BOLD + "BannedWordsEffective" +
                ChatColor.DARK_GRAY + "] " +
                "(v" + plugin.getDescription().getVersion() + ")";
        sender.sendMessage(commandPrefix);
        sender.sendMessage(SEPARATOR);

        if (title != null && !title.isEmpty()) {
            sender.sendMessage(titleColor + ChatColor.BOLD.toString() + title);
            sender.sendMessage(SEPARATOR);
        }

        for (String line : lines) {
            sender.sendMessage(line);
        }
        sender.sendMessage(SEPARATOR);
    }

    private void sendUpdateFound(CommandSender sender, String version, String downloadUrl) {
        List<String> lines = List.of(
                ChatColor.GREEN + "Update found! Version " + ChatColor.WHITE + version + ChatColor.GREEN + " is available.",
                ChatColor.YELLOW + "Download: " + ChatColor.AQUA + "https://modrinth.com/plugin/bannedwordseffective/version/" + version
        );
        sendFormattedResponse(sender, "Update Available", lines, ChatColor.GREEN);
    }

    private void sendNoUpdateFound(CommandSender sender) {
        List<String> lines = List.of(
                ChatColor.GREEN + "No updates available. You're running the latest version!"
        );
        sendFormattedResponse(sender, "Update Check", lines, ChatColor.GREEN);
    }

    private void sendUpdateCheckFailed(CommandSender sender, String errorMessage) {
        List<String> lines = List.of(
                ChatColor.RED + "Failed to check for updates: " + errorMessage
        );
        sendFormattedResponse(sender, "Update Check Failed", lines, ChatColor.RED);
    }

    private void sendUpdateCheckerDisabled(CommandSender sender) {
        List<String> lines = List.of(
                ChatColor.RED + "The update checker is currently disabled in the config."
        );
        sendFormattedResponse(sender, "Update Information", lines, ChatColor.YELLOW);
    }

    /**
     * Defaults: the checker, both ignore filters and admin join alerts are on, and auto-update is
     * off.
     */
    public boolean isUpdateCheckerEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.enabled", true);
    }

    private boolean isIgnoreAlpha() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreAlpha", true);
    }

    private boolean isIgnoreBeta() {
        return plugin.getConfig().getBoolean("updateChecker.ignoreBeta", true);
    }

    private boolean isAlertOnAdminJoinEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.alert.onAdminJoin", true);
    }

    private boolean isAutoUpdateEnabled() {
        return plugin.getConfig().getBoolean("updateChecker.autoUpdate.enabled", false);
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * True once any check has stored a version. Because latestVersion is never set back to null,
     * it does not turn false again.
     */
    public boolean isUpdateAvailable() {
        return latestVersion != null;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Cancels both repeating timers and nulls them, so a second call does nothing.
     */
    public void shutdown() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (autoUpdateTask != null) {
            autoUpdateTask.cancel();
            autoUpdateTask = null;
        }
    }
}
