// Stand-in for Bukkit's Attribute (no registry here serves the API): the one the code reads.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
