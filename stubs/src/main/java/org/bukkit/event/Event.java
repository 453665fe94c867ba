// Stand-in for Bukkit's Event (no registry here serves the API): what the plug-in manager hands
// to the listeners' @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
}
