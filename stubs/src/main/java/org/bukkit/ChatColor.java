package org.bukkit;

// Stand-in for Bukkit's ChatColor.
public enum ChatColor {
    RED, GREEN;

    @Override
    public String toString() {
        return this == RED ? "\u00a7c" : "\u00a7a";
    }

    public static String translateAlternateColorCodes(char alternate, String text) {
        // Lowercase codes only; Bukkit also converts uppercase ones.
        return text.replaceAll("\\Q" + alternate + "\\E(?=[0-9a-fk-or])", "\u00a7");
    }
}
