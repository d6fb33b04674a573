package dev.mc3.profile;

import dev.mc3.api.cube.CubePos;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * On-demand measurement trace of the cube pipeline: logs demand, prepare, send, apply, render and
 * light-arrival transitions to CSV, on both sides. Enabled by the system property
 * {@code -Dmc3.pipelineTrace=PREFIX}; writes {@code PREFIX-server.csv} and {@code PREFIX-client.csv}.
 * Times are ms relative to the first stamp of their side. Each row is flushed, and each file is
 * headed by a {@code #} line carrying the system time, so two runs can be aligned.
 */
public final class PipelineTrace {
	/**
	 * Read once at class load. An absent or empty property leaves every hook a no-op.
	 */
	private static final String PREFIX = System.getProperty("mc3.pipelineTrace", "");

	private static final boolean ENABLED = !PREFIX.isEmpty();

	/**
	 * One lock guards every stamp map, both writers and both start instants.
	 */
	private static final Object LOCK = new Object();

	private static BufferedWriter serverWriter;

	private static BufferedWriter clientWriter;

	private static long serverStartNanos;

	private static long clientStartNanos;

	// In-flight server-side stamps, keyed by cube. Touched under LOCK.
	private static final Map<CubePos, Long> DEMANDED = new HashMap<>();

	private static final Map<CubePos, Long> PREPARED = new HashMap<>();

	// In-flight client-side stamps, keyed by cube. Touched under LOCK.
	private static final Map<CubePos, Long> APPLIED = new HashMap<>();

	private static final Map<CubePos, Long> GATE_QUEUED = new HashMap<>();

	private static final Map<CubePos, Long> MIRRORED = new HashMap<>();

	private static final Map<CubePos, Long> LIT = new HashMap<>();

	private PipelineTrace() {
	}

	public static boolean enabled() {
		return ENABLED;
	}

	// ------------------------------------------------------------------------
	// Server-side stamps
	// ------------------------------------------------------------------------

	public static void onDemand(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			// putIfAbsent keeps the earliest demand, so a repeated demand before the send does not
			// shorten demand->send.
			DEMANDED.putIfAbsent(cube, System.nanoTime());
		}
	}

	public static void onPrepared(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			PREPARED.putIfAbsent(cube, System.nanoTime());
		}
	}

	public static void onSentBatch(Iterable<CubePos> cubes, ToLongFunction<CubePos> distanceSq) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			for (CubePos cube : cubes) {
				// Taken per cube, so later cubes in a large batch show slightly later times.
				long now = System.nanoTime();
				// Removed on send, so sending the cube again reports -1 unless it is stamped anew.
				Long demand = DEMANDED.remove(cube);
				Long prepare = PREPARED.remove(cube);
				// S,t_ms,cube,distSq,demand->send_ms,prepare->send_ms (-1 = never stamped)
				writeServerLine(String.format(Locale.ROOT, "S,%s,%s,%d,%.1f,%.1f",
					relServer(now), cube, distanceSq.applyAsLong(cube),
					demand == null ? -1.0 : millis(now - demand),
					prepare == null ? -1.0 : millis(now - prepare)));
			}
		}
	}

	/** Server state row: {@code T,t_ms,tick,state}. */
	public static void onServerState(int tick, String state) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			writeServerLine("T," + relServer(System.nanoTime()) + "," + tick + "," + state);
		}
	}

	// ------------------------------------------------------------------------
	// Client-side stamps
	// ------------------------------------------------------------------------

	public static void onApplied(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			long now = System.nanoTime();
			// Plain put: a repeated apply restarts applied->rendered from the latest apply.
			APPLIED.put(cube, now);
			writeClientLine("A," + relClient(now) + "," + cube);
		}
	}

	public static void onRendered(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		// Takes LOCK itself inside writeRenderedLine.
		writeRenderedLine('R', cube);
	}

	/** Progressive render of a cube: the same row as {@link #onRendered}, tagged {@code P}. */
	public static void onProgressiveRendered(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		writeRenderedLine('P', cube);
	}

	/**
	 * R/P row, clearing the cube's client-side stamps:
	 * {@code kind,t_ms,cube,applied->rendered_ms,queued->rendered_ms} (-1 = never stamped).
	 */
	private static void writeRenderedLine(char kind, CubePos cube) {
		synchronized (LOCK) {
			long now = System.nanoTime();
			Long applied = APPLIED.remove(cube);
			Long queued = GATE_QUEUED.remove(cube);
			// Clearing these lets a later mirror or light arrival for the same cube be stamped,
			// and L written, again.
			MIRRORED.remove(cube);
			LIT.remove(cube);
			writeClientLine(String.format(Locale.ROOT, "%s,%s,%s,%.1f,%.1f",
				kind, relClient(now), cube,
				applied == null ? -1.0 : millis(now - applied),
				queued == null ? -1.0 : millis(now - queued)));
		}
	}

	public static void onRenderGateQueued(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			GATE_QUEUED.putIfAbsent(cube, System.nanoTime());
		}
	}

	/**
	 * Mirror installed for a cube on the client: writes an {@code M} row on every call and keeps the
	 * first install instant.
	 */
	public static void onMirrorInstalled(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			long now = System.nanoTime();
			MIRRORED.putIfAbsent(cube, now);
			writeClientLine("M," + relClient(now) + "," + cube);
		}
	}

	public static void onLightArrived(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			long now = System.nanoTime();
			// Only the first light arrival since the last render writes an L row.
			if (LIT.putIfAbsent(cube, now) == null) {
				writeClientLine("L," + relClient(now) + "," + cube);
			}
		}
	}

	/** Client state row: {@code C,t_ms,tick,state}. */
	public static void onClientState(int tick, String state) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			writeClientLine("C," + relClient(System.nanoTime()) + "," + tick + "," + state);
		}
	}

	/** Client join row: {@code J,t_ms}. */
	public static void onClientJoin() {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			writeClientLine("J," + relClient(System.nanoTime()));
		}
	}

	/** World entered row: {@code W,t_ms}. */
	public static void onWorldEntered() {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			writeClientLine("W," + relClient(System.nanoTime()));
		}
	}

	/** Feed of a cube into the renderer; written on every call. */
	public static void onVoxyFeed(CubePos cube) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			// I,t_ms,cube
			writeClientLine("I," + relClient(System.nanoTime()) + "," + cube);
		}
	}

	/** Column handled by the vanilla path; written on every call. */
	public static void onVanillaColumn(int x, int z) {
		if (!ENABLED) {
			return;
		}
		synchronized (LOCK) {
			// V,t_ms,x,z
			writeClientLine("V," + relClient(System.nanoTime()) + "," + x + "," + z);
		}
	}

	private static double millis(long nanos) {
		// For example, 2_500_000 ns gives 2.5 ms.
		return nanos / 1_000_000.0;
	}

	private static String relServer(long now) {
		// Only called while holding LOCK. The first stamp of a side becomes its zero.
		if (serverStartNanos == 0) {
			serverStartNanos = now;
		}
		// Rounded to whole ms, e.g. 1234.6 prints as 1235.
		return String.format(Locale.ROOT, "%.0f", millis(now - serverStartNanos));
	}

	private static String relClient(long now) {
		if (clientStartNanos == 0) {
			clientStartNanos = now;
		}
		return String.format(Locale.ROOT, "%.0f", millis(now - clientStartNanos));
	}

	private static void writeServerLine(String line) {
		try {
			// Opened lazily on the first row, so a side that never stamps creates no file.
			if (serverWriter == null) {
				serverWriter = newWriter(PREFIX + "-server.csv");
			}
			serverWriter.write(line);
			serverWriter.write('\n');
			serverWriter.flush();
		} catch (IOException failure) {
			// The row is dropped. If opening failed, the writer stays null and the next row
			// retries.
			System.err.println("[MC3] pipeline trace write failure: " + failure);
		}
	}

	private static void writeClientLine(String line) {
		try {
			if (clientWriter == null) {
				clientWriter = newWriter(PREFIX + "-client.csv");
			}
			clientWriter.write(line);
			clientWriter.write('\n');
			clientWriter.flush();
		} catch (IOException failure) {
			System.err.println("[MC3] pipeline trace write failure: " + failure);
		}
	}

	private static BufferedWriter newWriter(String fileName) throws IOException {
		Path path = Path.of(fileName).toAbsolutePath();
		Path parent = path.getParent();
		// Missing directories in the prefix path are created first.
		if (parent != null) {
			Files.createDirectories(parent);
		}
		BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
			StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// Written each time the file is opened, so every appended run starts with its own
		// "#,<system ms>" line for alignment.
		writer.write("#," + System.currentTimeMillis());
		writer.write('\n');
		writer.flush();
		return writer;
	}
}
