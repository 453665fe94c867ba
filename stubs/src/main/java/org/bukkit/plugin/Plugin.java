// Stand-in for Bukkit's Plugin (no registry here serves the API): a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
