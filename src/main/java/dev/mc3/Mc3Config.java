package dev.mc3;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The MC³ runtime settings, kept in {@code config/mc3.json} under the game directory. Loaded once,
 * on first use; a missing file or key gives the defaults below.
 */
public final class Mc3Config {
	private static final Path FILE = Path.of("config", "mc3.json");
	// Nulls are written too, so a stored null strategy stays stored until the player cycles it.
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

	private static Mc3Config instance;

	/** Vertical cube-streaming radius; -1 follows the horizontal render distance. */
	public int verticalViewDistance = -1;
	public int maxCubeUpdatesPerTick = 256;
	public int maxActiveLayerGenerations = 16;
	public int maxLayerGenerationStartsPerTick = 4;
	/** Decoration release strategy key: halo, batch or spill. */
	public String decorationStrategy = "halo";

	/** Master toggle of the cube load-state overlay. */
	public boolean cubeStateOverlay = false;
	/** Per load-state key: whether the overlay shows it; a missing key means shown. */
	public Map<String, Boolean> cubeStateOverlayShown = new HashMap<>();
	/** Per load-state key: the palette key of its colour; a missing or unknown key means the state's default. */
	public Map<String, String> cubeStateOverlayColours = new HashMap<>();

	public static synchronized Mc3Config get() {
		if (instance == null) {
			instance = load();
		}
		return instance;
	}

	static Mc3Config load() {
		if (!Files.exists(FILE)) {
			return new Mc3Config();
		}
		try (Reader reader = Files.newBufferedReader(FILE)) {
			Mc3Config loaded = GSON.fromJson(reader, Mc3Config.class);
			// An empty file reads as null.
			return loaded == null ? new Mc3Config() : loaded;
		} catch (IOException failure) {
			System.err.println("[MC3] config read failure, using defaults: " + failure);
			return new Mc3Config();
		}
	}

	public static synchronized void save() {
		try {
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, GSON.toJson(get()));
		} catch (IOException failure) {
			System.err.println("[MC3] config write failure: " + failure);
		}
	}
}
