// Stand-in game server: the real host can't be had here. It loads the plug-in from plugin.yml,
// holds one in-memory world and one player, and takes typed commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private final Consumer<String> out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    public final StandInWorld world = new StandInWorld();
    public final StandInPlayer player = new StandInPlayer("Steve");
    public final JavaPlugin plugin;
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission; on Bukkit the console is op, so a permission whose default
            // is false still comes back false there.
            return true;
        }
    };

    @SuppressWarnings("unchecked")
    public StandInServer(Consumer<String> out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        for (String name : ((Map<String, Object>) description.get("commands")).keySet()) {
            commands.put(name, new PluginCommand(name));
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.get("permissions");
        permissions.forEach((name, permission) -> permissionDefaults.put(name, String.valueOf(permission.get("default"))));

        String pluginName = (String) description.get("name");
        Logger logger = Logger.getLogger(pluginName);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.accept("[" + pluginName + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = Class.forName((String) description.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(commands, logger);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out::println);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null && server.type(line)) {
            // type does the work.
        }
        server.plugin.onDisable();
    }

    /** Handles one typed line; returns false on stop. */
    public boolean type(String line) {
        if (line.startsWith("/") && line.endsWith("\t")) {
            out.accept("suggestions: " + String.join(" ", complete(player, line.substring(1, line.length() - 1))));
            return true;
        }
        if (line.startsWith("/")) {
            dispatch(player, line.substring(1));
        } else {
            String[] words = line.trim().split(" +");
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "op", "deop" -> {
                    if (words.length == 2 && words[1].equals(player.name)) {
                        player.op = words[0].equals("op");
                        console.sendMessage(player.name + (player.op ? " is now op." : " is no longer op."));
                    } else {
                        console.sendMessage("No player named " + (words.length > 1 ? words[1] : "") + ".");
                    }
                }
                case "tp" -> {
                    if (words.length == 4) {
                        try {
                            // Only plain numbers are read: a ~ coordinate fails to parse and gets
                            // the usage line, where the game's tp takes it as relative.
                            player.location = new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                        } catch (NumberFormatException e) {
                            console.sendMessage("Usage: tp <x> <y> <z>");
                        }
                    } else {
                        console.sendMessage("Usage: tp <x> <y> <z>");
                    }
                }
                default -> dispatch(console, line);
            }
        }
        out.accept(world.summary());
        return true;
    }

    /** Runs a command line, without its slash, for the sender. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        // The executor's boolean result is dropped, so no usage line is sent; Bukkit's
        // PluginCommand prints the plugin.yml usage when onCommand returns false.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Asks the command's tab completer once a space follows the command; the last word may be empty. */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        return command == null || words.length == 1 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public class StandInPlayer implements Player {
        private final String name;
        private final UUID uniqueId = UUID.randomUUID();
        private Location location = new Location(world, 0, 64, 0);
        private boolean op = true;

        public StandInPlayer(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[" + name + "] " + message);
        }

        /** Follows the permission's default in plugin.yml; an undeclared one is for ops. */
        @Override
        public boolean hasPermission(String permission) {
            return switch (permissionDefaults.getOrDefault(permission, "op")) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }
    }

    /** Blocks kept in memory; AIR where nothing was set. */
    public static final class StandInWorld implements World {
        private final UUID uid = UUID.randomUUID();
        private final Map<List<Integer>, BlockData> blocks = new HashMap<>();

        @Override
        public Block getBlockAt(int x, int y, int z) {
            return new StandInBlock(this, x, y, z);
        }

        @Override
        public int getMinHeight() {
            // Fixed at -64 and 320 for every world; on Bukkit these come from the world's
            // dimension.
            return -64;
        }

        @Override
        public int getMaxHeight() {
            return 320;
        }

        @Override
        public UUID getUID() {
            return uid;
        }

        /** A copy of every non-air block's data, keyed by [x, y, z]. */
        public Map<List<Integer>, BlockData> blocks() {
            return new HashMap<>(blocks);
        }

        /** Non-air blocks counted by material, sorted by name. */
        public Map<String, Integer> counts() {
            Map<String, Integer> counts = new TreeMap<>();
            blocks.values().forEach(data -> counts.merge(data.getMaterial().name(), 1, Integer::sum));
            return counts;
        }

        public String summary() {
            StringBuilder line = new StringBuilder("world:");
            counts().forEach((material, count) -> line.append(' ').append(material).append('=').append(count));
            return blocks.isEmpty() ? "world: empty" : line.toString();
        }
    }

    private record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        private List<Integer> key() {
            return List.of(x, y, z);
        }

        @Override
        public Material getType() {
            BlockData data = world.blocks.get(key());
            return data == null ? Material.AIR : data.getMaterial();
        }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            setBlockData(type.createBlockData(), applyPhysics);
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            // applyPhysics is ignored here; Bukkit runs neighbour updates when it is true.
            if (data.getMaterial().isAir()) {
                world.blocks.remove(key());
            } else {
                world.blocks.put(key(), data);
            }
        }

        /** The data as it is now; update writes it back to this block. */
        @Override
        public BlockState getState() {
            BlockData data = world.blocks.getOrDefault(key(), Material.AIR.createBlockData());
            // update ignores force, always writes back and returns true; on Bukkit, update(false,
            // ...) returns false without writing if the block's type changed since the state was
            // taken.
            return (force, applyPhysics) -> {
                setBlockData(data, applyPhysics);
                return true;
            };
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }
    }
}
