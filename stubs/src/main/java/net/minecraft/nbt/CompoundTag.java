/* Stand-in for Minecraft's NBT compound, kept as an adventure-nbt compound. */
package net.minecraft.nbt;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public class CompoundTag implements Tag {
	CompoundBinaryTag tag;

	public CompoundTag() {
		this(CompoundBinaryTag.empty());
	}

	CompoundTag(CompoundBinaryTag tag) {
		this.tag = tag;
	}

	public void putInt(String key, int value) {
		tag = tag.putInt(key, value);
	}

	public int getInt(String key) {
		return tag.getInt(key);
	}

	public void put(String key, Tag value) {
		tag = tag.put(key, ((CompoundTag) value).tag);
	}

	/**
	 * Returns a detached copy, so edits don't reach this tag, unlike Minecraft, which hands back
	 * the stored child.
	 */
	public CompoundTag getCompound(String key) {
		return new CompoundTag(tag.getCompound(key));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CompoundTag compound && tag.equals(compound.tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}
}
