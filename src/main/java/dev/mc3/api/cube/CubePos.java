package dev.mc3.api.cube;

/** A cube's position in cube coordinates. Printed as {@code x:y:z}, one CSV field in the traces. */
public record CubePos(int x, int y, int z) {
	@Override
	public String toString() {
		return x + ":" + y + ":" + z;
	}
}
