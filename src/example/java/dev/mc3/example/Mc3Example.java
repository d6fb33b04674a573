/*
 * Initialises the mod's entrypoints in this process and then exercises each feature in turn,
 * printing what comes back: the settings screen reached through Mod Menu and its overlay page, the
 * idle-clock tick trace, the cube disk store and the pipeline trace. The steps must run in this
 * order. The config and trace files are deleted before anything loads them, and the entrypoints
 * register their tick listeners before any tick event is fired. Screen rows are picked by index,
 * so they depend on the row order that Mc3SettingsScreenTest pins down.
 */
package dev.mc3.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.mc3.api.cube.CubePos;
import dev.mc3.profile.PipelineTrace;
import dev.mc3.server.storage.CubeDiskStore;
import dev.mc3.server.storage.StoredCube;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The README's example: plays the host's part over the stand-ins (the Fabric loader, Mod Menu, the
 * game's ticks and the mod's cube code) once for every job, and prints what comes back. Its game
 * directory is the working directory; the traces are on when their system properties are set.
 */
public final class Mc3Example {
	/**
	 * This is the same relative path Mc3Config uses. Deleting it before the first Mc3Config.get()
	 * means the lazily loaded settings start from the field defaults.
	 */
	private static final Path CONFIG = Path.of("config", "mc3.json");
	/**
	 * The prefix of the idle-clock trace files: the server file is the prefix plus "-server.csv"
	 * and the client file is the prefix plus "-client.csv", the same names the trace tests read.
	 */
	private static final String IDLE_CLOCK = System.getProperty("mc3.idleClockTrace", "");
	private static final String PIPELINE = System.getProperty("mc3.pipelineTrace", "");

	public static void main(String[] args) throws Exception {
		// Each run starts from the defaults and from empty traces (the traces append).
		Files.deleteIfExists(CONFIG);
		for (String file : List.of(IDLE_CLOCK + "-server.csv", IDLE_CLOCK + "-client.csv",
			PIPELINE + "-server.csv", PIPELINE + "-client.csv")) {
			Files.deleteIfExists(Path.of(file));
		}

		FabricLoader loader = FabricLoader.getInstance();
		// Mc3 and Mc3Client register the trace listeners here. Tick events fired before this point
		// would reach no listener and write no rows.
		loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
		Minecraft minecraft = Minecraft.getInstance();

		section("Settings screen, opened from Mod Menu (text | tooltip | active)");
		Screen modList = new Screen(Component.literal("Mods")) {
		};
		// Takes the first "modmenu" entrypoint and asks its factory for the settings screen, with
		// modList as the parent it returns to. It then shows that screen, which puts it in
		// minecraft.gui.screen.
		minecraft.gui.setScreen(loader.getEntrypoints("modmenu", ModMenuApi.class).get(0)
			.getModConfigScreenFactory().create(modList));
		OptionsSubScreen settings = (OptionsSubScreen) minecraft.gui.screen;
		printRows(settings);
		((CycleButton<?>) settings.children().get(1)).onPress();
		((OptionInstance<?>.SliderButton) settings.children().get(3)).setValue(1024);
		// Row 1 is Decoration Strategy, and one press moves it from Halo to Batch. Row 3 is Max
		// Cube Updates / Tick. Each change is saved at once, so the file printed next already
		// holds both.
		System.out.println("after pressing Decoration Strategy and moving the cube-update slider to 1024:");
		printRows(settings);
		// Mc3Config writes pretty-printed JSON with nulls included, so every field shows up even
		// when it is null.
		print(CONFIG);

		section("Cube load-state overlay, master turned on");
		((Button) settings.children().get(6)).onPress();
		// Row 6 is the overlay button, and pressing it has just replaced the shown screen with the
		// overlay page.
		OptionsSubScreen overlay = (OptionsSubScreen) minecraft.gui.screen;
		((CycleButton<?>) overlay.children().get(0)).onPress();
		// Row 0 is the master toggle, which the press above turned from OFF to ON and saved. The
		// other twelve rows are a show row and a colour row for each of the six load states.
		printRows(overlay);
		overlay.onClose();
		// Closing the overlay page returns to its parent, the settings screen, so that screen's
		// title is printed here.
		System.out.println("closed; the screen shown is: " + minecraft.gui.screen.getTitle().getString());

		section("Idle-clock trace: three server ticks with a level tick each (the last one slow), a client tick");
		// The game ticks its server on a thread of its own, beside the client's.
		Thread serverThread = new Thread(() -> {
			// The listeners Mc3 registers ignore these arguments, so fresh objects are enough.
			MinecraftServer server = new MinecraftServer();
			ServerLevel level = new ServerLevel();
			// Each tick nests the level window inside the server window in the same order as the
			// game does. Mc3 maps the world-tick start to serverTickBegin and the world-tick end
			// to serverLevelTickEnd, so the level window folds into its server tick as span
			// level.tick.
			for (int tick = 1; tick <= 3; ++tick) {
				ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
				ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(level);
				// Ticks 1 and 2 take about 1 ms, and the trace test expects plain tick rows from
				// fast ticks like these. Tick 3's 35 ms is far past the 5 ms that the test treats
				// as a slow call.
				sleep(tick == 3 ? 35 : 1);
				ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
				ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
			}
		}, "Server thread");
		serverThread.start();
		// Joining before the client tick means every server row is written before the files are
		// printed below.
		serverThread.join();
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
		print(Path.of(IDLE_CLOCK + "-server.csv"));
		print(Path.of(IDLE_CLOCK + "-client.csv"));

		section("Cube disk store, level folder ./level");
		// A store rooted at ./level under the working directory.
		CubeDiskStore store = new CubeDiskStore(Path.of("level"));
		// Two vertically adjacent cubes with distinct block counts (42 and 7), so each reload
		// shows which data came back.
		List<StoredCube> cubes = List.of(cube(new CubePos(10, -1, 3), 42), cube(new CubePos(10, 0, 3), 7));
		for (StoredCube cube : cubes) {
			store.save(cube);
			System.out.println("saved " + cube.position() + " at " + shown(store.pathFor(cube.position()))
				+ "; loads back blocks=" + blocks(store, cube.position()));
		}
		CubePos first = cubes.get(0).position();
		// The sidecar's name is the first cube's authoritative file name with ".fast" appended.
		Path sidecar = Path.of(store.pathFor(first) + ".fast");
		// A second store over the same folder, built with the extra flag set. The lines below
		// print what it and the plain store each load, before and after promotion.
		CubeDiskStore fastStore = new CubeDiskStore(Path.of("level"), true);
		// Re-saving the first cube as 43 where it was 42 makes every later load show which file
		// was read: 43 is the new data and 42 is the old.
		fastStore.save(cube(first, 43));
		System.out.println("fast save of " + first + " blocks=43: sidecar " + shown(sidecar) + " exists=" + Files.exists(sidecar)
			+ "; loads back blocks=" + blocks(fastStore, first) + "; authoritative file loads blocks=" + blocks(store, first));
		fastStore.promoteDeferredFastSaves();
		System.out.println("promoted: sidecar exists=" + Files.exists(sidecar) + "; authoritative file loads blocks="
			+ blocks(store, first));
		CubePos second = cubes.get(1).position();
		// Prints delete's result, whether the cube still exists, and whether its parent (shard)
		// folder is still on disk.
		System.out.println("delete " + second + ": " + store.delete(second) + "; exists=" + store.exists(second)
			+ "; its shard folder exists=" + Files.exists(store.pathFor(second).getParent()));

		section("Pipeline trace: two cubes from demand to render");
		// The distance function below gives near 0+1+0 = 1 and far 9+0+16 = 25.
		CubePos near = new CubePos(0, 1, 0);
		CubePos far = new CubePos(3, 0, 4);
		PipelineTrace.onServerState(1, "start");
		// Both cubes get demand and prepare stamps. The sleep that follows makes the
		// demand-to-send and prepare-to-send times in the S rows measurably above zero.
		for (CubePos cube : List.of(near, far)) {
			PipelineTrace.onDemand(cube);
			PipelineTrace.onPrepared(cube);
		}
		Thread.sleep(5);
		// The function gives each cube's squared distance from the origin as a long, and the trace
		// test expects that value in field 3 of the cube's S row.
		PipelineTrace.onSentBatch(List.of(near, far), cube -> (long) cube.x() * cube.x() + cube.y() * cube.y() + cube.z() * cube.z());
		PipelineTrace.onClientJoin();
		PipelineTrace.onWorldEntered();
		// The near cube goes through the applied, mirror, light and rendered hooks. The far cube
		// goes through the render-gate queue, the progressive render and the voxy feed instead.
		// This covers both render rows the trace test checks.
		PipelineTrace.onApplied(near);
		PipelineTrace.onMirrorInstalled(near);
		PipelineTrace.onLightArrived(near);
		PipelineTrace.onRendered(near);
		PipelineTrace.onRenderGateQueued(far);
		PipelineTrace.onProgressiveRendered(far);
		PipelineTrace.onVoxyFeed(far);
		PipelineTrace.onVanillaColumn(0, 0);
		PipelineTrace.onClientState(1, "playing");
		print(Path.of(PIPELINE + "-server.csv"));
		print(Path.of(PIPELINE + "-client.csv"));
	}

