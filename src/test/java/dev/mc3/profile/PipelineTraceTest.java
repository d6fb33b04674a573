/*
 * Calls the PipelineTrace hooks directly on the test thread. Each test uses cube positions of its
 * own, so its rows can be picked out of the shared files by the cube field. The files append
 * across runs, so the line counts are recorded once before any test, and rows() reads only what
 * this class added. Rows are selected by the single-letter kind in field 0. The server file has T
 * (state) and S (sent) rows. The client file has C, J, W, I, V, A, R, P, L and M rows.
 */
package dev.mc3.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dev.mc3.api.cube.CubePos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Calls the hooks as the cube pipeline would; each test uses cubes of its own. */
class PipelineTraceTest {
	private static final String PREFIX = System.getProperty("mc3.pipelineTrace");
	private static final Path SERVER_FILE = Path.of(PREFIX + "-server.csv");
	private static final Path CLIENT_FILE = Path.of(PREFIX + "-client.csv");
	/**
	 * Line counts of each file before this class writes anything; rows() starts reading from these
	 * counts.
	 */
	private static int serverStart;
	private static int clientStart;

	@BeforeAll
	static void markFileEnds() throws IOException {
		serverStart = lines(SERVER_FILE).size();
		clientStart = lines(CLIENT_FILE).size();
	}

	private static List<String> lines(Path file) throws IOException {
		return Files.exists(file) ? Files.readAllLines(file) : List.of();
	}

	/** The rows of this run whose kind is one of the given letters, split into fields. */
	private static List<String[]> rows(Path file, String kinds) throws IOException {
		List<String> lines = lines(file);
		List<String[]> rows = new ArrayList<>();
		// The offset is chosen by identity, which works because callers pass one of the two
		// constants.
		for (String line : lines.subList(file == SERVER_FILE ? serverStart : clientStart, lines.size())) {
			String[] fields = line.split(",");
			if (kinds.contains(fields[0])) {
				rows.add(fields);
			}
		}
		return rows;
	}

	private static List<String[]> rowsFor(Path file, String kinds, CubePos cube) throws IOException {
		// Field 2 holds the cube in CubePos's x:y:z form.
		return rows(file, kinds).stream().filter(row -> row[2].equals(cube.toString())).toList();
	}

	@Test
	void stateRowsCarryTheirFieldsUnderTheHeader() throws Exception {
		PipelineTrace.onServerState(7, "running");
		PipelineTrace.onClientState(3, "joined");
		PipelineTrace.onClientJoin();
		PipelineTrace.onWorldEntered();
		PipelineTrace.onVoxyFeed(new CubePos(9, -9, 9));
		PipelineTrace.onVanillaColumn(4, -5);

		// The first line this class adds to each file is expected to be a header: "#" followed by
		// a number.
		assertTrue(lines(SERVER_FILE).get(serverStart).matches("#,\\d+"));
		assertTrue(lines(CLIENT_FILE).get(clientStart).matches("#,\\d+"));
		String[] state = rows(SERVER_FILE, "T").get(0);
		assertEquals(List.of("7", "running"), List.of(state[2], state[3]));
		String[] client = rows(CLIENT_FILE, "C").get(0);
		assertEquals(List.of("3", "joined"), List.of(client[2], client[3]));
		// Join and world-entered rows carry only their kind and one more field.
		assertEquals(2, rows(CLIENT_FILE, "J").get(0).length);
		assertEquals(2, rows(CLIENT_FILE, "W").get(0).length);
		assertEquals("9:-9:9", rows(CLIENT_FILE, "I").get(0)[2]);
		String[] column = rows(CLIENT_FILE, "V").get(0);
		assertEquals(List.of("4", "-5"), List.of(column[2], column[3]));
	}

	@Test
	void sentBatchTimesEachCubeFromItsOwnStamps() throws Exception {
		CubePos near = new CubePos(1, 2, 3);
		CubePos far = new CubePos(10, 0, 0);
		PipelineTrace.onDemand(near);
		PipelineTrace.onDemand(far);
		Thread.sleep(20);
		PipelineTrace.onPrepared(near);
		PipelineTrace.onPrepared(far);
		Thread.sleep(20);
		// Demand, then 20 ms, then prepare, then 20 ms, then send. This makes prepare-to-send at
		// least 20 ms and demand-to-send at least 20 ms more. The distance function gives near 1+4
		// = 5 and far 100+0 = 100.
		PipelineTrace.onSentBatch(List.of(near, far), cube -> (long) cube.x() * cube.x() + cube.y() * cube.y());

		for (CubePos cube : List.of(near, far)) {
			String[] sent = rowsFor(SERVER_FILE, "S", cube).get(0);
			assertEquals(String.valueOf(cube.x() * cube.x() + cube.y() * cube.y()), sent[3]);
			double demandToSend = Double.parseDouble(sent[4]);
			double prepareToSend = Double.parseDouble(sent[5]);
			assertTrue(prepareToSend >= 20.0 && demandToSend >= prepareToSend + 20.0, String.join(",", sent));
		}

		// Sending again without new stamps reports neither time.
		PipelineTrace.onSentBatch(List.of(near), cube -> 0L);
		// The first send used up both stamps, so the resend reports -1.0 for both times.
		String[] resent = rowsFor(SERVER_FILE, "S", near).get(1);
		assertEquals(List.of("-1.0", "-1.0"), List.of(resent[4], resent[5]));
	}

	@Test
	void renderRowsTimeFromApplyAndFromGateQueue() throws Exception {
		CubePos applied = new CubePos(20, 0, 0);
		PipelineTrace.onApplied(applied);
		Thread.sleep(10);
		// The rendered row times from apply (field 3, at least 10 ms) and has no gate-queue time,
		// so field 4 is -1.0.
		PipelineTrace.onRendered(applied);
		assertEquals(1, rowsFor(CLIENT_FILE, "A", applied).size());
		String[] rendered = rowsFor(CLIENT_FILE, "R", applied).get(0);
		assertTrue(Double.parseDouble(rendered[3]) >= 10.0);
		assertEquals("-1.0", rendered[4]);

		CubePos queued = new CubePos(21, 0, 0);
		PipelineTrace.onRenderGateQueued(queued);
		Thread.sleep(10);
		// The progressive row is the reverse: it has no apply time, and it times from the gate
		// queue.
		PipelineTrace.onProgressiveRendered(queued);
		String[] progressive = rowsFor(CLIENT_FILE, "P", queued).get(0);
		assertEquals("-1.0", progressive[3]);
		assertTrue(Double.parseDouble(progressive[4]) >= 10.0);
	}

	@Test
	void lightIsWrittenOncePerRenderAndMirrorEveryTime() throws Exception {
		CubePos cube = new CubePos(30, 0, 0);
		PipelineTrace.onLightArrived(cube);
		PipelineTrace.onLightArrived(cube);
		PipelineTrace.onMirrorInstalled(cube);
		PipelineTrace.onMirrorInstalled(cube);
		// A second light arrival before any render adds no row, while each mirror install adds
		// one.
		assertEquals(1, rowsFor(CLIENT_FILE, "L", cube).size());
		assertEquals(2, rowsFor(CLIENT_FILE, "M", cube).size());

		PipelineTrace.onRendered(cube);
		// A render lets the next light arrival write a new L row.
		PipelineTrace.onLightArrived(cube);
		assertEquals(2, rowsFor(CLIENT_FILE, "L", cube).size());
	}
}
