package dev.mc3.profile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Measurement trace of tick windows and timed spans, written to CSV: a per-tick record (total,
 * plus per-span rollups for slow ticks) and a row for every individually slow span call.
 *
 * <p>Enabled by {@code -Dmc3.idleClockTrace=PREFIX}; files {@code PREFIX-server.csv} and
 * {@code PREFIX-client.csv}, each flushed per line. Spans are recorded only on a thread with an
 * open tick window; other threads find no frame and return. Rows, one fact per line:
 * <pre>
 *   tick,&lt;sys-ms&gt;,&lt;seq&gt;,&lt;total-ms&gt;[,&lt;slow-span-count&gt;]
 *   span,&lt;sys-ms&gt;,&lt;tick-seq&gt;,&lt;id&gt;,&lt;count&gt;,&lt;total-ms&gt;,&lt;max-ms&gt;     (slow ticks only, hot-first)
 *   slowspan,&lt;sys-ms&gt;,&lt;span-id&gt;,&lt;call-ms&gt;,&lt;units&gt;,&lt;thread&gt;     (one call ≥ 5 ms)
 *   ctick,&lt;sys-ms&gt;,&lt;seq&gt;,&lt;total-ms&gt;[,&lt;slow-span-count&gt;]           (client tick window)
 * </pre>
 * Align client and server files by system-ms. {@code level.tick} and {@code autosave} are recorded
 * as spans when their windows close nested inside the server tick window.
 */
public final class IdleClockTrace {
	private static final long SLOW_SPAN_NANOS = 5_000_000L;  // log an individual call costing >= 5 ms
	private static final long SLOW_TICK_NANOS = 30_000_000L; // dump span rollups for ticks costing >= 30 ms

	/**
	 * Read once at class load. An absent or empty property disables every call for the life of the
	 * JVM.
	 */
	private static final String PREFIX = System.getProperty("mc3.idleClockTrace", "");
	private static final boolean ENABLED = !PREFIX.isEmpty();

	/**
	 * Separate locks let server and client threads write their own files without waiting on each
	 * other.
	 */
	private static final Object SERVER_LOCK = new Object();
	private static final Object CLIENT_LOCK = new Object();
	private static BufferedWriter serverWriter;
	private static BufferedWriter clientWriter;

	/** One open tick window: capture total nanos on close; spans rolled up when the total is slow. */
	private static final class Frame {
		final boolean server;

		final long startNanos;

		/**
		 * Slot layout is fixed: index 0 is the call count, 1 the summed nanos, 2 the largest
		 * single call.
		 */
		final Map<String, long[]> spans = new HashMap<>(); // id -> {count, totalNanos, maxNanos}

		Frame(boolean server, long startNanos) {
			this.server = server;
			this.startNanos = startNanos;
		}
	}

	/** Tick windows are strictly begin...end scoped on one thread, so a per-thread stack pairs them. */
	private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

	/**
	 * Counted per thread and only for outermost windows, so server and client sequences advance
	 * independently.
	 */
	private static final ThreadLocal<Long> SEQ = ThreadLocal.withInitial(() -> 0L);

	private IdleClockTrace() {
	}

	public static boolean enabled() {
		return ENABLED;
	}

	/** Span opening: the start instant to hand back to {@link #span}, or 0 while disabled. */
	public static long begin() {
		return ENABLED ? System.nanoTime() : 0L;
	}

	/** Record one span occurrence into the open tick frame of the calling thread (no-op without one). */
	public static void span(String id, long startNanos) {
		span(id, startNanos, 1L);
	}

	/** As {@link #span}, with a domain unit count reported on the slow-span row. */
	public static void span(String id, long startNanos, long units) {
		// A start of 0 comes from begin() while disabled, so such spans are dropped.
		if (!ENABLED || startNanos == 0L) {
			return;
		}
		Deque<Frame> stack = FRAMES.get();
		// Spans go into the innermost open window. Spans recorded inside a nested window are not
		// carried up when it closes.
		Frame frame = stack.peek();
		if (frame == null) {
			return;
		}
		long elapsed = System.nanoTime() - startNanos;
		long[] slot = frame.spans.computeIfAbsent(id, key -> new long[3]);
		slot[0] += 1;
		slot[1] += elapsed;
		slot[2] = Math.max(slot[2], elapsed);
		// Written immediately, whether or not the enclosing tick ends up slow.
		if (elapsed >= SLOW_SPAN_NANOS) {
			StringBuilder line = new StringBuilder(96);
			line.append("slowspan,").append(System.currentTimeMillis()).append(',').append(id)
				.append(',').append(String.format(Locale.ROOT, "%.3f", elapsed / 1_000_000.0))
				.append(',').append(units).append(',').append(Thread.currentThread().getName());
			// The file follows the frame's side, not the thread name.
			if (frame.server) {
				writeServerLine(line.toString());
			} else {
				writeClientLine(line.toString());
			}
		}
	}

