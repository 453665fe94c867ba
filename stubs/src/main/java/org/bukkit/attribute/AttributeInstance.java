// Stand-in for Bukkit's AttributeInstance (no registry here serves the API): an attribute's value.
package org.bukkit.attribute;

public class AttributeInstance {

    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
