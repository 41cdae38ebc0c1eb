package org.bukkit.inventory;

// Stand-in for Bukkit's ItemStack.
public record ItemStack(String type, int amount) {

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
