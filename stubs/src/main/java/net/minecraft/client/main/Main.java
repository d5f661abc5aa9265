/*
 * Stand-in host (not the real game): plays the Minecraft client with the NeoForge loader, only as far as
 * this mod needs. It builds the mod bus, constructs the @Mod class, posts the registration and login events,
 * runs the client loop at 20 ticks a second and takes host actions from standard input, one a line.
 */
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.contraption.PropellerBearingContraptionEntity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The game's Main parses its launch options and starts the real client, whereas this one reads
 * only the --mods option and stops once standard input ends.
 */
public class Main {
    private static IEventBus modBus;
    private static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private static final Map<String, Entity> entities = new HashMap<>();
    private static KineticBlockEntity stressedBlock;
    private static volatile boolean running = true;

    /** 启动：java ... net.minecraft.client.main.Main [--mods create,aeronautics,sable] < actions.txt */
    public static void main(String[] args) throws Exception {
        List<String> mods = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--mods")) mods.addAll(Arrays.asList(args[i + 1].split(",")));
        }
        start(mods.toArray(new String[0]));
        Minecraft mc = Minecraft.getInstance();
        Thread reader = new Thread(() -> readActions(mc), "Host-Input");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            long next = System.currentTimeMillis() + 50;
            tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    private static void readActions(Minecraft mc) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("wait ")) {
                    System.out.println("> " + line);
                    Thread.sleep(Long.parseLong(line.substring(5).trim()));
                    continue;
                }
                String action = line;
                CountDownLatch done = new CountDownLatch(1);
                mc.execute(() -> { run(action); done.countDown(); });
                done.await();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CountDownLatch done = new CountDownLatch(1);
        mc.execute(() -> { if (mc.player != null) run("logout"); running = false; done.countDown(); });
        try { done.await(); } catch (InterruptedException ignored) {}
    }

    /** 加载器的部分：模组总线、构造 @Mod 类、注册事件、进入世界。调用线程成为客户端线程。 */
    public static void start(String... optionalMods) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.setClientThread(Thread.currentThread());
        List<String> ids = new ArrayList<>(List.of("ixtevan"));
        ids.addAll(Arrays.asList(optionalMods));
        ModList.setLoaded(ids);
        modBus = BusBuilder.builder().build();
        constructMod(modBus);
        modBus.post(new RegisterKeyMappingsEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level);
        player.setPos(0, 64, 0);
        mc.level = level;
        mc.player = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    private static Object constructMod(IEventBus bus) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            for (String name : classNames(url)) {
                Class<?> c = Class.forName(name, false, loader);
                // Only a constructor that takes just the mod bus is used here, whereas NeoForge
                // also accepts @Mod constructors that take a ModContainer or Dist.
                if (c.isAnnotationPresent(Mod.class)) return c.getConstructor(IEventBus.class).newInstance(bus);
            }
        }
        throw new IllegalStateException("No @Mod class found");
    }

    private static List<String> classNames(URL toml) throws Exception {
        List<String> names = new ArrayList<>();
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p ->
                    names.add(root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "")));
        }
        return names;
    }

    /** 一个客户端 tick：排队任务、实体移动、ClientTickEvent.Post、界面 tick、绘制。 */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        guard(mc::runTasks);
        if (!mc.paused && mc.level != null) guard(() -> mc.level.entities().forEach(Entity::tick));
        // Only Post is posted here, whereas NeoForge also posts ClientTickEvent.Pre before each
        // game tick.
        guard(() -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
        guard(() -> { if (mc.screen != null) mc.screen.tick(); });
        guard(() -> render(mc));
    }

    /** 实时运行 ms 毫秒的 tick。 */
    public static void tickFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            tick();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static GuiGraphics render(Minecraft mc) {
        GuiGraphics g = new GuiGraphics();
        // Only the Pre event is posted here, whereas the game also posts RenderGuiEvent.Post after
        // drawing the GUI layers.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, DeltaTracker.ONE));
        if (mc.screen != null) mc.screen.render(g, 0, 0, 1f);
        return g;
    }

    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            System.err.println("[host] error: " + e);
            e.printStackTrace();
        }
    }

    /** 执行一个宿主动作（在客户端线程上）。 */
    public static void run(String line) {
        System.out.println("> " + line);
        try {
            perform(line.trim());
        } catch (Exception e) {
            System.out.println("[host] " + line + " failed: " + e);
            e.printStackTrace();
        }
    }

    private static void perform(String line) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        String[] a = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("/")) {
            dispatcher.execute(line.substring(1), new CommandSourceStack());
            return;
        }
        switch (a[0]) {
            case "key" -> {
                int code = rest.toUpperCase().charAt(0);
                KeyMapping.ALL.stream().filter(k -> k.getKey() == code).forEach(KeyMapping::click);
            }
            case "screen" -> printScreen(mc);
            case "hud" -> {
                GuiGraphics g = new GuiGraphics();
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, DeltaTracker.ONE));
                System.out.println("[hud] " + String.join(" | ", g.texts));
            }
            case "click" -> {
                Button b = (Button) widget(mc, w -> w instanceof Button && Font.strip(w.getMessage().getString()).equals(rest));
                mc.screen.mouseClicked(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
                if (mc.screen != null) mc.screen.mouseReleased(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0, 0);
            }
            case "type" -> {
                EditBox best = null;
                for (AbstractWidget w : mc.screen.children()) {
                    if (w instanceof EditBox e && e.getHint() != null) {
                        String hint = e.getHint().getString();
                        if ((rest.equals(hint) || rest.startsWith(hint + " ")) && (best == null || hint.length() > best.getHint().getString().length())) best = e;
                    }
                }
                if (best == null) throw new IllegalArgumentException("no edit box for: " + rest);
                String hint = best.getHint().getString();
                best.setValue(rest.length() > hint.length() ? rest.substring(hint.length() + 1) : "");
            }
            case "mouse" -> {
                mc.screen.mouseClicked(d(a[1]), d(a[2]), 0);
                if (mc.screen != null) mc.screen.mouseReleased(d(a[1]), d(a[2]), 0);
            }
            case "drag" -> {
                mc.screen.mouseClicked(d(a[1]), d(a[2]), 0);
                mc.screen.mouseDragged(d(a[3]), d(a[4]), 0, d(a[3]) - d(a[1]), d(a[4]) - d(a[2]));
                mc.screen.mouseReleased(d(a[3]), d(a[4]), 0);
            }
            case "scroll" -> mc.screen.mouseScrolled(d(a[1]), d(a[2]), 0, d(a[3]));
            case "esc" -> { if (mc.screen != null) mc.screen.keyPressed(256, 0, 0); }
            case "hurt" -> player.hurt(new DamageSource(DamageTypes.key(a[1])), (float) d(a[2]));
            case "heal" -> player.setHealth(player.getHealth() + (float) d(a[1]));
            case "food" -> player.getFoodData().setFoodLevel(Integer.parseInt(a[1]));
            case "gamemode" -> player.gameMode = a[1];
            case "pause" -> mc.paused = true;
            case "resume" -> mc.paused = false;
            case "mine" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player,
                    BlockPos.containing(player.getX() + 1, player.getY(), player.getZ())));
            case "attack" -> {
                Entity target = new Entity(mc.level);
                target.setPos(player.getX() + 1, player.getY(), player.getZ());
                NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
            }
            case "logout" -> {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
                mc.setScreen(null);
                mc.player = null;
                mc.level = null;
            }
            case "spawn" -> {
                Entity e = switch (a[1]) {
                    case "contraption" -> new OrientedContraptionEntity(mc.level);
                    case "propeller" -> new PropellerBearingContraptionEntity(mc.level);
                    default -> new Entity(mc.level);
                };
                e.setPos(d(a[3]), d(a[4]), d(a[5]));
                e.xo = e.getX(); e.yo = e.getY(); e.zo = e.getZ();
                entities.put(a[2], e);
                mc.level.entities().add(e);
                NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, mc.level));
            }
            case "ride" -> player.startRiding(entity(a[1]));
            case "dismount" -> player.stopRiding();
            case "move" -> entity(a[1]).setDeltaMovement(new Vec3(d(a[2]), d(a[3]), d(a[4])));
            case "remove" -> {
                Entity e = entities.remove(a[1]);
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, mc.level));
                mc.level.entities().remove(e);
                new ArrayList<>(e.getPassengers()).forEach(Entity::stopRiding);
            }
            case "thrust" -> {
                var bearing = ((PropellerBearingContraptionEntity) entity(a[1])).getBearingEntity();
                bearing.thrust = (float) d(a[2]);
                if (a.length > 3) bearing.rpm = (float) d(a[3]);
            }
            case "stress" -> {
                if (stressedBlock == null) {
                    stressedBlock = new KineticBlockEntity(BlockPos.containing(player.getX() + 2, player.getY(), player.getZ()));
                    mc.level.setBlockEntity(stressedBlock);
                }
                stressedBlock.overStressed = a[1].equals("on");
            }
            case "tp" -> player.setPos(d(a[1]), d(a[2]), d(a[3]));
            case "water" -> (a.length > 2 ? entity(a[2]) : player).setUnderWater(a[1].equals("on"));
            default -> System.out.println("[host] unknown action: " + line);
        }
    }

    private static double d(String s) { return Double.parseDouble(s); }

    private static Entity entity(String id) {
        Entity e = entities.get(id);
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    private static AbstractWidget widget(Minecraft mc, java.util.function.Predicate<AbstractWidget> test) {
        if (mc.screen == null) throw new IllegalStateException("no screen open");
        return mc.screen.children().stream().filter(test).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no such widget on " + mc.screen.getClass().getSimpleName()));
    }

    private static void printScreen(Minecraft mc) {
        if (mc.screen == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + mc.screen.getClass().getName() + " \"" + mc.screen.getTitle().getString() + "\"");
        for (AbstractWidget w : mc.screen.children()) {
            if (w instanceof EditBox e) {
                System.out.println("  [edit] " + (e.getHint() != null ? e.getHint().getString() : e.getMessage().getString()) + " = " + e.getValue());
            } else {
                System.out.println("  [button] " + Font.strip(w.getMessage().getString()));
            }
        }
        GuiGraphics g = new GuiGraphics();
        mc.screen.render(g, 0, 0, 1f);
        for (String t : g.texts) System.out.println("  | " + t);
    }

    /** 测试用：当前屏幕绘制一次的文字。 */
    public static List<String> screenText() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics();
        if (mc.screen != null) mc.screen.render(g, 0, 0, 1f);
        return g.texts;
    }
}
