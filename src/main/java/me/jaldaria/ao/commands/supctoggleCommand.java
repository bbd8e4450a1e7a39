/*
 * Handles /supctoggle, alias /supct, which requires ao.supctoggle. It switches a player's support
 * chat off or on by adding or removing them in the static toggled list that supcCommand checks
 * before each send. Any arguments only print usage, and console senders are ignored.
 */
package me.jaldaria.ao.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.jaldaria.ao.Core;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class supctoggleCommand extends Command {
    // Players listed here have support chat switched off
    public static ArrayList<ProxiedPlayer> toggled = new ArrayList<>();
    public supctoggleCommand() {
        super("supctoggle", "ao.supctoggle", "supct");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer))
            return;
        ProxiedPlayer p = (ProxiedPlayer) sender;
        if(args.length != 0) {
            sender.sendMessage("§cUsage: /supctoggle");
        } else {
            try {
                Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Core.instance.getDataFolder(), "config.yml"));
                // Membership means off, so a listed player is removed and shown the enabled
                // message, and an unlisted one is added and shown the disabled message. The prefix
                // and message are joined with no space between them.
                if (toggled.contains(sender)) {
                    p.sendMessage(config.getString("support-chat-prefix").replace("&", "§") + config.getString("enabled-support-chat").replace("&", "§"));
                    toggled.remove(p);
                } else {
                    p.sendMessage(config.getString("support-chat-prefix").replace("&", "§") + config.getString("disabled-support-chat").replace("&", "§"));
                    toggled.add(p);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
