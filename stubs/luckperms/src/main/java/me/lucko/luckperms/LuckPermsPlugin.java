/*
 * Stand-in for the LuckPerms plug-in, which no registry serves. On enable it registers an api with
 * LuckPerms (registerProvider is package-private, hence this package) that answers only what the ao
 * plug-in asks: the user of an online player, a context for him, and his prefix, the text of his
 * prefix.<weight>.<text> permission with the highest weight, as LuckPerms keeps prefixes.
 */
package me.lucko.luckperms;

import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lucko.luckperms.api.Contexts;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.User;
import me.lucko.luckperms.api.caching.MetaData;
import me.lucko.luckperms.api.caching.UserData;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

public class LuckPermsPlugin extends Plugin {
    private static final Pattern PREFIX = Pattern.compile("prefix\\.(\\d{1,9})\\.(.*)");

    @Override
    public void onEnable() {
        LuckPerms.registerProvider(standIn(LuckPermsApi.class, null));
    }

    /** The api (player null), or the user, cached data or meta data of one player. */
    private static <T> T standIn(Class<T> type, ProxiedPlayer player) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
            switch (m.getName()) {
                case "getUser":
                    ProxiedPlayer online = ProxyServer.getInstance().getPlayer((UUID) a[0]);
                    return online == null ? null : standIn(User.class, online);
                case "getContextForUser": return Optional.of(Contexts.global());
                case "getCachedData": return standIn(UserData.class, player);
                case "getMetaData": return standIn(MetaData.class, player);
                case "getPrefix": return prefix(player);
                default: throw new UnsupportedOperationException(m.getName());
            }
        }));
    }

    private static String prefix(ProxiedPlayer player) {
        String prefix = null;
        int weight = -1;
        for (String permission : player.getPermissions()) {
            Matcher node = PREFIX.matcher(permission);
            if (node.matches() && Integer.parseInt(node.group(1)) > weight) {
                weight = Integer.parseInt(node.group(1));
                prefix = node.group(2);
            }
        }
        return prefix;
    }
}
