/*
 * Drives the settings screens through the "modmenu" entrypoint, as a player would. Most assertions
 * read the saved JSON from disk, which checks that every change is written at once.
 * Mc3Config.get() shares one instance across tests and every screen action saves it, so the fields
 * are reset before each test. The client world is cleared after each test so a world set by one
 * test does not lock the strategy row in the next.
 */
package dev.mc3.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.mc3.Mc3Config;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Opens the settings screen the way Mod Menu does and uses it as a player would. */
class Mc3SettingsScreenTest {
	private static final Path FILE = Path.of("config", "mc3.json");
	/**
	 * The parent screen handed to the factory; the overlay test uses it to check where closing
	 * leads.
	 */
	private static final Screen MOD_LIST = new Screen(Component.literal("Mods")) {
	};

	private final Minecraft minecraft = Minecraft.getInstance();
	/**
	 * The same cached instance the screens edit, so resetting it here resets what they show.
	 */
	private final Mc3Config config = Mc3Config.get();

	/**
	 * Values equal the field initialisers in Mc3Config, and the maps are cleared so every state is
	 * shown with its default colour.
	 */
	@BeforeEach
	void defaults() {
		config.verticalViewDistance = -1;
		config.maxCubeUpdatesPerTick = 256;
		config.maxActiveLayerGenerations = 16;
		config.maxLayerGenerationStartsPerTick = 4;
		config.decorationStrategy = "halo";
		config.cubeStateOverlay = false;
		config.cubeStateOverlayShown.clear();
		config.cubeStateOverlayColours.clear();
	}

	@AfterEach
	void leaveWorld() {
		minecraft.level = null;
		minecraft.singleplayerServer = null;
	}

	/**
	 * Builds a new screen on each call, so its rows reflect the current config and world.
	 */
	private List<AbstractWidget> openFromModMenu() {
		ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
		minecraft.gui.setScreen(modMenu.getModConfigScreenFactory().create(MOD_LIST));
		return ((OptionsSubScreen) minecraft.gui.screen).children();
	}

	/**
	 * Reads the file on disk rather than the in-memory config, so an assertion passes only if the
	 * change was saved.
	 */
	private static JsonObject stored() throws IOException {
		return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
	}

	@Test
	void modMenuOpensEveryRow() {
		// The indexes the other tests use depend on this order: 1 is the strategy, 2 is the
		// vertical view slider and 6 is the overlay button. A vertical distance of -1 reads as
		// Auto.
		List<String> rows = openFromModMenu().stream().map(row -> row.getMessage().getString()).toList();
		assertEquals(List.of(
			"MC³",
			"Decoration Strategy: Halo",
			"MC³ Vertical View Distance: Auto (follows horizontal)",
			"MC³ Max Cube Updates / Tick: 256 / tick",
			"MC³ Active Generation Jobs: 16 jobs",
			"MC³ Generation Starts / Tick: 4 / tick",
			"MC³ Cube Load-State Overlay…"), rows);
	}

	@Test
	void cyclingTheStrategySavesEachKey() throws IOException {
		CycleButton<?> strategy = (CycleButton<?>) openFromModMenu().get(1);
		// The strategy cycles halo, batch, spill and back to halo, so three presses return the
		// label to Halo, and each press saves its own key.
		for (String key : List.of("batch", "spill", "halo")) {
			strategy.onPress();
			assertEquals(key, stored().get("decorationStrategy").getAsString());
		}
		assertEquals("Decoration Strategy: Halo", strategy.getMessage().getString());
	}

	@Test
	void sliderChangeIsSavedAtOnce() throws IOException {
		OptionInstance<?>.SliderButton slider = (OptionInstance<?>.SliderButton) openFromModMenu().get(2);
		// Moving the slider to 8 shows "8 cubes" and stores 8 right away.
		slider.setValue(8);
		assertEquals("MC³ Vertical View Distance: 8 cubes", slider.getMessage().getString());
		assertEquals(8, stored().get("verticalViewDistance").getAsInt());
	}

	@Test
	void unknownStrategyShowsHaloAndStaysStoredUntilCycled() throws IOException {
		// An unknown key is displayed as Halo but left untouched in the file. The first press then
		// moves to batch, the value after Halo.
		config.decorationStrategy = "zigzag";
		Mc3Config.save();
		CycleButton<?> strategy = (CycleButton<?>) openFromModMenu().get(1);
		assertEquals("Decoration Strategy: Halo", strategy.getMessage().getString());
		assertEquals("zigzag", stored().get("decorationStrategy").getAsString());

		strategy.onPress();
		assertEquals("batch", stored().get("decorationStrategy").getAsString());
	}

	@Test
	void remoteServerLocksTheStrategy() {
		config.decorationStrategy = "spill";
		// A client level with no singleplayer server counts as a remote server. The row goes
		// inactive and still shows the stored Spill.
		minecraft.level = new ClientLevel();
		AbstractWidget strategy = openFromModMenu().get(1);
		assertFalse(strategy.active);
		assertEquals("Decoration Strategy: Spill", strategy.getMessage().getString());
		assertEquals("Managed by the server", strategy.getTooltip().getMessage().getString());

		// In a singleplayer world the integrated server is this client's own.
		minecraft.singleplayerServer = new IntegratedServer();
		strategy = openFromModMenu().get(1);
		assertTrue(strategy.active);
		assertTrue(strategy.getTooltip().getMessage().getString().startsWith("Shares band-aligned"));
	}

	@Test
	void overlayPageSavesEachChangeAndReturnsToSettings() throws IOException {
		// "mauve" is not a palette key, so the Demanded colour row falls back to its default, Red.
		// The first press then advances it to Orange, saved as the key "orange".
		config.cubeStateOverlayColours.put("demanded", "mauve");
		List<AbstractWidget> settingsRows = openFromModMenu();
		Screen settings = minecraft.gui.screen;
		((Button) settingsRows.get(6)).onPress();
		OptionsSubScreen overlay = assertInstanceOf(Mc3OverlaySettingsScreen.class, minecraft.gui.screen);
		List<AbstractWidget> rows = overlay.children();
		// The 13 rows are the master toggle plus a show row and a colour row for each of the six
		// load states.
		assertEquals(13, rows.size());
		assertEquals("Cube Load-State Overlay: OFF", rows.get(0).getMessage().getString());
		assertEquals("Show Demanded: ON", rows.get(1).getMessage().getString());
		assertEquals("Demanded Colour: Red", rows.get(2).getMessage().getString());

		((CycleButton<?>) rows.get(0)).onPress();
		assertTrue(stored().get("cubeStateOverlay").getAsBoolean());
		((CycleButton<?>) rows.get(2)).onPress();
		assertEquals("orange", stored().getAsJsonObject("cubeStateOverlayColours").get("demanded").getAsString());

		overlay.onClose();
		// Closing must return the very settings instance that opened the page, not a new one.
		assertSame(settings, minecraft.gui.screen);
	}
}
