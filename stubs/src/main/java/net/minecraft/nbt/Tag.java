/* Stand-in for an NBT value; the stand-in has compounds only. */
package net.minecraft.nbt;

public interface Tag {
}
