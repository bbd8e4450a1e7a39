/*
 * Handles /ao, which requires ao.staffchat; console senders are ignored. With arguments, it joins
 * them into one message and formats it with the staff-chat-format template and a hover built from
 * hover-text. It then sends the result to every online player who has ao.staffchat. With no
 * arguments, it toggles the sender's entry in Core.on and reports the new state with messages from
 * config.yml. config.yml is reread from disk for each recipient, so edits apply without a restart.
 */
package me.jaldaria.ao.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jaldaria.ao.Core;
import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.Contexts;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.User;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class aoCommand extends Command {
    /**
     * Every argument is followed by a space, so {"hi","all"} yields "hi all " with a trailing
     * space, and an empty array yields an empty string.
     */
    static String buildMessage(String[] args) {
        StringBuilder message = new StringBuilder();
        for (String arg : args) {
            message.append(arg).append(" ");
        }
        return message.toString();
    }

    /**
     * Returns an empty string when LuckPerms is not loaded or the player's cached meta has no
     * prefix. Otherwise it reads the prefix for the user's current context and throws
     * IllegalStateException if no context is available.
     */
    static String getPrefix(ProxiedPlayer p) {
        if (ProxyServer.getInstance().getPluginManager().getPlugin("LuckPerms") == null) {
            return "";
        }
        LuckPermsApi lpAPI = LuckPerms.getApi();

        User user = lpAPI.getUser(p.getUniqueId());

        Contexts userCtx = lpAPI.getContextForUser(user).orElseThrow(() -> new IllegalStateException("Could not get LuckPerms context for player " + p));

        String prefix = user.getCachedData().getMetaData(userCtx).getPrefix();
        return prefix == null ? "" : prefix;
    }
    /**
     * Evaluated when the command object is created in Core.registerCommands.
     */
    public final LuckPermsApi api = LuckPerms.getApi();

    public aoCommand() {
        super("ao", "ao.staffchat");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer))
            return;
        ProxiedPlayer p = (ProxiedPlayer) sender;

        if (args.length != 0) {
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i != args.length; i++)
                msg.append(args[i]).append(" ");
            // One list per call; it is emptied after each send so the next count starts from zero.
            ArrayList<ProxiedPlayer> playernumarray = new ArrayList<>();
            for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                if (!all.hasPermission("ao.staffchat"))
                    continue;

                try {
                    Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
                    int staffnum = 0;
                    // Counts ao.staffchat holders on the sender's current backend server, not the
                    // whole proxy; for example, three such players there give staffnum 3.
                    for (ProxiedPlayer staff : p.getServer().getInfo().getPlayers()) {
                        if (staff.hasPermission("ao.staffchat")) {
                            playernumarray.add(staff);
                            staffnum = playernumarray.size();
                        }
                    }
                    List<String> txt = config.getStringList("hover-text");
                    // Placeholders are filled before & becomes §, so & codes inside the player
                    // name, server name or prefix are also converted; the message text is appended
                    // after the formatted template.
                    TextComponent tc = new TextComponent(TextComponent.fromLegacyText(config.getString("staff-chat-format").replace("{player}", p.getName()).replace("{server}", p.getServer().getInfo().getName().toUpperCase()).replace("{prefix}", getPrefix(p)).replace("&", "§") + msg.toString().replace("&", "§")));
                    // The hover lines are joined into one multi-line text
                    tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", p.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
                    all.sendMessage(tc);
                    playernumarray.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
                // Membership means enabled, so a listed player is removed and shown the disabled
                // message, and an unlisted one is added and shown the enabled message.
                if (Core.on.contains(p)) {
                    p.sendMessage(config.getString("staff-chat-prefix").replace("&", "§") + " " + config.getString("disabled-staff-chat").replace("&", "§"));
                    Core.on.remove(p);
                } else {
                    p.sendMessage(config.getString("staff-chat-prefix").replace("&", "§") + " " + config.getString("enabled-staff-chat").replace("&", "§"));
                    Core.on.add(p);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
