package net.minecraft.nbt;

/** Stand-in for an NBT value; the stand-in has compounds only. */
public interface Tag {
}
