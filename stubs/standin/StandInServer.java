// Stand-in for a Minecraft server, not a rebuild of one: it loads the plug-in named by plugin.yml,
// registers plain stand-ins for the permissions plug-ins named as arguments (PermissionsEx,
// GroupManager), then reads commands a line at a time: "vipcode list" is typed at the console,
// "Alice: vip 1234-5678-1234-5678" by the player Alice. At the end of input it stops the plug-in.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ConsoleCommandSender {
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): (.*)");
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, Map<String, Object>> commands;
    private final JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.type(line);
        }
        server.stop();
    }

    public StandInServer(String... permissionsPlugins) throws Exception {
        Bukkit.setServer(this);
        for (String name : permissionsPlugins) {
            plugins.put(name, new Plugin() { });
        }
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
        commands = description.getCommands();
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugins.put(description.getName(), plugin);
        plugin.onEnable();
    }

    public void type(String line) {
        Matcher player = PLAYER_LINE.matcher(line);
        if (player.matches()) {
            dispatchCommand(new StandInPlayer(player.group(1)), player.group(2));
        } else {
            dispatchCommand(this, line);
        }
    }

    public void stop() {
        if (plugins.containsValue(plugin)) {
            disablePlugin(plugin);
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").trim().split(" +");
        if (!plugins.containsValue(plugin) || !commands.containsKey(words[0])) {
            System.out.println(sender.getName() + " issued server command: /" + commandLine);
            return false;
        }
        try {
            // The boolean from onCommand is ignored, so a false result sends no usage text, unlike
            // Bukkit, which then sends the plugin.yml usage.
            plugin.onCommand(sender, new Command() { }, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            System.out.println("An internal error occurred while running /" + commandLine + ": " + e);
        }
        return true;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin disabled) {
        // Removal makes getPlugin return null afterwards and blocks commands to it, whereas
        // Bukkit's getPlugin still returns a disabled plugin.
        plugins.values().remove(disabled);
        ((JavaPlugin) disabled).onDisable();
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(withoutColours(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    static String withoutColours(String message) {
        return message.replaceAll("§.", "");
    }

    // a player who is not an op: no permissions
    static class StandInPlayer implements Player {
        private final String name;

        StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + withoutColours(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // False for every name, while in Bukkit a player who is not an op still holds
            // permissions whose default is true.
            return false;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void kickPlayer(String message) {
            System.out.println(name + " was kicked: " + withoutColours(message));
        }
    }
}
