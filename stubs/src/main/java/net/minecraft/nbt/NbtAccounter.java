package net.minecraft.nbt;

/** Stand-in for the NBT size quota: the most bytes one read may decode. */
public final class NbtAccounter {
	final long quota;

	private NbtAccounter(long quota) {
		this.quota = quota;
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota);
	}
}