	/**
	 * Wraps a single int tag "blocks" in a StoredCube, which is enough to tell saves apart on
	 * reload.
	 */
	private static StoredCube cube(CubePos position, int blocks) {
		CompoundTag data = new CompoundTag();
		data.putInt("blocks", blocks);
		return new StoredCube(position, data);
	}

	private static int blocks(CubeDiskStore store, CubePos position) throws IOException {
		// orElseThrow makes a cube that fails to load stop the example with
		// NoSuchElementException, rather than print a made-up count.
		return store.load(position).orElseThrow().data().getInt("blocks");
	}

	/**
	 * Runnable bodies cannot throw InterruptedException, so it is rethrown unchecked.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interrupted) {
			throw new IllegalStateException(interrupted);
		}
	}

	private static Path shown(Path path) {
		// Paths are printed relative to the working directory, so the output does not depend on
		// where the example runs.
		return Path.of("").toAbsolutePath().relativize(path);
	}

	private static void section(String title) {
		System.out.println();
		System.out.println("== " + title);
	}

	private static void printRows(OptionsSubScreen screen) {
		System.out.println("[" + screen.getTitle().getString() + "]");
		for (AbstractWidget row : screen.children()) {
			// A row without a tooltip prints an empty middle column.
			String tooltip = row.getTooltip() == null ? "" : row.getTooltip().getMessage().getString();
			System.out.println("  " + row.getMessage().getString() + " | " + tooltip + " | " + row.active);
		}
	}

	private static void print(Path file) throws IOException {
		System.out.println("--- " + file);
		// A missing file prints only its header line.
		if (Files.exists(file)) {
			Files.readAllLines(file).forEach(System.out::println);
		}
	}
}
