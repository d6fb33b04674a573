/*
 * Tests IdleClockTrace only through the tick events that the mod's entrypoints listen to, plus
 * direct begin and span calls made inside those windows. The trace files append across runs, so
 * each run counts the file's lines first and returns only the rows it added, split on commas. Each
 * run goes on a new thread named "Game thread", which appears in slowspan rows. The expected tick
 * numbers 1 and 2 in the first test hold only if numbering restarts for each new thread.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fires the host's tick events at the mod's entrypoints, each run on a fresh game thread. */
class IdleClockTraceTest {
	private static final String PREFIX = System.getProperty("mc3.idleClockTrace");
	private static final Path SERVER_FILE = Path.of(PREFIX + "-server.csv");
	private static final Path CLIENT_FILE = Path.of(PREFIX + "-client.csv");
	/**
	 * Shared across tests because the listeners that receive them ignore them.
	 */
	private static final MinecraftServer SERVER = new MinecraftServer();
	private static final ServerLevel LEVEL = new ServerLevel();

	@BeforeAll
	static void loadMod() {
		// Registers the server and client tick listeners once for the whole class; the tests then
		// fire the events.
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
			.forEach(ClientModInitializer::onInitializeClient);
	}

	/** The rows that the run adds to the file, split into fields. */
	private static List<String[]> rowsAddedBy(Path file, Runnable run) throws Exception {
		int before = Files.exists(file) ? Files.readAllLines(file).size() : 0;
		Thread thread = new Thread(run, "Game thread");
		thread.start();
		// Joining ensures everything the run writes is on disk before the rows are read.
		thread.join();
		List<String[]> added = new ArrayList<>();
		List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
		for (String line : lines.subList(before, lines.size())) {
			added.add(line.split(","));
		}
		return added;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interrupted) {
			throw new IllegalStateException(interrupted);
		}
	}

	/**
	 * Nests the level window inside the server window, as the game does. inLevelTick runs inside
	 * the level window. afterLevelTick runs after the level window closes but before the server
	 * window closes, so its spans belong to the server tick alone.
	 */
	private static void serverTick(Runnable inLevelTick, Runnable afterLevelTick) {
		ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(SERVER);
		ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(LEVEL);
		inLevelTick.run();
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(LEVEL);
		afterLevelTick.run();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(SERVER);
	}

	@Test
	void serverTicksWriteNumberedTickRows() throws Exception {
		List<String[]> rows = rowsAddedBy(SERVER_FILE, () -> {
			serverTick(() -> { }, () -> { });
			serverTick(() -> { }, () -> { });
		});
		// Two fast ticks give exactly two rows, with field 2 holding the tick number.
		assertEquals(2, rows.size());
		for (int seq = 1; seq <= 2; ++seq) {
			String[] row = rows.get(seq - 1);
			assertEquals("tick", row[0]);
			assertEquals(String.valueOf(seq), row[2]);
			// A fast tick has no slow-span count.
			assertEquals(4, row.length);
		}
	}

	@Test
	void slowTickDumpsItsSpansHotFirstAndSlowCallsTheirOwnRow() throws Exception {
		// light.update takes about 6 ms, just past the 5 ms slow threshold, and carries a count of
		// 3. The whole level tick takes about 36 ms. decorate is near zero and lands in the server
		// window.
		List<String[]> rows = rowsAddedBy(SERVER_FILE, () -> serverTick(() -> {
			long start = IdleClockTrace.begin();
			sleep(6);
			IdleClockTrace.span("light.update", start, 3);
			sleep(30);
		}, () -> IdleClockTrace.span("decorate", IdleClockTrace.begin())));

		// A call of >= 5 ms is written at once, level tick included; its tick row follows.
		assertEquals(List.of("slowspan", "light.update", "3", "Game thread"),
			List.of(rows.get(0)[0], rows.get(0)[2], rows.get(0)[4], rows.get(0)[5]));
		// The level tick's own duration, well over 5 ms, is also written at once, as the second
		// slowspan row.
		assertEquals(List.of("slowspan", "level.tick"), List.of(rows.get(1)[0], rows.get(1)[2]));
		String[] tick = rows.get(2);
		assertEquals("tick", tick[0]);
		assertTrue(Double.parseDouble(tick[3]) >= 30.0);
		// Spans of the nested level tick are not carried up: the tick holds level.tick and decorate.
		assertEquals("2", tick[4]);
		// Span rows repeat the tick number in field 2, which ties them to their tick row.
		// level.tick comes first because it is the hotter span.
		assertEquals(List.of("span", tick[2], "level.tick", "1"),
			List.of(rows.get(3)[0], rows.get(3)[2], rows.get(3)[3], rows.get(3)[4]));
		assertEquals(List.of("span", "decorate"), List.of(rows.get(4)[0], rows.get(4)[3]));
		assertEquals(5, rows.size());
	}

	@Test
	void clientTickWritesACtickRow() throws Exception {
		List<String[]> rows = rowsAddedBy(CLIENT_FILE, () -> {
			ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(Minecraft.getInstance());
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
		});
		assertEquals(1, rows.size());
		// One client tick on a new thread writes one ctick row numbered 1.
		assertEquals(List.of("ctick", "1"), List.of(rows.get(0)[0], rows.get(0)[2]));
	}

	@Test
	void spanOutsideEveryWindowWritesNothing() throws Exception {
		List<String[]> rows = rowsAddedBy(SERVER_FILE,
			() -> IdleClockTrace.span("orphan", System.nanoTime() - 10_000_000L));
		assertEquals(0, rows.size());
	}
}
