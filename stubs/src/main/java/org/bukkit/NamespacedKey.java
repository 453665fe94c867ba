// Stand-in for Bukkit's NamespacedKey (no registry here serves the API): a namespace and a key,
// equal when both are.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
