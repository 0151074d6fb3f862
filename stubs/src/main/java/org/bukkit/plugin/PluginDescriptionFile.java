// Stand-in for the Bukkit API: a plug-in's plugin.yml, its name, version, main class and commands.
package org.bukkit.plugin;

import java.io.Reader;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(Reader reader) {
        yaml = YamlConfiguration.loadConfiguration(reader);
        if (getName() == null || getMain() == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    /** The name of the command that the label names, by its name or an alias, or null. */
    public String getCommandName(String label) {
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                if (name.equalsIgnoreCase(label) || commands.getStringList(name + ".aliases").contains(label)) {
                    return name;
                }
            }
        }
        return null;
    }

    public String getUsage(String command) {
        return yaml.getString("commands." + command + ".usage", "/" + command);
    }
}
