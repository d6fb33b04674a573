/*
 * Stand-in for Minecraft's NBT file IO: the gzip'd binary format is adventure-nbt's, whose reader
 * refuses a file that decodes past the accounter's quota with an IOException.
 */
package net.minecraft.nbt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class NbtIo {
	private NbtIo() {
	}

	public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
		return new CompoundTag(BinaryTagIO.reader(accounter.quota).read(path, BinaryTagIO.Compression.GZIP));
	}

	public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
		BinaryTagIO.writer().write(tag.tag, output, BinaryTagIO.Compression.GZIP);
	}
}
