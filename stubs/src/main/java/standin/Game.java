// Stand-in game (Minecraft with Fabric Loader and Mod Menu cannot be had here): loads the mods in
// <gameDir>/mods the way Fabric does, then lets a player drive them from a script, one action a line:
//   /<command>  chat <text>  use <lever|note_block|stone> <x> <y> <z> [offhand]  look <x> <y> <z>|none
//   press <key name>  tick [n]  wait <seconds>  modmenu  mouse <x> <y>  click <x> <y>  type <text>
//   escape  screenshot <file.png>  quit
// Start: java -jar standin-game.jar --gameDir run [--width 427] [--height 240] [script] (else stdin)
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Game {
    private static final Map<String, Block> BLOCKS = Map.of("lever", new LeverBlock(), "note_block", new NoteBlock(), "stone", new Block());

    public final Minecraft minecraft;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<ModMenuApi> modMenuEntrypoints = new ArrayList<>();
    private int mouseX, mouseY;
    /** The strings drawn in the last frame. */
    public List<String> lastFrameText = List.of();

    public Game(Path gameDir, int width, int height, List<URL> mods) throws Exception {
        Event.resetAll();
        KeyMappingHelper.MAPPINGS.clear();
        HudElementRegistry.reset();
        FabricLoader.getInstance().setGameDir(gameDir);
        minecraft = new Minecraft(width, height);
        for (URL mod : mods) load(mod);
        // Fired once the player has joined a world.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
    }

    public static List<URL> modsIn(Path gameDir) throws Exception {
        Path mods = gameDir.resolve("mods");
        List<URL> urls = new ArrayList<>();
        if (!Files.isDirectory(mods)) return urls;
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) urls.add(jar.toUri().toURL());
        }
        return urls;
    }

    /** Each mod gets a class loader of its own that looks in the mod first. */
    private void load(URL mod) throws Exception {
        // Fabric puts all mods in one shared class loader; here a mod's classes are hidden from
        // other mods, and a class that two mods both ship is loaded twice.
        URLClassLoader loader = new URLClassLoader(new URL[]{mod}, Game.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            loaded = findClass(name);
                        } catch (ClassNotFoundException e) {
                            loaded = super.loadClass(name, false);
                        }
                    }
                    return loaded;
                }
            }
        };
        URL metadata = loader.findResource("fabric.mod.json");
        if (metadata == null) return;
        JsonObject json;
        try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints == null) return;
        if (entrypoints.has("client")) {
            // Each entrypoint must be a plain class name; Fabric also takes objects with an
            // adapter and member references, and runs main entrypoints first, which are never run
            // here.
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) create(loader, name.getAsString())).onInitializeClient();
            }
        }
        if (entrypoints.has("modmenu")) {
            for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) modMenuEntrypoints.add((ModMenuApi) create(loader, name.getAsString()));
        }
    }

    private static Object create(ClassLoader loader, String className) throws Exception {
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }

    /** Runs one script line; false after quit. */
    public boolean run(String line) throws Exception {
        System.out.println("> " + line);
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        String[] words = line.trim().split(" +");
        String rest = line.trim().substring(words[0].length()).trim();
        switch (words[0]) {
            case "chat" -> ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(Component.literal(rest), false);
            case "use" -> {
                BlockPos pos = pos(words, 2);
                minecraft.level.setBlock(pos, new BlockState(BLOCKS.get(words[1])));
                InteractionHand hand = words.length > 5 && words[5].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                // The callback's result is dropped and only the named hand is offered; the game
                // tries the main hand, then the off hand, and a result other than PASS stops
                // vanilla handling.
                UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, hand, new BlockHitResult(pos));
            }
            case "look" -> minecraft.hitResult = words[1].equals("none") ? new HitResult() : new BlockHitResult(pos(words, 1));
            case "press" -> {
                KeyMappingHelper.MAPPINGS.stream().filter(k -> k.getName().equals(rest)).forEach(KeyMapping::click);
                tick(1);
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "wait" -> {
                // Sleeps 50 ms after each tick's work, so ticks come slower than the game's twenty
                // a second: wait 1.5 runs at most 30.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    tick(1);
                    Thread.sleep(50);
                }
            }
            case "modmenu" -> {
                // Every Mod Menu entrypoint's screen opens in turn with a null parent, so the last
                // one stays open; Mod Menu opens one mod's screen, with its own list as parent.
                for (ModMenuApi api : modMenuEntrypoints) minecraft.gui.setScreen(api.getModConfigScreenFactory().create(null));
            }
            case "mouse" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
            }
            case "click" -> {
                mouseX = Integer.parseInt(words[1]);
                mouseY = Integer.parseInt(words[2]);
                if (screen() != null) screen().mouseClicked(mouseX, mouseY);
            }
            case "type" -> {
                if (screen() != null && screen().getFocused() instanceof EditBox box) box.setValue(rest);
            }
            case "escape" -> {
                if (screen() != null) screen().onClose();
            }
            case "screenshot" -> ImageIO.write(draw(2), "png", Path.of(rest).toFile());
            case "quit" -> {
                return false;
            }
            default -> System.out.println("Unknown action: " + words[0]);
        }
        return true;
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    public Screen screen() {
        return minecraft.gui.getScreen();
    }

    /** A typed command the client doesn't know goes to the server, as in the game. */
    private void command(String input) {
        try {
            dispatcher.execute(input, message -> minecraft.gui.addMessage(message));
        } catch (CommandSyntaxException e) {
            if (e.getCursor() == 0) System.out.println("[server] /" + input);
            else minecraft.gui.addMessage(Component.literal(e.getMessage()));
        }
    }

    /** Each tick: END_CLIENT_TICK, the tasks queued with execute(), then one frame. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // No START_CLIENT_TICK fires here; the game fires it, and runs queued tasks before
            // ticking rather than after END_CLIENT_TICK.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            minecraft.runTasks();
            draw(1);
        }
    }

    /** Draws one frame: the HUD elements, then the open screen. */
    public BufferedImage draw(int scale) {
        int width = minecraft.getWindow().getGuiScaledWidth(), height = minecraft.getWindow().getGuiScaledHeight();
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, scale);
        graphics.fill(0, 0, width, height, 0xFF4A7A3A);
        for (HudElement element : HudElementRegistry.ELEMENTS) element.extractRenderState(graphics, DeltaTracker.ONE);
        if (screen() != null) screen().extractRenderState(graphics, mouseX, mouseY, 0);
        lastFrameText = graphics.drawnText;
        return image;
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        int width = 427, height = 240;
        Reader script = new InputStreamReader(System.in, StandardCharsets.UTF_8);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                default -> script = Files.newBufferedReader(Path.of(args[i]), StandardCharsets.UTF_8);
            }
        }
        Game game = new Game(gameDir, width, height, modsIn(gameDir));
        try (BufferedReader lines = new BufferedReader(script)) {
            String line;
            while ((line = lines.readLine()) != null) {
                if (line.isBlank()) continue;
                try {
                    if (!game.run(line)) break;
                } catch (Exception e) {
                    System.out.println("Couldn't run \"" + line + "\": " + e);
                }
            }
        }
        game.stop();
    }
}
