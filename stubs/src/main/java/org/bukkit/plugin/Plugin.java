// Stand-in for the Bukkit API: a plug-in as the server and libraries such as bStats see it.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/**
 * Only four of the methods in Bukkit's Plugin interface are declared here.
 */
public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
