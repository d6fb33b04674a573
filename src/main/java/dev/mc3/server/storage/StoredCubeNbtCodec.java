package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import net.minecraft.nbt.CompoundTag;

/**
 * The on-disk form of a {@link StoredCube}: one compound with the position as three ints beside
 * the cube's data compound.
 */
public class StoredCubeNbtCodec {
    public CompoundTag encode(StoredCube cube) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", cube.position().x());
        tag.putInt("y", cube.position().y());
        tag.putInt("z", cube.position().z());
        tag.put("data", cube.data());
        return tag;
    }

    public StoredCube decode(CompoundTag tag) {
        CubePos position = new CubePos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
        return new StoredCube(position, tag.getCompound("data"));
    }
}
