/*
 * Handles the /woodycut command and its tab completion for players and the console. Each call
 * reads the plugin's current config snapshot, picks a subcommand from the first argument, and
 * replies with configured text joined to the configured prefix. Reload and help work for any
 * sender. The on, off and nether branches write to the plugin's toggle store, so they come after a
 * check that stops any sender who is not a player.
 */
package dev.telleria.woodycut.command;

import dev.telleria.woodycut.WoodyCutPlugin;
import dev.telleria.woodycut.config.WoodyCutConfig;
import dev.telleria.woodycut.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /woodycut}: per-player {@code on/off} and {@code nether on/off}
 * toggles, {@code help}, and the admin {@code reload}.
 */
public final class WoodyCutCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked both before a reload runs and before reload is offered in tab completion, so a
     * sender is only offered what they can run.
     */
    private static final String PERMISSION_RELOAD = "woodycut.reload";

    private final WoodyCutPlugin plugin;

    public WoodyCutCommand(WoodyCutPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Read before any reload runs. The reload branch fetches a new copy instead of reusing
        // this one.
        WoodyCutConfig.Messages messages = plugin.config().messages();
        String prefix = messages.prefix();

        // No arguments means help. Locale.ROOT keeps case folding the same on every server locale,
        // so ON and On both match on.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);

        // reload is an admin command and is reachable from the console, so it
        // is handled before the player-only guard below.
        if (sub.equals("reload")) {
            if (!sender.hasPermission(PERMISSION_RELOAD)) {
                sender.sendMessage(Msg.parse(prefix, messages.noPermission()));
                return true;
            }
            plugin.reloadPlugin();
            // Message strings are re-read after the reload so a changed prefix
            // applies to its own confirmation.
            WoodyCutConfig.Messages fresh = plugin.config().messages();
            sender.sendMessage(Msg.parse(fresh.prefix(), fresh.reloaded()));
            return true;
        }

        // Help needs no player, so the console can read it too.
        if (sub.equals("help")) {
            for (String line : plugin.config().helpLines()) {
                sender.sendMessage(Msg.parseRaw(line));
            }
            return true;
        }

        // The console and command blocks stop here. The pattern binds player for the toggle
        // branches below.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Msg.parse(prefix, messages.playersOnly()));
            return true;
        }

        switch (sub) {
            case "on" -> {
                plugin.toggleStore().setEnabled(player, true);
                player.sendMessage(Msg.parse(prefix, messages.toggledOn()));
            }
            case "off" -> {
                plugin.toggleStore().setEnabled(player, false);
                player.sendMessage(Msg.parse(prefix, messages.toggledOff()));
            }
            case "nether" -> {
                // With no second argument, the player's current nether setting is reported using
                // the same netherOn or netherOff text that follows a change.
                if (args.length < 2) {
                    // Status query - there is no bare "nether" toggle, the on/off
                    // argument is required.
                    boolean on = plugin.toggleStore().isNetherEnabled(player);
                    player.sendMessage(Msg.parse(prefix, on ? messages.netherOn() : messages.netherOff()));
                    return true;
                }
                String arg = args[1].toLowerCase(Locale.ROOT);
                if (arg.equals("on")) {
                    plugin.toggleStore().setNetherEnabled(player, true);
                    player.sendMessage(Msg.parse(prefix, messages.netherOn()));
                } else if (arg.equals("off")) {
                    plugin.toggleStore().setNetherEnabled(player, false);
                    player.sendMessage(Msg.parse(prefix, messages.netherOff()));
                } else {
                    // Any second argument other than on or off leaves the setting unchanged and
                    // shows the usage text.
                    player.sendMessage(Msg.parse(prefix, messages.usage()));
                }
            }
            default -> {
                // Unknown subcommand: show the help page.
                for (String line : plugin.config().helpLines()) {
                    player.sendMessage(Msg.parseRaw(line));
                }
            }
        }
        // Always true, so Bukkit never adds the plugin.yml usage line to these replies.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Returning an empty list rather than null stops Bukkit from falling back to suggesting
        // player names.
        List<String> matches = new ArrayList<>();
        if (args.length == 1) {
            // Options are matched by prefix, so an empty first argument offers every option.
            String typed = args[0].toLowerCase(Locale.ROOT);
            for (String option : List.of("on", "off", "nether", "help")) {
                if (option.startsWith(typed)) {
                    matches.add(option);
                }
            }
            if ("reload".startsWith(typed) && sender.hasPermission(PERMISSION_RELOAD)) {
                matches.add("reload");
            }
            return matches;
        }
        // Second-level suggestions exist only after nether, matched case-insensitively. Any other
        // argument shape gets none.
        if (args.length == 2 && args[0].equalsIgnoreCase("nether")) {
            String typed = args[1].toLowerCase(Locale.ROOT);
            for (String option : List.of("on", "off")) {
                if (option.startsWith(typed)) {
                    matches.add(option);
                }
            }
            return matches;
        }
        return matches;
    }
}
