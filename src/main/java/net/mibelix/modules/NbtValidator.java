/*
 * Decides whether chat text or an item stack is hostile. Text is checked with two regexes, one for
 * "${...}" lookup expressions and one for runs of format placeholders, plus an outright length
 * cap. isIllegalItem runs cheap checks first (amount, material name, display name, lore, enchant
 * count, book, firework) and returns on the first hit. It then recurses into container contents
 * held in block-state meta, and finally walks the raw NBT read through ProtocolLib with
 * checkNbtDepth. Limits come partly from ConfigManager and partly from fixed numbers in the code.
 */
package net.mibelix.modules;

import com.comphenix.protocol.wrappers.nbt.NbtBase;
import com.comphenix.protocol.wrappers.nbt.NbtCompound;
import com.comphenix.protocol.wrappers.nbt.NbtFactory;
import com.comphenix.protocol.wrappers.nbt.NbtList;

import java.util.List;
import java.util.regex.Pattern;

import net.mibelix.MibeLix;
import net.mibelix.config.ConfigManager;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class NbtValidator {
    private final MibeLix plugin;

    // Translation placeholder exploits (Infinite loops or huge GC):
    private static final Pattern TRANSLATION_EXPLOIT_PATTERN = Pattern
            .compile("(?i)(%[0-9]*\\$[sdefgxnb]|%[sdefgxnb]){4,}");
    /**
     * Case-insensitive. It flags "jndi:" with whitespace allowed between its letters, and a "${"
     * nested in another that names a lookup such as env or base64. It also flags a lookup name
     * directly followed by a colon, and j, n, d and i appearing in order, also percent-encoded,
     * before a colon.
     */
    private static final Pattern LOG4J_PATTERN = Pattern.compile(
            "(?i)(\\$\\{\\s*j\\s*n\\s*d\\s*i\\s*:|" +
                    "\\$\\{[^}]*\\$\\{[^}]*(lower|upper|env|sys|java|date|bundle|ctx|base64|url|main|marker|spring)|"
                    +
                    "\\$\\{\\s*(env|sys|java|date|bundle|ctx|main|marker|spring)\\s*:|" +
                    "\\$\\{.*?(j|\\%6a|\\u006a).*(n|\\%6e|\\u006e).*(d|\\%64|\\u0064).*(i|\\%69|\\u0069)\\s*:)");

    public NbtValidator(MibeLix plugin) {
        this.plugin = plugin;
    }

    public boolean containsLog4jExploit(String message) {
        if (message == null || message.isEmpty())
            return false;
        // Every alternative of the pattern needs "${", so text without "$" skips the regex
        // entirely.
        if (!message.contains("$"))
            return false;
        return LOG4J_PATTERN.matcher(message).find();
    }

    public boolean containsTranslationCrash(String message) {
        if (message == null || message.isEmpty())
            return false;
        // Text over 5000 characters counts as a crash attempt regardless of its content.
        if (message.length() > 5000)
            return true;
        return TRANSLATION_EXPLOIT_PATTERN.matcher(message).find();
    }

    public boolean containsMaliciousText(String message) {
        return containsLog4jExploit(message) || containsTranslationCrash(message);
    }

    /**
     * Scans an item stack for Illegal, Corrupt, or Malicious NBT/Components.
     */
    public boolean isIllegalItem(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR)
            return false;
        ConfigManager config = plugin.getConfigManager();

        // Amounts outside 0 to 64 are rejected for every material, before any config check.
        if (stack.getAmount() > 64 || stack.getAmount() < 0)
            return true;

        if (config.isBlockIllegalItems()) {
            String name = stack.getType().name();
            // Substrings catch whole families, such as every COMMAND or STRUCTURE material.
            // BARRIER, BEDROCK, DEBUG_STICK and LIGHT must match exactly, so LIGHT_BLUE_WOOL
            // passes.
            if (name.contains("COMMAND") || name.equals("BARRIER") || name.equals("BEDROCK") ||
                    name.contains("STRUCTURE") || name.contains("JIGSAW") || name.equals("DEBUG_STICK") ||
                    name.equals("LIGHT")) {
                return true;
            }
        }

        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                if (meta.hasDisplayName()) {
                    String displayName = meta.getDisplayName();
                    if (displayName.length() > config.getMaxItemNameLength() ||
                            (config.isBlockTranslationCrash() && containsTranslationCrash(displayName))) {
                        return true;
                    }
                }

                if (meta.hasLore()) {
                    List<String> lore = meta.getLore();
                    if (lore != null) {
                        if (lore.size() > config.getMaxItemLoreLines())
                            return true;
                        for (String line : lore) {
                            // The number of lore lines is capped by config, but each line's length
                            // is capped at a fixed 256.
                            if (line != null && (line.length() > 256 ||
                                    (config.isBlockTranslationCrash() && containsTranslationCrash(line)))) {
                                return true;
                            }
                        }
                    }
                }

                // Check enchantments
                if (stack.getEnchantments().size() > config.getMaxItemEnchants()) {
                    return true;
                }

                // Check Book Illegality
                if (meta instanceof BookMeta) {
                    if (isIllegalBook((BookMeta) meta))
                        return true;
                }

                // Check FireworkMeta for illegal power or too many effects/colors
                if (meta instanceof FireworkMeta) {
                    FireworkMeta fwm = (FireworkMeta) meta;
                    // Any exception while reading the firework meta is swallowed, leaving the item
                    // to the later checks rather than rejecting it.
                    try {
                        if (fwm.getPower() > 3)
                            return true;
                        if (fwm.getEffectsSize() > 12)
                            return true;
                        for (FireworkEffect effect : fwm.getEffects()) {
                            if (effect.getColors().size() > 12 || effect.getFadeColors().size() > 12)
                                return true;
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Check BlockStateMeta (Shulker boxes etc)
                if (meta instanceof BlockStateMeta) {
                    BlockStateMeta bsm = (BlockStateMeta) meta;
                    if (bsm.hasBlockState()) {
                        BlockState blockState = bsm.getBlockState();
                        if (blockState instanceof InventoryHolder) {
                            InventoryHolder holder = (InventoryHolder) blockState;
                            ItemStack[] contents = holder.getInventory().getContents();
                            // Recursion makes a shulker box fail as a whole if any item it holds
                            // fails, including items in nested containers. Each content stack also
                            // gets its own raw NBT walk.
                            for (ItemStack content : contents) {
                                if (content != null && isIllegalItem(content))
                                    return true;
                            }
                        }
                    }
                }
            }
        }

        // Raw NBT exploit protection
        try {
            // If the raw tag cannot be read or cast, the exception is ignored and the item passes
            // this last check.
            NbtCompound rawTag = (NbtCompound) NbtFactory.fromItemTag(stack);
            if (rawTag != null) {
                if (checkNbtDepth(rawTag, 0, config.getMaxNbtDepth())) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean isIllegalBook(BookMeta meta) {
        if (meta == null)
            return false;
        ConfigManager config = plugin.getConfigManager();

        // Page count is checked first, so an oversized book fails before its pages are read one by
        // one.
        if (meta.getPageCount() > config.getMaxBookPages())
            return true;

        // BookMeta pages are numbered from 1, hence the inclusive loop bound.
        for (int i = 1; i <= meta.getPageCount(); i++) {
            String page = meta.getPage(i);
            if (page != null) {
                if (page.length() > config.getMaxBookPageLength())
                    return true;
                if (config.isBlockTranslationCrash() && containsTranslationCrash(page))
                    return true;
            }
        }
        if (meta.hasTitle() && meta.getTitle() != null && meta.getTitle().length() > 64)
            return true;
        if (meta.hasAuthor() && meta.getAuthor() != null && meta.getAuthor().length() > 32)
            return true;

        return false;
    }

    // Returns true if the tag is too deep or holds oversized or malicious keys, strings or lists
    private boolean checkNbtDepth(NbtBase<?> nbt, int currentDepth, int max) {
        // The root is depth 0, and every compound value or list element adds one. With max 10, a
        // tag eleven levels below the root fails.
        if (currentDepth > max)
            return true;

        if (nbt instanceof NbtCompound) {
            NbtCompound comp = (NbtCompound) nbt;
            for (String key : comp.getKeys()) {
                if (key.length() > 128)
                    return true;
                if (plugin.getConfigManager().isBlockTranslationCrash() && containsTranslationCrash(key))
                    return true;

                NbtBase<?> value = comp.getValue(key);
                // Only string values held directly in a compound are length-checked here. The
                // recursion that follows still applies the depth limit to these leaf values.
                if (value != null && value.getValue() instanceof String) {
                    String strVal = (String) value.getValue();
                    if (strVal.length() > 2048)
                        return true;
                    if (plugin.getConfigManager().isBlockTranslationCrash() && containsTranslationCrash(strVal))
                        return true;
                }

                if (checkNbtDepth(value, currentDepth + 1, max))
                    return true;
            }
        } else if (nbt instanceof NbtList) {
            NbtList<?> list = (NbtList<?>) nbt;
            // Size is checked before any element is visited, so a huge list fails without being
            // walked.
            if (list.size() > 1000)
                return true; // Lists should not be too large

            for (Object item : list.getValue()) {
                if (item instanceof NbtBase) {
                    if (checkNbtDepth((NbtBase<?>) item, currentDepth + 1, max))
                        return true;
                }
            }
        }
        return false;
    }
}
