/*
 * Stand-in for the Fabric loader's entrypoint lookup, the host's part: it reads the mod's
 * fabric.mod.json from the classpath and creates each class named under an entrypoint key.
 */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		try (Reader reader = new InputStreamReader(
			FabricLoader.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			List<T> entrypoints = new ArrayList<>();
			for (JsonElement name : JsonParser.parseReader(reader).getAsJsonObject()
				.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
				entrypoints.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
			}
			return entrypoints;
		} catch (IOException | ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot create the " + key + " entrypoints", failure);
		}
	}
}
