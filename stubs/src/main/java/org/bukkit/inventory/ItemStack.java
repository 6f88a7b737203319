// Stand-in for the Paper server API, not the real one: written from what WoodyCut calls (see README.md).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/** One item of a material, with the damage a tool has taken. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int damage;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the item's meta; none for air. */
    public ItemMeta getItemMeta() {
        int current = damage;
        return type.isAir() ? null : (Damageable) () -> current;
    }

    /**
     * Wears the item by that many points, as if the entity used it: an item without durability is
     * left as it is; one whose damage reaches its material's maximum breaks, and air comes back.
     */
    public ItemStack damage(int amount, LivingEntity entity) {
        int max = type.getMaxDurability();
        if (max <= 0) {
            return this;
        }
        damage += amount;
        return damage >= max ? new ItemStack(Material.AIR) : this;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
