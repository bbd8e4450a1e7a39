/*
 * Handles /supportchat, alias /support, which requires ao.supportchat; console senders are
 * ignored. With arguments, it builds a formatted support message carrying the same hover as staff
 * chat. It sends this to every online ao.supportchat holder who is not listed in
 * supctoggleCommand.toggled. With no arguments, it only prints usage.
 */
package me.jaldaria.ao.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jaldaria.ao.Core;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class supcCommand extends Command {
    public supcCommand() {
        super("supportchat", "ao.supportchat", "support");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            return;
        }
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if (args.length != 0) {
            // Each argument is followed by a space, so the message always ends with one.
            String msg = "";
            for (int i = 0; i != args.length; i++)
                msg = msg + args[i] + " ";
            ArrayList<ProxiedPlayer> playernumarray = new ArrayList<>();
            for (ProxiedPlayer all : BungeeCord.getInstance().getPlayers()) {
                if (!all.hasPermission("ao.supportchat"))
                    continue;
                try {
                    Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
                    int staffnum = 0;
                    for (ProxiedPlayer staff : p.getServer().getInfo().getPlayers()) {
                        // The hover's staff count checks ao.staffchat, not ao.supportchat, and
                        // only covers players on the sender's backend server.
                        if (staff.hasPermission("ao.staffchat")) {
                            playernumarray.add(staff);
                            staffnum = playernumarray.size();
                        }
                    }
                    List<String> txt = config.getStringList("hover-text");
                    // Here & is converted before {player} and {server} are filled, so & codes
                    // inside those names stay literal; no {prefix} placeholder is applied in this
                    // format.
                    TextComponent tc = new TextComponent(TextComponent.fromLegacyText(config.getString("support-chat-format").replace("&", "§").replace("{player}", p.getName()).replace("{server}", p.getServer().getInfo().getName().toUpperCase()) + msg.replace("&", "§")));
                    tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(String.join("\n", txt).replace("&", "§").replace("{players}", p.getServer().getInfo().getPlayers().size() + "").replace("{staff}", staffnum + ""))));
                    // The message is still built for toggled-off recipients; only the send is
                    // skipped.
                    if (!supctoggleCommand.toggled.contains(all)) {
                        all.sendMessage(tc);
                    }
                    playernumarray.clear();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sender.sendMessage("§cUsage: /supc <Message>");
        }
    }
}
