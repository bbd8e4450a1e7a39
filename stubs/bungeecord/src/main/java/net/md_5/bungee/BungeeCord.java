/*
 * Stand-in for the BungeeCord proxy, the host that no registry serves. It loads the jars in ./plugins
 * with bungeecord-api's own PluginManager and reads console lines: "join <player> <server> [permission ...]"
 * connects a player, "<player> <text>" is what that player types. There is no network and no server
 * behind it: what a player receives is printed as "<player> <- <text>", chat that goes on to the
 * player's server as "<player> -> <server>: <text>".
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final Map<String, List<String>> received = new HashMap<>();
    private final ProxyConfig config = standIn(ProxyConfig.class, (self, m, a) -> {
        // Only isLogCommands answers here, with false; any other getter throws, where the real
        // proxy returns its loaded configuration.
        if (m.getName().equals("isLogCommands")) return false;
        throw new UnsupportedOperationException(m.getName());
    });

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeCord proxy = new BungeeCord(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.console(line);
        }
    }

    /**
     * Unlike the real BungeeCord, whose constructor leaves plug-ins alone until start(), this one
     * detects, loads and enables them right away.
     */
    public BungeeCord(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public void console(String line) {
        String[] words = line.trim().split(" +");
        if (words.length >= 3 && words[0].equals("join")) {
            join(words[1], words[2], Arrays.asList(words).subList(3, words.length));
        } else if (words.length >= 2 && players.containsKey(words[0])) {
            chat(words[0], line.trim().substring(words[0].length()).trim());
        } else if (!words[0].isEmpty()) {
            System.out.println("Usage: join <player> <server> [permission ...] | <player> <text>");
        }
    }

    public void join(String name, String server, Collection<String> permissions) {
        ServerInfo info = servers.computeIfAbsent(server, this::serverInfo);
        Server connection = standIn(Server.class, (self, m, a) -> {
            if (m.getName().equals("getInfo")) return info;
            throw new UnsupportedOperationException(m.getName());
        });
        UUID uuid = UUID.randomUUID();
        received.put(name, new ArrayList<>());
        players.put(name, standIn(ProxiedPlayer.class, (self, m, a) -> {
            switch (m.getName()) {
                case "getName": return name;
                case "getUniqueId": return uuid;
                // Permissions are only the words given at join; no PermissionCheckEvent is fired,
                // unlike the real player connection.
                case "hasPermission": return permissions.contains(a[0]);
                case "getPermissions": return permissions;
                case "getServer": return connection;
                case "sendMessage": receive(name, a[a.length - 1]); return null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        }));
        System.out.println(name + " joined " + server);
    }

    /** The player types the text; true when it goes on to the player's server. */
    public boolean chat(String name, String text) {
        ProxiedPlayer player = players.get(name);
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
        if (event.isCancelled() || event.isCommand() && pluginManager.dispatchCommand(player, event.getMessage().substring(1))) {
            return false;
        }
        System.out.println(name + " -> " + player.getServer().getInfo().getName() + ": " + event.getMessage());
        return true;
    }

    /** What the player has received, one legacy text a message. */
    public List<String> received(String name) {
        return received.get(name);
    }

    private void receive(String name, Object message) {
        String text = String.valueOf(message);
        if (!(message instanceof String)) {
            BaseComponent[] components = message instanceof BaseComponent ? new BaseComponent[]{(BaseComponent) message} : (BaseComponent[]) message;
            text = TextComponent.toLegacyText(components);
            for (BaseComponent component : components) {
                HoverEvent hover = component.getHoverEvent();
                for (Content content : hover == null ? Collections.<Content>emptyList() : hover.getContents()) {
                    Object value = content instanceof Text ? ((Text) content).getValue() : content;
                    String shown = value instanceof BaseComponent[] ? TextComponent.toLegacyText((BaseComponent[]) value) : String.valueOf(value);
                    text += " [hover: " + shown.replace("\n", " / ") + "]";
                }
            }
        }
        received.get(name).add(text);
        System.out.println(name + " <- " + text);
    }

    private ServerInfo serverInfo(String name) {
        return standIn(ServerInfo.class, (self, m, a) -> {
            switch (m.getName()) {
                case "getName": return name;
                case "getPlayers": return players.values().stream().filter(p -> p.getServer().getInfo() == self).collect(Collectors.toList());
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /** An instance of the interface whose members the handler answers; each is equal to itself alone. */
    private static <T> T standIn(Class<T> type, InvocationHandler answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) ->
                m.getName().equals("equals") ? self == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(self) : answers.invoke(self, m, a)));
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only no_permission has a text; any other key comes back unchanged and args are ignored,
        // where the real proxy looks the key up in its message bundle and formats it.
        return name.equals("no_permission") ? "§cYou have no permission to run this command." : name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Nothing is ever disabled here, while the real proxy returns the disabled commands from
        // its configuration.
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        // This and every member below throws UnsupportedOperationException, where the real proxy
        // answers; a plug-in calling one, such as getOnlineCount or broadcast, fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