	public static void serverTickBegin() {
		windowBegin(true);
	}

	public static void serverTickEnd() {
		windowEnd(true, null);
	}

	public static void serverLevelTickEnd() {
		windowEnd(true, "level.tick");
	}

	public static void serverAutosaveEnd() {
		windowEnd(true, "autosave");
	}

	public static void clientTickBegin() {
		windowBegin(false);
	}

	public static void clientTickEnd() {
		windowEnd(false, null);
	}

	private static void windowBegin(boolean server) {
		if (!ENABLED) {
			return;
		}
		FRAMES.get().push(new Frame(server, System.nanoTime()));
	}

	private static void windowEnd(boolean server, String nestedSpanId) {
		if (!ENABLED) {
			return;
		}
		Deque<Frame> stack = FRAMES.get();
		// The frame is popped even when it belongs to the other side. It is then discarded without
		// a row.
		Frame frame = stack.poll();
		if (frame == null || frame.server != server) {
			return;
		}
		long totalNanos = System.nanoTime() - frame.startNanos;
		if (!stack.isEmpty()) {
			// Nested window (e.g. level.tick inside the server tick): folds into the parent frame
			// as a span so the slow-tick dump can name it, and writes no row of its own.
			if (nestedSpanId != null) {
				// The nested window's whole duration becomes one call of nestedSpanId in the
				// parent frame.
				span(nestedSpanId, frame.startNanos);
			}
			return;
		}
		long seq = SEQ.get() + 1;
		SEQ.set(seq);
		StringBuilder line = new StringBuilder(64);
		line.append(server ? "tick" : "ctick").append(',').append(System.currentTimeMillis()).append(',')
			.append(seq).append(',').append(String.format(Locale.ROOT, "%.3f", totalNanos / 1_000_000.0));
		List<Map.Entry<String, long[]>> slowSpans = null;
		// Rollup only for ticks of at least 30 ms that recorded spans. A 42 ms tick with 3 span
		// ids writes "tick,…,42.000,3" followed by 3 span rows.
		if (totalNanos >= SLOW_TICK_NANOS && !frame.spans.isEmpty()) {
			slowSpans = new ArrayList<>(frame.spans.size());
			for (Map.Entry<String, long[]> entry : frame.spans.entrySet()) {
				if (entry.getValue()[0] > 0) {
					slowSpans.add(entry);
				}
			}
			// Sorted by total nanos, descending, so the costliest span comes first.
			slowSpans.sort((left, right) -> Long.compare(right.getValue()[1], left.getValue()[1]));
			line.append(',').append(slowSpans.size());
		}
		if (server) {
			writeServerLine(line.toString());
		} else {
			writeClientLine(line.toString());
		}
		if (slowSpans != null) {
			for (Map.Entry<String, long[]> entry : slowSpans) {
				long[] value = entry.getValue();
				StringBuilder spanLine = new StringBuilder(96);
				spanLine.append("span,").append(System.currentTimeMillis()).append(',').append(seq)
					.append(',').append(entry.getKey()).append(',').append(value[0])
					.append(',').append(String.format(Locale.ROOT, "%.3f", value[1] / 1_000_000.0))
					.append(',').append(String.format(Locale.ROOT, "%.3f", value[2] / 1_000_000.0));
				if (server) {
					writeServerLine(spanLine.toString());
				} else {
					writeClientLine(spanLine.toString());
				}
			}
		}
	}

	private static void writeServerLine(String line) {
		synchronized (SERVER_LOCK) {
			// The returned writer replaces the field. After a failure it is null, and the next
			// line reopens the file.
			serverWriter = writeLine(serverWriter, "-server.csv", line);
		}
	}

	private static void writeClientLine(String line) {
		synchronized (CLIENT_LOCK) {
			clientWriter = writeLine(clientWriter, "-client.csv", line);
		}
	}

	private static BufferedWriter writeLine(BufferedWriter writer, String suffix, String line) {
		BufferedWriter target = writer;
		try {
			if (target == null) {
				// APPEND means repeated runs with the same prefix accumulate in one file.
				target = Files.newBufferedWriter(Path.of(PREFIX + suffix), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			target.write(line);
			target.newLine();
			// Flushed per line so rows survive an abrupt exit.
			target.flush();
			return target;
		} catch (IOException failure) {
			// The failed line is lost; the failed writer is closed so the reopen leaks no handle.
			if (target != null) {
				try {
					target.close();
				} catch (IOException ignored) {
					// Closing a failed writer can fail again; its handle is released anyway.
				}
			}
			return null;
		}
	}
}
