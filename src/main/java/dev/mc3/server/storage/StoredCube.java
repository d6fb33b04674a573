package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import net.minecraft.nbt.CompoundTag;

/**
 * One cube as the disk store keeps it: its position and the NBT data the rest of the mod serialises
 * for it.
 */
public record StoredCube(CubePos position, CompoundTag data) {
}
