/*
 * Tests CubeDiskStore against a temporary level folder. A saved cube must land at a path sharded
 * by x, z and y and load back equal. A misplaced or oversize file must be refused, and deletes
 * must prune empty shard folders. Fast saves must sit in a sidecar until promoted, and nested
 * batches must force each touched directory once. RecordingDurability moves files for real but
 * only records directory forces, so the tests can assert which folders were forced and when.
 */
package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import dev.mc3.api.cube.CubePos;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDiskStoreTest {
    /**
     * JUnit gives each test method a fresh directory and deletes it afterwards, so stores in
     * different tests never see each other's files.
     */
    @TempDir
    Path level;

    /**
     * A new test instance is built per method under JUnit's default lifecycle, so
     * forcedDirectories starts empty in each test.
     */
    private final RecordingDurability durability = new RecordingDurability();

    /**
     * The blocks int is the only payload; it lets load-back equality tell apart two saves of one
     * position, such as blocks 2 and 3 in the fast-save test.
     */
    private static StoredCube cube(int x, int y, int z, int blocks) {
        CompoundTag data = new CompoundTag();
        data.putInt("blocks", blocks);
        return new StoredCube(new CubePos(x, y, z), data);
    }

    /**
     * The fast-save sidecar sits in the same folder as the cube file, with ".fast" appended to its
     * name.
     */
    private static Path sidecar(Path target) {
        return target.resolveSibling(target.getFileName() + ".fast");
    }

    /** Moves as the system does and records each directory force. */
    private static final class RecordingDurability implements CubeDiskStore.SaveDurability {
        final List<Path> forcedDirectories = new ArrayList<>();

        /**
         * A no-op, because these tests do not check file flushes.
         */
        @Override
        public void forceTemporaryFile(Path temporary) {
        }

        @Override
        public void moveAtomically(Path temporary, Path target) throws IOException {
            // REPLACE_EXISTING lets a later save overwrite the file of the same cube; ATOMIC_MOVE
            // makes Files.move throw if the file system cannot move atomically.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public void forceDirectory(Path directory) {
            forcedDirectories.add(directory);
        }
    }

    @Test
    void savedCubeLoadsBackFromTheDocumentedPath() throws IOException {
        CubeDiskStore store = new CubeDiskStore(level);
        StoredCube cube = cube(10, -1, 3, 42);
        store.save(cube);

        // Folder names show two hex digits per coordinate (10 → 0a, -1 → ff), nested x, then z,
        // then y. The file name shows all eight digits in x, y, z order (-1 → ffffffff).
        Path path = level.resolve("mc3/cubes/x0a/z03/yff/c.0000000a.ffffffff.00000003.nbt");
        assertEquals(path, store.pathFor(cube.position()));
        assertTrue(Files.isRegularFile(path));
        assertTrue(store.exists(cube.position()));
        assertEquals(Optional.of(cube), store.load(cube.position()));
        // The neighbour one step along z was never saved, so load gives empty instead of throwing.
        assertEquals(Optional.empty(), store.load(new CubePos(10, -1, 4)));
        assertFalse(store.exists(new CubePos(10, -1, 4)));
    }

    @Test
    void refusesAMisplacedOrOversizeFile() throws IOException {
        CubeDiskStore store = new CubeDiskStore(level);
        store.save(cube(1, 2, 3, 7));
        CubePos elsewhere = new CubePos(4, 5, 6);
        Files.createDirectories(store.pathFor(elsewhere).getParent());
        // The copied file holds the cube of (1, 2, 3), so loading it as (4, 5, 6) must fail with
        // IOException instead of returning a cube at the wrong place.
        Files.copy(store.pathFor(new CubePos(1, 2, 3)), store.pathFor(elsewhere));
        assertThrows(IOException.class, () -> store.load(elsewhere));

        // Small on disk, but past 32 MiB once decoded.
        CubePos oversize = new CubePos(7, 8, 9);
        Files.createDirectories(store.pathFor(oversize).getParent());
        // 33 << 20 is 34,603,008 zero bytes, above the 33,554,432 of 32 MiB; gzip shrinks such a
        // run to a tiny file.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putByteArray("data", new byte[33 << 20]).build(),
                store.pathFor(oversize), BinaryTagIO.Compression.GZIP);
        assertThrows(IOException.class, () -> store.load(oversize));
    }

    @Test
    void deletePrunesOnlyEmptyShardFolders() throws IOException {
        CubeDiskStore store = new CubeDiskStore(level);
        StoredCube below = cube(10, -1, 3, 1);
        StoredCube above = cube(10, 0, 3, 2);
        store.save(below);
        store.save(above);
        // Both cubes share x=10 and z=3 and differ only in y (-1 → yff, 0 → y00), so both live
        // under this z folder.
        Path zShard = level.resolve("mc3/cubes/x0a/z03");

        assertTrue(store.delete(below.position()));
        // Only the emptied yff folder goes; its sibling y00 still holds a cube.
        assertFalse(Files.exists(zShard.resolve("yff")));
        assertTrue(Files.exists(zShard.resolve("y00")));

        assertTrue(store.delete(above.position()));
        // With the last cube gone, y00, z03 and x0a are all empty and removed, but pruning stops
        // at the cubes root.
        assertFalse(Files.exists(level.resolve("mc3/cubes/x0a")));
        assertTrue(Files.isDirectory(level.resolve("mc3/cubes")));
        // A second delete of an absent cube reports false.
        assertFalse(store.delete(above.position()));

        // A shard folder pruned inside a batch is not forced when the batch ends.
        store.beginBatch();
        store.save(below);
        assertTrue(store.delete(below.position()));
        // This store has no recording durability, so the only check is that endBatch completes
        // without an exception although the folders it touched are gone.
        store.endBatch();
    }

    @Test
    void fastSaveWritesTheSidecarUntilPromoted() throws IOException {
        CubeDiskStore store = new CubeDiskStore(level, new StoredCubeNbtCodec(), durability, true);
        StoredCube cube = cube(1, 1, 1, 1);
        Path target = store.pathFor(cube.position());
        store.save(cube);
        assertTrue(Files.exists(sidecar(target)));
        assertFalse(Files.exists(target));
        assertTrue(store.exists(cube.position()));
        assertEquals(Optional.of(cube), store.load(cube.position()));
        // A fast save forces no directory.
        assertEquals(List.of(), durability.forcedDirectories);

        store.promoteDeferredFastSaves();
        assertTrue(Files.exists(target));
        assertFalse(Files.exists(sidecar(target)));
        assertTrue(durability.forcedDirectories.contains(target.getParent()));

        // Inside a batch the save is authoritative and the stale sidecar goes.
        store.save(cube(1, 1, 1, 2));
        store.beginBatch();
        StoredCube batched = cube(1, 1, 1, 3);
        store.save(batched);
        store.endBatch();
        assertFalse(Files.exists(sidecar(target)));
        // Load must give blocks 3 from the target, not the sidecar's blocks 2.
        assertEquals(Optional.of(batched), store.load(cube.position()));
    }

    @Test
    void nestedBatchesForceEachDirectoryOnceAtTheOutermostEnd() throws IOException {
        CubeDiskStore store = new CubeDiskStore(level, new StoredCubeNbtCodec(), durability);
        StoredCube first = cube(0, 0, 0, 1);
        StoredCube second = cube(1, 0, 0, 2);
        store.beginBatch();
        store.beginBatch();
        store.save(first);
        store.save(second);
        store.endBatch();
        // The inner endBatch forces nothing while an outer batch is still open.
        assertEquals(List.of(), durability.forcedDirectories);

        store.endBatch();
        List<Path> forced = durability.forcedDirectories;
        // A set no smaller than the list proves that no directory was forced twice.
        assertEquals(new HashSet<>(forced).size(), forced.size());
        assertTrue(forced.contains(store.pathFor(first.position()).getParent()));
        assertTrue(forced.contains(store.pathFor(second.position()).getParent()));
        assertTrue(forced.contains(level));
    }
}
