/*
 * Stores each cube as a compressed NBT file under levelRoot/mc3/cubes, in shard directories named
 * from the low hex digits of its x, z and y. A save writes a temporary file, forces it, renames it
 * atomically into place, then forces the directory chain up to the first directory already known
 * durable. With fast saves the rename targets a ".fast" sidecar whose promotion and directory
 * force wait for promoteDeferredFastSaves. Between beginBatch and the outermost endBatch,
 * directory forces are collected and done once. Per-position locks serialize work on one cube, and
 * the directory-tree lock lets delete prune shard directories only while no save or drain is
 * running.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class CubeDiskStore {
    /**
     * Both limits are 32 MiB (33,554,432 bytes): the file size is checked before reading, and the
     * NBT accounter bounds the decoded size.
     */
    private static final long MAX_UNCOMPRESSED_NBT_BYTES = 32L * 1_048_576L;
    private static final long MAX_COMPRESSED_NBT_BYTES = 32L * 1_048_576L;
    /**
     * There are three shard levels (x, z, y) between cubeRoot and a cube file, so pruneEmptyShards
     * removes at most this many directories.
     */
    private static final int SHARD_DEPTH = 3;
    private static final String FAST_SIDECAR_SUFFIX = ".fast";

    private final Path levelRoot;
    private final Path cubeRoot;
    private final StoredCubeNbtCodec codec;
    private final SaveDurability saveDurability;
    private final boolean fastSaves;
    /**
     * An entry exists only while some thread holds or waits for that position; its users count
     * lets release drop the entry when it reaches zero.
     */
    private final ConcurrentMap<CubePos, PositionLock> positionLocks = new ConcurrentHashMap<>();
    /**
     * Saves and force drains hold the read lock. Delete holds the write lock because it may remove
     * shard directories that a concurrent save would create or force.
     */
    private final ReentrantReadWriteLock directoryTreeLock = new ReentrantReadWriteLock();
    /**
     * Directories already forced, stored absolute and normalized. A chain walk stops at the first
     * one it finds.
     */
    private final Set<Path> durableDirectories = ConcurrentHashMap.newKeySet();
    /**
     * Normalized directories that still need a force. They are drained by the outermost endBatch
     * or by promoteDeferredFastSaves.
     */
    private final Set<Path> pendingDirectoryForces = ConcurrentHashMap.newKeySet();
    /**
     * Positions whose newest bytes sit in a sidecar that has not yet been renamed to the
     * authoritative name.
     */
    private final Set<CubePos> pendingFastSidecars = ConcurrentHashMap.newKeySet();
    /**
     * Guards durabilityBatchDepth and keeps the depth check and pendingDirectoryForces updates
     * consistent with each other.
     */
    private final ReentrantLock batchStateLock = new ReentrantLock();
    /**
     * Held for a whole drain, so two drains never force directories at the same time.
     */
    private final ReentrantLock batchDrainLock = new ReentrantLock();
    /**
     * Nesting depth of open batches. endBatch never lets it drop below zero.
     */
    private int durabilityBatchDepth;

    public CubeDiskStore(Path levelRoot) {
        this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system());
    }

    public CubeDiskStore(Path levelRoot, boolean fastSaves) {
        this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system(), fastSaves);
    }

    CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec) {
        this(levelRoot, codec, SaveDurability.system());
    }

    CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec, SaveDurability saveDurability) {
        this(levelRoot, codec, saveDurability, false);
    }

    /**
     * The root is made absolute and normalized first, so every later startsWith containment check
     * compares normalized paths.
     */
    CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec, SaveDurability saveDurability, boolean fastSaves) {
        Path root = Objects.requireNonNull(levelRoot, "levelRoot").toAbsolutePath().normalize();
        this.levelRoot = root;
        this.cubeRoot = root.resolve("mc3").resolve("cubes").normalize();
        this.codec = Objects.requireNonNull(codec, "codec");
        this.saveDurability = Objects.requireNonNull(saveDurability, "saveDurability");
        this.fastSaves = fastSaves;
        if (!cubeRoot.startsWith(root)) {
            throw new IllegalArgumentException("Cube storage root escapes the level directory");
        }
    }

    /**
     * Holds the position lock for the whole read, so a concurrent save or promotion of the same
     * cube cannot swap the file midway.
     */
    public Optional<StoredCube> load(CubePos position) throws IOException {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        PositionLock positionLock = acquire(requiredPosition);
        try {
            Path target = pathFor(requiredPosition);
            Path readable = target;
            if (fastSaves) {
                Path sidecar = fastSidecarPath(target);
                // A sidecar exists only when it holds bytes newer than the authoritative file, so
                // it takes precedence.
                if (Files.exists(sidecar)) {
                    readable = sidecar;
                }
            }
            if (!Files.exists(readable)) {
                return Optional.empty();
            }
            if (!Files.isRegularFile(readable)) {
                throw new IOException("Cube path is not a regular file: " + readable);
            }
            // The compressed size is checked before decompression, so an oversized file is
            // rejected without being read.
            long compressedSize = Files.size(readable);
            if (compressedSize > MAX_COMPRESSED_NBT_BYTES) {
                throw new IOException("Compressed cube file exceeds " + MAX_COMPRESSED_NBT_BYTES
                        + " bytes: " + readable);
            }
            CompoundTag tag = NbtIo.readCompressed(readable, NbtAccounter.create(MAX_UNCOMPRESSED_NBT_BYTES));
            StoredCube cube = codec.decode(tag);
            // Guards against a file that holds another cube's data under this position's name.
            if (!cube.position().equals(requiredPosition)) {
                throw new IOException("Cube coordinate mismatch: requested " + requiredPosition
                        + " but file contains " + cube.position());
            }
            return Optional.of(cube);
        } finally {
            release(requiredPosition, positionLock);
        }
    }

    /**
     * Takes no lock, so the answer can already be stale when the caller uses it.
     */
    public boolean exists(CubePos position) {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        Path target = pathFor(requiredPosition);
        if (Files.exists(target)) {
            return true;
        }
        return fastSaves && Files.exists(fastSidecarPath(target));
    }

    /**
     * Encodes under the position lock and the tree read lock, writes a temporary file, forces it
     * and renames it. It then either queues the sidecar for promotion or finishes the
     * authoritative move.
     */
    public void save(StoredCube cube) throws IOException {
        Objects.requireNonNull(cube, "cube");
        CubePos position = cube.position();
        PositionLock positionLock = acquire(position);
        directoryTreeLock.readLock().lock();
        try {
            Path target = pathFor(position);
            Path parent = target.getParent();
            Files.createDirectories(parent);

            // Outside a batch, a fast save writes the sidecar and leaves promotion for later.
            boolean fastPath = fastSaves && !batchOpen();
            Path destination = fastPath ? fastSidecarPath(target) : target;
            // The temporary file is created in the target's own directory, because an atomic
            // rename needs source and target on the same filesystem.
            Path temporary = Files.createTempFile(parent, "." + destination.getFileName(), ".tmp");
            boolean moved = false;
            try {
                try (OutputStream output = Files.newOutputStream(temporary)) {
                    NbtIo.writeCompressed(this.codec.encode(cube), output);
                }
                // The data is forced before the rename, so after a crash the final name never
                // points at bytes that were never written.
                this.saveDurability.forceTemporaryFile(temporary);
                try {
                    this.saveDurability.moveAtomically(temporary, destination);
                } catch (AtomicMoveNotSupportedException failure) {
                    throw new IOException("Cube storage requires atomic rename support for "
                            + destination, failure);
                }
                // Once the rename succeeds the temporary file no longer exists under its old name,
                // so the finally block must not delete it.
                moved = true;
                if (fastPath) {
                    this.pendingFastSidecars.add(position);
                    // The directory is forced together with the next promotion.
                    deferDirectoryForce(parent);
                } else {
                    // An authoritative write makes any sidecar for this position stale.
                    afterAuthoritativeMove(position, fastSidecarPath(target), parent);
                }
            } finally {
                if (!moved) {
                    Files.deleteIfExists(temporary);
                }
            }
        } finally {
            this.directoryTreeLock.readLock().unlock();
            release(position, positionLock);
        }
    }

    /**
     * Renames every pending fast-save sidecar to its authoritative name, then forces all
     * affected directories in one pass. Failed renames stay pending for a later call.
     */
    public void promoteDeferredFastSaves() throws IOException {
        if (!this.fastSaves || this.pendingFastSidecars.isEmpty()) {
            return;
        }
        // Each position is claimed through remove, so of two concurrent promoters only one gets
        // it. A save that re-adds the position after the claim leaves it pending for the next
        // call.
        List<CubePos> claimed = new ArrayList<>();
        for (CubePos position : this.pendingFastSidecars) {
            if (this.pendingFastSidecars.remove(position)) {
                claimed.add(position);
            }
        }
        if (claimed.isEmpty()) {
            return;
        }
        List<Path> promotedDirectories = new ArrayList<>();
        IOException renameFailure = null;
        for (CubePos position : claimed) {
            PositionLock positionLock = acquire(position);
            try {
                Path target = pathFor(position);
                Path sidecar = fastSidecarPath(target);
                // The sidecar can be gone because a delete or a later authoritative save removed
                // it; there is nothing left to promote.
                if (!Files.exists(sidecar)) {
                    continue;
                }
                try {
                    this.saveDurability.moveAtomically(sidecar, target);
                } catch (NoSuchFileException ignored) {
                    // The sidecar disappeared after the existence check.
                    continue;
                } catch (IOException | RuntimeException failure) {
                    // Keep the entry pending so a later promotion retries it.
                    this.pendingFastSidecars.add(position);
                    if (renameFailure == null) {
                        renameFailure = (failure instanceof IOException io) ? io
                                : new IOException("Fast-save promotion failed for " + target, failure);
                    } else {
                        renameFailure.addSuppressed(failure);
                    }
                    continue;
                }
                // Only renamed sidecars add their directory, because only those changed a
                // directory entry.
                promotedDirectories.add(target.getParent().toAbsolutePath().normalize());
            } finally {
                release(position, positionLock);
            }
        }
        // One pass forces the promoted directories plus any deferred ones; on failure
        // they are all put back as pending.
        this.batchDrainLock.lock();
        try {
            List<Path> pending;
            this.batchStateLock.lock();
            try {
                // The pending set is snapshotted and cleared under the state lock, so forces
                // deferred during the drain are kept for the next one.
                pending = new ArrayList<>(this.pendingDirectoryForces);
                this.pendingDirectoryForces.clear();
            } finally {
                this.batchStateLock.unlock();
            }
            pending.addAll(promotedDirectories);
            this.directoryTreeLock.readLock().lock();
            try {
                if (!pending.isEmpty()) {
                    forceDirectoryPlan(buildDirectoryForcePlan(pending));
                }
            } catch (IOException | RuntimeException drainFailure) {
                this.batchStateLock.lock();
                try {
                    this.pendingDirectoryForces.addAll(pending);
                } finally {
                    this.batchStateLock.unlock();
                }
                if (renameFailure != null) {
                    drainFailure.addSuppressed(renameFailure);
                }
                // A failed drain takes precedence; any rename failure travels along as a
                // suppressed exception.
                throw drainFailure;
            } finally {
                this.directoryTreeLock.readLock().unlock();
            }
        } finally {
            this.batchDrainLock.unlock();
        }
        if (renameFailure != null) {
            // The rename failure is thrown only after the forces, so promotions that did succeed
            // are durable first.
            throw renameFailure;
        }
    }

    /**
     * Opens a (possibly nested) batch; directory forces for saves inside it are deferred
     * until the outermost {@link #endBatch()}.
     */
    public void beginBatch() {
        // Saves started after this point defer their directory force until the depth returns to
        // zero.
        this.batchStateLock.lock();
        try {
            ++this.durabilityBatchDepth;
        } finally {
            this.batchStateLock.unlock();
        }
    }

    /**
     * Closes a batch; when the outermost batch ends, every deferred directory is forced
     * once.
     */
    public void endBatch() throws IOException {
        boolean nestedBatch;
        this.batchStateLock.lock();
        try {
            // An unmatched endBatch leaves the depth at zero instead of going negative.
            if (this.durabilityBatchDepth > 0) {
                --this.durabilityBatchDepth;
            }
            nestedBatch = this.durabilityBatchDepth > 0;
        } finally {
            this.batchStateLock.unlock();
        }
        if (nestedBatch) {
            return;
        }
        // Serialize drains so a concurrent drainer cannot report success before this
        // one's directory forcing has completed.
        this.batchDrainLock.lock();
        try {
            this.batchStateLock.lock();
            List<Path> pending;
            try {
                pending = new ArrayList<>(this.pendingDirectoryForces);
                this.pendingDirectoryForces.clear();
            } finally {
                this.batchStateLock.unlock();
            }
            // Returning here still releases batchDrainLock through the outer finally block.
            if (pending.isEmpty()) {
                return;
            }
            this.directoryTreeLock.readLock().lock();
            try {
                forceDirectoryPlan(buildDirectoryForcePlan(pending));
            } catch (IOException | RuntimeException failure) {
                this.batchStateLock.lock();
                try {
                    // On failure the snapshot goes back to pending, so the next drain retries
                    // every directory.
                    this.pendingDirectoryForces.addAll(pending);
                } finally {
                    this.batchStateLock.unlock();
                }
                throw failure;
            } finally {
                this.directoryTreeLock.readLock().unlock();
            }
        } finally {
            this.batchDrainLock.unlock();
        }
    }

    /**
     * Removes the sidecar and the authoritative file and returns true if either existed. It then
     * forces the parent and prunes shard directories left empty.
     */
    public boolean delete(CubePos position) throws IOException {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        PositionLock positionLock = acquire(requiredPosition);
        this.directoryTreeLock.writeLock().lock();
        try {
            Path target = pathFor(requiredPosition);
            boolean sidecarRemoved = false;
            if (this.fastSaves) {
                sidecarRemoved = Files.deleteIfExists(fastSidecarPath(target));
                // With the sidecar gone, the position is dropped so no promotion tries it.
                this.pendingFastSidecars.remove(requiredPosition);
            }
            if (!Files.deleteIfExists(target) && !sidecarRemoved) {
                return false;
            }
            Path parent = target.getParent();
            forceDirectory(parent);
            pruneEmptyShards(parent);
            return true;
        } finally {
            this.directoryTreeLock.writeLock().unlock();
            release(requiredPosition, positionLock);
        }
    }

    /**
     * For position (1, -1, 255): x is "00000001", y is "ffffffff" and z is "000000ff". The result
     * is cubeRoot/x01/zff/yff/c.00000001.ffffffff.000000ff.nbt.
     */
    public Path pathFor(CubePos position) {
        Objects.requireNonNull(position, "position");
        String x = hexadecimal(position.x());
        String y = hexadecimal(position.y());
        String z = hexadecimal(position.z());
        Path result = cubeRoot
                .resolve("x" + x.substring(x.length() - 2))
                .resolve("z" + z.substring(z.length() - 2))
                .resolve("y" + y.substring(y.length() - 2))
                .resolve("c." + x + "." + y + "." + z + ".nbt")
                .normalize();
        if (!result.startsWith(this.cubeRoot)) {
            throw new IllegalStateException("Cube path escapes storage root: " + result);
        }
        return result;
    }

    /**
     * For example, c.00000001.ffffffff.000000ff.nbt gets the sibling
     * c.00000001.ffffffff.000000ff.nbt.fast.
     */
    private Path fastSidecarPath(Path target) {
        return target.resolveSibling(target.getFileName().toString() + FAST_SIDECAR_SUFFIX);
    }

    private boolean batchOpen() {
        this.batchStateLock.lock();
        try {
            return this.durabilityBatchDepth > 0;
        } finally {
            this.batchStateLock.unlock();
        }
    }

    private void deferDirectoryForce(Path parent) {
        this.batchStateLock.lock();
        try {
            this.pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
        } finally {
            this.batchStateLock.unlock();
        }
    }

    /**
     * Clears any stale sidecar, then defers the directory force if a batch is open or performs it
     * now.
     */
    private void afterAuthoritativeMove(CubePos position, Path sidecar, Path parent) throws IOException {
        // The authoritative file now holds the newest bytes, so any sidecar is stale.
        if (this.fastSaves) {
            this.pendingFastSidecars.remove(position);
            Files.deleteIfExists(sidecar);
        }
        // Inside a batch the directory force is deferred to endBatch.
        boolean deferDirectoryForce;
        this.batchStateLock.lock();
        try {
            deferDirectoryForce = this.durabilityBatchDepth > 0;
            if (deferDirectoryForce) {
                this.pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
            }
        } finally {
            this.batchStateLock.unlock();
        }
        if (!deferDirectoryForce) {
            // A known-durable parent means its ancestors were already forced, so only the parent
            // needs a fresh force after its new entry.
            if (this.durableDirectories.contains(parent)) {
                this.saveDurability.forceDirectory(parent);
            } else {
                forceDirectoryChain(parent);
            }
        }
    }

    /**
     * Walks upward from the file's directory, deleting each empty shard directory. It stops at the
     * first non-empty one, at cubeRoot, or after SHARD_DEPTH steps. Removing the last cube under
     * x01/zff/yff deletes yff, then zff and x01 if they are also empty.
     */
    private void pruneEmptyShards(Path first) throws IOException {
        Path current = first;
        for (int depth = 0; depth < SHARD_DEPTH && !current.equals(this.cubeRoot); ++depth) {
            try {
                // Deleting a directory that still has entries throws DirectoryNotEmptyException,
                // and that ends the walk.
                Files.deleteIfExists(current);
            } catch (DirectoryNotEmptyException ignored) {
                return;
            }
            // Forgetting a pruned directory makes a recreated one get its whole chain forced
            // again, and a pending force of it would fail on the missing directory.
            this.durableDirectories.remove(current);
            this.pendingDirectoryForces.remove(current);
            current = current.getParent();
        }
    }

    private void forceDirectoryChain(Path first) throws IOException {
        forceDirectoryPlan(buildDirectoryForcePlan(List.of(first)));
    }

    /**
     * For each start directory it adds every directory up to the level root, or up to a directory
     * already durable (inclusive). The set merges shared ancestors.
     */
    private List<Path> buildDirectoryForcePlan(List<Path> firstDirectories) throws IOException {
        Set<Path> plan = new HashSet<>();
        for (Path first : firstDirectories) {
            Path current = Objects.requireNonNull(first, "first").toAbsolutePath().normalize();
            if (!current.startsWith(this.levelRoot)) {
                throw new IOException("Cube directory escapes the level root: " + current);
            }
            while (true) {
                plan.add(current);
                if (current.equals(this.levelRoot) || this.durableDirectories.contains(current)) {
                    break;
                }
                current = Objects.requireNonNull(current.getParent(),
                        "Directory below level root has no parent");
            }
        }
        List<Path> ordered = new ArrayList<>(plan);
        // Descending depth publishes a new grandchild before its parent; lexicographic order breaks sibling ties.
        ordered.sort(Comparator.comparingInt(Path::getNameCount).reversed()
                .thenComparing(Path::toString));
        return ordered;
    }

    /**
     * Directories are recorded as durable only after the whole plan succeeds. If a force fails,
     * none of them are recorded and a retry forces the whole chain again.
     */
    private void forceDirectoryPlan(List<Path> plan) throws IOException {
        for (Path directory : plan) {
            this.saveDurability.forceDirectory(directory);
        }
        this.durableDirectories.addAll(plan);
    }

    /**
     * The users count is raised inside compute, so release cannot remove the entry between lookup
     * and locking. The lock itself is taken outside compute, so waiting never blocks the map.
     */
    private PositionLock acquire(CubePos position) {
        PositionLock positionLock = this.positionLocks.compute(position, (ignored, existing) -> {
            PositionLock result = existing == null ? new PositionLock() : existing;
            ++result.users;
            return result;
        });
        positionLock.lock.lock();
        return positionLock;
    }

    /**
     * Unlocks first, then decrements users inside compute and removes the entry when the count
     * reaches zero.
     */
    private void release(CubePos position, PositionLock positionLock) {
        positionLock.lock.unlock();
        this.positionLocks.compute(position, (ignored, existing) -> {
            if (existing != positionLock) {
                throw new IllegalStateException("Cube position lock ownership changed for " + position);
            }
            --positionLock.users;
            return positionLock.users == 0 ? null : positionLock;
        });
    }

    /**
     * Opens the directory for reading and forces it, so its entries, such as a new name from a
     * rename, reach the disk.
     */
    private static void forceDirectory(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | AccessDeniedException ignored) {
            // Some platforms cannot open or force a directory; skip it there.
        }
    }

    /**
     * Gives eight lowercase hex digits of the two's-complement value, for example -1 becomes
     * "ffffffff" and 255 becomes "000000ff".
     */
    private static String hexadecimal(int coordinate) {
        return String.format(Locale.ROOT, "%08x", coordinate);
    }

    /**
     * The three disk steps a save depends on. The package-private constructors accept another
     * implementation.
     */
    interface SaveDurability {
        void forceTemporaryFile(Path temporary) throws IOException;

        void moveAtomically(Path temporary, Path target) throws IOException;

        void forceDirectory(Path directory) throws IOException;

        static SaveDurability system() {
            return SystemSaveDurability.INSTANCE;
        }
    }

    /**
     * The default implementation, backed by FileChannel and Files.
     */
    private enum SystemSaveDurability implements SaveDurability {
        INSTANCE;

        @Override
        public void forceTemporaryFile(Path temporary) throws IOException {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
        }

        @Override
        public void moveAtomically(Path temporary, Path target) throws IOException {
            // A filesystem that cannot rename atomically throws AtomicMoveNotSupportedException,
            // which save turns into an IOException.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public void forceDirectory(Path directory) throws IOException {
            CubeDiskStore.forceDirectory(directory);
        }
    }

    /**
     * The lock guards one cube position. users is changed only inside positionLocks.compute, which
     * serializes those updates.
     */
    private static final class PositionLock {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }
}
