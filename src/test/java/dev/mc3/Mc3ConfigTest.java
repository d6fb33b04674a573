/*
 * Checks Mc3Config's file handling through the package-private load(), which reads the file again
 * on every call, unlike get(), which caches one instance. The first test covers a missing file and
 * a partial file. The second saves the cached instance and reads it back fresh.
 */
package dev.mc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class Mc3ConfigTest {
	private static final Path FILE = Path.of("config", "mc3.json");

	@Test
	void missingFileOrKeyGivesDefaults() throws Exception {
		Files.deleteIfExists(FILE);
		assertEquals(-1, Mc3Config.load().verticalViewDistance);

		Files.createDirectories(FILE.getParent());
		// A file with only one key leaves every other field at its initialised default after Gson
		// reads it.
		Files.writeString(FILE, "{\"maxCubeUpdatesPerTick\": 512}");
		Mc3Config loaded = Mc3Config.load();
		assertEquals(512, loaded.maxCubeUpdatesPerTick);
		assertEquals(-1, loaded.verticalViewDistance);
		assertEquals("halo", loaded.decorationStrategy);
	}

	@Test
	void saveWritesWhatAFreshLoadReadsBack() {
		// save() writes the instance get() returns, so the changes must be made on that shared
		// object.
		Mc3Config config = Mc3Config.get();
		config.maxActiveLayerGenerations = 40;
		config.decorationStrategy = null;
		Mc3Config.save();

		Mc3Config loaded = Mc3Config.load();
		assertEquals(40, loaded.maxActiveLayerGenerations);
		// A stored null stays stored: the screen shows it as Halo until the player cycles.
		assertNull(loaded.decorationStrategy);
	}
}
