package me.bloodred.bannedwordseffective.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.bloodred.bannedwordseffective.BannedWordsEffective;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings a user's config file in line with the bundled default: it adds keys that are missing,
 * drops keys the default does not know, and rewrites the file using the default's comments and
 * top-level key order.
 */
public class ConfigUpdater {
    private final BannedWordsEffective plugin;
    private final String configFileName;
    private final Map<String, List<String>> commentsMap;
    private final Set<String> knownKeys;
    private final Set<String> listKeys;
    private final List<String> topLevelKeyOrder;

    public ConfigUpdater(BannedWordsEffective plugin, String configFileName) {
        this.plugin = plugin;
        this.configFileName = configFileName;
        this.commentsMap = new LinkedHashMap<>();
        this.knownKeys = new LinkedHashSet<>();
        this.listKeys = new LinkedHashSet<>();
        this.topLevelKeyOrder = new ArrayList<>();
        
        // Defaults are read once, here. If the resource is missing, every collection stays empty
        // and later rewrites have no comments or key order to use.
        loadDefaultConfig();
    }
    
    private void loadDefaultConfig() {
        try {
            // Load the default config from resources
            InputStream defaultConfigStream = plugin.getResource(configFileName);
            if (defaultConfigStream == null) {
                plugin.getLogger().warning("Could not find default " + configFileName + " in plugin resources!");
                return;
            }
            
            // Parse the default config to extract comments and keys
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(defaultConfigStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            
            // The text pass records comments, top-level order and list keys. The YAML pass below
            // adds every key from the parsed structure, so `knownKeys` does not depend on the line
            // scanner getting paths right.
            parseCommentsAndKeys(lines);
            
            // Also load the YAML to get all keys
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(configFileName), StandardCharsets.UTF_8));
            // The resource is opened a second time because the try-with-resources above has
            // already closed the first stream.
            collectAllKeys(defaultConfig, "");
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to load default config: " + e.getMessage());
        }
    }
    
    private void parseCommentsAndKeys(List<String> lines) {
        List<String> currentComments = new ArrayList<>();
        List<String> headerComments = new ArrayList<>();
        String currentPath = "";
        int currentIndentation = 0;
        Map<Integer, String> indentationToPath = new HashMap<>();
        boolean inList = false;
        boolean headerProcessed = false;
        
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            String trimmedLine = line.trim();
            
            // Blank lines belong to the header, or to pending comments once the header is done
            if (trimmedLine.isEmpty()) {
                if (!headerProcessed) {
                    headerComments.add("");
                } else if (!currentComments.isEmpty()) {
                    currentComments.add("");
                }
                continue;
            }
            
            // Handle comments
            if (trimmedLine.startsWith("#")) {
                if (!headerProcessed) {
                    headerComments.add(line);
                } else {
                    currentComments.add(line);
                }
                continue;
            }
            
            // We've hit non-comment content, so header processing is complete
            if (!headerProcessed) {
                headerProcessed = true;
                if (!headerComments.isEmpty()) {
                    // Everything before the first content line, blank lines included, is stored
                    // under this reserved path.
                    commentsMap.put("__HEADER__", new ArrayList<>(headerComments));
                }
            }
            
            // Check for list items (lines starting with -)
            if (trimmedLine.startsWith("-")) {
                // List items never change the path. Comments above them stay pending and attach to
                // the next key line.
                inList = true;
                continue;
            }
            
            // If we were in a list and this line isn't indented as much, we're not in a list anymore
            if (inList && !trimmedLine.startsWith("-")) {
                int indentation = getIndentation(line);
                if (indentation <= currentIndentation) {
                    inList = false;
                }
            }
            
            // Check if this is a key-value line
            if (trimmedLine.contains(":")) {
                int indentation = getIndentation(line);
                // The line is split at its first colon only, so a value that contains colons still
                // yields the right key.
                String key = trimmedLine.split(":", 2)[0].trim();
                
                // Build the path based on indentation
                if (indentation > currentIndentation) {
                    // Deeper level - append to current path
                    indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                } else if (indentation < currentIndentation) {
                    // Shallower level - go up the path
                    String parentPath = indentationToPath.getOrDefault(indentation, "");
                    if (!parentPath.isEmpty()) {
                        // Find the last parent at this indentation level
                        int lastDot = parentPath.lastIndexOf('.');
                        if (lastDot != -1) {
                            currentPath = parentPath.substring(0, lastDot);
                            indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                        } else {
                            // We're at the root level now
                            currentPath = "";
                            indentationToPath.put(indentation, key);
                        }
                    } else {
                        currentPath = "";
                        indentationToPath.put(indentation, key);
                    }
                } else {
                    // Same level - replace the last part of the path
                    if (!currentPath.isEmpty()) {
                        int lastDot = currentPath.lastIndexOf('.');
                        if (lastDot != -1) {
                            currentPath = currentPath.substring(0, lastDot);
                        } else {
                            currentPath = "";
                        }
                    }
                    indentationToPath.put(indentation, currentPath.isEmpty() ? key : currentPath + "." + key);
                }
                
                currentIndentation = indentation;
                // From here on, `currentPath` is the full dotted path of this key.
                currentPath = indentationToPath.get(indentation);
                
                // If this is a top-level key, track the order
                if (indentation == 0 && !topLevelKeyOrder.contains(key)) {
                    topLevelKeyOrder.add(key);
                }
                
                // Check if next line starts a list
                boolean isList = trimmedLine.endsWith(":");
                String nextLine = "";
                
                // Find the next non-empty, non-comment line
                for (int i = lineIndex + 1; i < lines.size(); i++) {
                    nextLine = lines.get(i).trim();
                    // If no content line follows, `nextLine` ends up as the last line in the file.
                    // That is blank or a comment, so it never starts with a dash.
                    if (!nextLine.isEmpty() && !nextLine.startsWith("#")) {
                        break;
                    }
                }
                
                if (isList && nextLine.startsWith("-")) {
                    listKeys.add(currentPath);
                }
                
                // Store comments for this key if we're at a valid path
                if (!currentComments.isEmpty()) {
                    // A pending comment block, with any blank lines inside it, belongs to the
                    // first key that follows it. It is then cleared so it attaches only once.
                    commentsMap.put(currentPath, new ArrayList<>(currentComments));
                    currentComments.clear();
                }
                
                knownKeys.add(currentPath);
            }
        }
    }
    
    /**
     * Only leading spaces are counted. A tab stops the count.
     */
    private int getIndentation(String line) {
        int count = 0;
        for (char c : line.toCharArray()) {
            if (c == ' ') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }
    
    private void collectAllKeys(ConfigurationSection section, String parentPath) {
        for (String key : section.getKeys(false)) {
            String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
            knownKeys.add(fullPath);
            
            // Track if this key is a list
            if (section.isList(key)) {
                listKeys.add(fullPath);
            }
            
            if (section.isConfigurationSection(key)) {
                collectAllKeys(section.getConfigurationSection(key), fullPath);
            }
        }
    }
    
    public boolean update() {
        try {
            File configFile = new File(plugin.getDataFolder(), configFileName);
            
            // If file doesn't exist, just save default
            if (!configFile.exists()) {
                // A fresh install gets the bundled file unchanged, with no merge or backup.
                plugin.saveDefaultConfig();
                return true;
            }
            
            // Load current config to check if it's valid
            YamlConfiguration userConfig;
            try {
                userConfig = YamlConfiguration.loadConfiguration(configFile);
            } catch (Exception e) {
                // File is corrupted or invalid - create backup and use default
                plugin.getLogger().severe("Config file is invalid. Creating backup and using default. Error: " + e.getMessage());
                backupConfig(configFile);
                // Replacing is safe here only because the backup above has already copied the old
                // file.
                plugin.saveResource(configFileName, true);
                return true;
            }
            
            // Get default config for comparison
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource(configFileName), StandardCharsets.UTF_8));
            
            // Check if any updates are needed
            boolean updated = false;
            
            // Check for missing keys
            for (String key : defaultConfig.getKeys(true)) {
                // `getKeys(true)` also lists section paths. These are skipped because setting each
                // dotted leaf creates its parent sections.
                if (!userConfig.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    // Key is missing, add it with default value
                    userConfig.set(key, defaultConfig.get(key));
                    updated = true;
                    
                    // Log the update
                    plugin.getServer().getConsoleSender().sendMessage(
                        ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "BannedWordsEffective" + ChatColor.DARK_GRAY + "] " +
                        ChatColor.GREEN + "Added missing config option: " + ChatColor.WHITE + key
                    );
                }
            }
            
            // Check for removed keys (only if they're not in the known keys)
            List<String> toRemove = new ArrayList<>();
            for (String key : userConfig.getKeys(true)) {
                // A key is dropped only if neither the text scan nor the parsed default knows it.
                if (!knownKeys.contains(key) && !defaultConfig.contains(key) && !defaultConfig.isConfigurationSection(key)) {
                    toRemove.add(key);
                }
            }
            
            for (String key : toRemove) {
                // Clearing a section removes its whole subtree, so child paths later in `toRemove`
                // are no-ops.
                userConfig.set(key, null);
                updated = true;
                plugin.getServer().getConsoleSender().sendMessage(
                    ChatColor.DARK_GRAY + "[" + ChatColor.AQUA + "BannedWordsEffective" + ChatColor.DARK_GRAY + "] " +
                    ChatColor.YELLOW + "Removed unknown config option: " + ChatColor.WHITE + key
                );
            }
            
            // If nothing changed, the file is left exactly as the user wrote it, with no backup
            // and no rewrite.
            if (!updated) {
                // No updates needed
                return false;
            }
            
            // Create backup before saving changes
            backupConfig(configFile);
            
            // Generate the updated config with comments
            String updatedConfig = generateUpdatedConfig(userConfig, defaultConfig);
            
            // Save the updated config
            Files.writeString(configFile.toPath(), updatedConfig, StandardCharsets.UTF_8);
            
            // Reload the config
            plugin.reloadConfig();
            
            // `true` means the file on disk was written or replaced. `false` means it was left
            // alone or an `IOException` stopped the update.
            return true;
            
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to update config: " + e.getMessage());
            return false;
        }
    }
    
    private String generateUpdatedConfig(YamlConfiguration userConfig, YamlConfiguration defaultConfig) {
        StringBuilder builder = new StringBuilder();
        
        // Add header comments if any
        List<String> headerComments = commentsMap.get("__HEADER__");
        if (headerComments != null) {
            for (String comment : headerComments) {
                if (!comment.trim().isEmpty()) {
                    builder.append(comment).append("\n");
                } else {
                    builder.append("\n");
                }
            }
            // Add a blank line after header comments if we have any
            if (!headerComments.isEmpty()) {
                builder.append("\n");
            }
        }
        
        // Process top-level keys in order
        for (String topKey : topLevelKeyOrder) {
            // Only top-level keys found in the default text are written. Unknown top-level keys
            // were already removed above.
            if (knownKeys.contains(topKey)) {
                writeConfigSection(builder, userConfig, defaultConfig, topKey, "", 0);
            }
        }
        
        return builder.toString();
    }
    
    private void writeConfigSection(StringBuilder builder, YamlConfiguration userConfig, 
                                  YamlConfiguration defaultConfig, String key, String parentPath, int indentLevel) {
        String fullPath = parentPath.isEmpty() ? key : parentPath + "." + key;
        // Output always uses two spaces per level, whatever the default file used. Comments are
        // looked up by path, so they still match.
        String spaces = " ".repeat(indentLevel * 2);
        
        // Add comments if any
        List<String> comments = commentsMap.get(fullPath);
        if (comments != null && !comments.isEmpty()) {
            // Only add an empty line before comments if we're not at the start
            if (builder.length() > 0 && !builder.toString().endsWith("\n\n") && indentLevel == 0) {
                builder.append("\n");
            }
            
            for (String comment : comments) {
                if (!comment.trim().isEmpty()) {
                    // Comment lines are trimmed and re-indented to the key's level.
                    builder.append(spaces).append(comment.trim()).append("\n");
                } else {
                    builder.append("\n");
                }
            }
        }
        
        // Sections in either config are written with their children
        if (defaultConfig.isConfigurationSection(fullPath) || userConfig.isConfigurationSection(fullPath)) {
            // This is a section with child keys
            builder.append(spaces).append(key).append(":\n");
            
            // Process child keys, including any keys that exist in user config but not in default
            Set<String> childKeys = new LinkedHashSet<>();
            
            // Add keys from default config
            ConfigurationSection defaultSection = defaultConfig.getConfigurationSection(fullPath);
            if (defaultSection != null) {
                // Child order is the default's keys first, then keys that exist only in the user's
                // config. The `LinkedHashSet` removes duplicates.
                childKeys.addAll(defaultSection.getKeys(false));
            }
            
            // Add keys from user config
            ConfigurationSection userSection = userConfig.getConfigurationSection(fullPath);
            if (userSection != null) {
                childKeys.addAll(userSection.getKeys(false));
            }
            
            // Write all child keys in order
            for (String childKey : childKeys) {
                writeConfigSection(builder, userConfig, defaultConfig, childKey, fullPath, indentLevel + 1);
            }
        } else {
            // For a list key, a non-empty user list wins. An empty or absent user list falls back
            // to the default's entries, and `[]` is written only when both are empty.
            if (listKeys.contains(fullPath)) {
                // This is a known list section
                builder.append(spaces).append(key).append(":");
                
                // Use user's value if it exists and has content, otherwise use default
                List<?> list = userConfig.getList(fullPath);
                if (list != null && !list.isEmpty()) {
                    builder.append("\n");
                    for (Object item : list) {
                        // Items go through `formatValue`, so a nested list in an item becomes `[]`
                        // and a map in an item becomes its `toString()`.
                        builder.append(spaces).append("  - ").append(formatValue(item)).append("\n");
                    }
                } else {
                    // If user's list is empty but default has values, use default
                    List<?> defaultList = defaultConfig.getList(fullPath);
                    if (defaultList != null && !defaultList.isEmpty()) {
                        builder.append("\n");
                        for (Object item : defaultList) {
                            builder.append(spaces).append("  - ").append(formatValue(item)).append("\n");
                        }
                    } else {
                        // If both are empty, just add []
                        builder.append(" []\n");
                    }
                }
            } else {
                // This is a simple key-value pair
                Object value = userConfig.get(fullPath, defaultConfig.get(fullPath));
                builder.append(spaces).append(key).append(": ").append(formatValue(value)).append("\n");
            }
        }
    }
    
    private String formatValue(Object value) {
        if (value == null) {
            // The literal `null` reads back as a YAML null.
            return "null";
        }
        
        if (value instanceof String) {
            String str = (String) value;
            // Handle strings that need quotes
            if (str.isEmpty() || str.contains(":") || str.contains("#") || 
                str.contains("'") || str.contains("\"") || str.contains("\n") ||
                str.matches("\\d+\\.\\d+") || str.matches("\\d+") || "-?[]{},&*!|>%@`".indexOf(str.charAt(0)) >= 0) {
                // Escape backslashes, double quotes and line breaks, and wrap in quotes
                return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            // Any other string is written bare.
            return str;
        }
        
        if (value instanceof Boolean) {
            return value.toString();
        }
        
        if (value instanceof Number) {
            return value.toString();
        }
        
        // Nested lists are written as empty lists
        if (value instanceof List) {
            return "[]";
        }
        
        return value.toString();
    }
    
    private void backupConfig(File configFile) throws IOException {
        if (!configFile.exists()) {
            return;
        }

        File backupDir = new File(plugin.getDataFolder(), "backups");
        // If the directory cannot be made, the method returns without a backup, and the update
        // carries on.
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            plugin.getLogger().warning("Could not create backups directory!");
            return;
        }

        String timestamp = String.valueOf(System.currentTimeMillis());
        // Names use epoch milliseconds. `Files.copy` with no options does not overwrite, so an
        // existing file with the same name raises an `IOException`.
        File backupFile = new File(backupDir, configFileName + "." + timestamp + ".tmp");
        Files.copy(configFile.toPath(), backupFile.toPath());
    }
    
    public Set<String> getKnownKeys() {
        // This is a read-only view that reflects later additions to the set.
        return Collections.unmodifiableSet(knownKeys);
    }
    
    public Map<String, List<String>> getCommentsMap() {
        return Collections.unmodifiableMap(commentsMap);
    }
}
