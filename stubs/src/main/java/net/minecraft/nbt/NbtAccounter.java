/* Stand-in for the NBT size quota: the most bytes one read may decode. */
package net.minecraft.nbt;

public final class NbtAccounter {
	final long quota;

	private NbtAccounter(long quota) {
		this.quota = quota;
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota);
	}
}
