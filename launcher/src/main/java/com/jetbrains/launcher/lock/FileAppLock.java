/*
 * Cross-process application lock built on a java.nio FileLock over a file, with the current
 * AppState stored as one byte at offset 0. lock acquires through tryLock, keeps the handle in
 * myData and registers a Destroyer step that calls unlock; unlock and the probes free resources
 * through finalizeAll, which also deletes the file. isLocked and getState probe by trying to take
 * the lock themselves, and updateLock moves a held lock to another file. The lock methods are
 * synchronized on the instance because they share myFile, myData and myDestroyerStep.
 */
package com.jetbrains.launcher.lock;

import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.DestroyerStep;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.SystemInfo;
import com.jetbrains.launcher.ThrowableRunnable;
import com.jetbrains.launcher.util.ExceptionUtil;
import com.jetbrains.launcher.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FileAppLock implements UpdatableAppLock<File> {
    private static final int STATE_OFFSET = 0;
    /**
     * Byte.SIZE >> 3 is 8 >> 3 = 1, so the state takes exactly the one byte at offset 0.
     */
    private static final int STATE_SIZE = Byte.SIZE >> 3;
    private static final int DATA_SIZE = STATE_SIZE;

    @NotNull
    private final Logger LOG = Logger.getLogger(FileAppLock.class);

    @NotNull
    private File myFile;

    @Nullable
    private FileLockData myData;

    @Nullable
    private DestroyerStep myDestroyerStep;

    FileAppLock(@NotNull File file) {
        myFile = file;
    }

    @Override
    public synchronized void lock(@NotNull final AppState state) throws InitException, CannotAcquireAppLockException {
        // The step is registered before locking and removed in finally if tryLock throws, so no
        // unlock step is left behind for a lock that was never taken.
        final DestroyerStep step = Destroyer.get().addStep(
                new Runnable() {
                    @Override
                    public void run() {
                        FileAppLock.this.unlock();
                    }
                }
        );

        boolean ok = false;
        FileLockData data = null;

        try {
            data = tryLock(state, myFile, LOG);
            ok = true;
        }
        finally {
            if (!ok) {
                step.remove();
            }
        }

        myData = data;
        myDestroyerStep = step;
    }

    @Override
    public synchronized void unlock() {
        try {
            // With no lock held myData is null and finalizeAll returns at once; the fields are
            // cleared in finally even if releasing throws.
            finalizeAll(myData, myFile, LOG);
        } finally {
            myData = null;
            if (myDestroyerStep != null) {
                myDestroyerStep.remove();
                myDestroyerStep = null;
            }
        }
    }

    @Override
    public synchronized boolean isLocked() throws InitException {
        FileLockData data = null;

        try {
            // Probes by taking the lock without writing a state: a lock held by another process
            // gives a null FileLock and one held in this JVM throws OverlappingFileLockException,
            // both surfacing as CannotAcquireAppLockException. A successful probe lock is released
            // at once in finally; on the exception path data is still null, so finalizeAll does
            // nothing.
            data = tryLock(null, myFile, LOG);
            return false;
        }
        catch (CannotAcquireAppLockException e) {
            return true;
        }
        finally {
            finalizeAll(data, myFile, LOG);
        }
    }

    @Override
    @Nullable
    public synchronized AppState getState() throws InitException {
        return readLockData(
                STATE_OFFSET,
                STATE_SIZE,
                new LockDataReader<AppState>() {
                    @Override
                    @Nullable
                    public AppState read(@NotNull ByteBuffer buf) throws IOException {
                        // An absolute get is needed because the channel read has already moved the
                        // buffer position past the byte.
                        return AppState.findByCode(buf.get(STATE_OFFSET));
                    }
                }
        );
    }

    @Nullable
    private synchronized <T> T readLockData(int offset, int size, @NotNull LockDataReader<T> reader) throws InitException {
        // Reads only while the lock is held; a short read, a missing file or an I/O error yields
        // null instead of an exception, the last one logged as a warning.
        if (!isLocked()) {
            return null;
        }

        RandomAccessFile raFile = null;
        try {
            try {
                raFile = new RandomAccessFile(myFile, "r");
                ByteBuffer buf = ByteBuffer.allocateDirect(size);
                if (raFile.getChannel().read(buf, offset) < size) {
                    return null;
                }
                return reader.read(buf);
            }
            catch (FileNotFoundException e) {
                return null;
            }
            catch (IOException e) {
                ExceptionUtil.logWarning(LOG, "Failed to read lock data", e);
                return null;
            }
        }
        finally {
            FileUtil.close(raFile);
        }
    }

    @Override
    public synchronized void updateLock(@NotNull File newFile, @NotNull ThrowableRunnable<InitException> innerAction) throws InitException {
        // Same file: nothing changes and innerAction is not run.
        if (newFile.equals(myFile)) {
            return;
        }

        // Nothing held: only the file used by a later lock changes, and only after innerAction
        // succeeds.
        if (myData == null) {
            innerAction.run();
            myFile = newFile;
            return;
        }

        FileLockData newData;
        try {
            // The new file is locked with the same state before the old lock is released, so one
            // of the two stays held throughout; if innerAction throws InitException the new lock
            // is dropped and the old one is kept.
            newData = tryLock(myData.getState(), newFile, LOG);
        }
        catch (CannotAcquireAppLockException e) {
            throw new InitException("Failed to change file lock: " + newFile.getAbsolutePath(), e);
        }

        try {
            innerAction.run();
        }
        catch (InitException e) {
            finalizeAll(newData, newFile, LOG);
            throw e;
        }

        // The old lock is released only after the switch is known to succeed.
        finalizeAll(myData, myFile, LOG);
        myData = newData;
        myFile = newFile;
    }

    @NotNull
    private static FileLockData tryLock(@Nullable final AppState state,
                                        @NotNull final File file,
                                        @NotNull final Logger log) throws InitException, CannotAcquireAppLockException {
        final RandomAccessFile raFile;
        try {
            // Parent directories are created first so that opening in "rw" mode can create the
            // file.
            final File parentDir = file.getParentFile();
            if (parentDir != null) {
                FileUtil.mkdirs(parentDir);
            }
            raFile = new RandomAccessFile(file, "rw");
        }
        catch (IOException e) {
            throw new InitException("Failed to create random access file: " + e, e);
        }

        final FileChannel channel = raFile.getChannel();

        FileLock fileLock;
        boolean ok = false;
        try {
            // Locks from position 1 for Long.MAX_VALUE - 1 bytes, ending at 1 + (Long.MAX_VALUE -
            // 1) = Long.MAX_VALUE without overflow; byte 0, where the state is kept, stays outside
            // the locked range and readLockData reads it through a separate handle.
            fileLock = channel.tryLock(1, Long.MAX_VALUE - 1, false);
            ok = true;
        }
        catch (OverlappingFileLockException e) {
            throw new CannotAcquireAppLockException("File lock is already (incorrectly) acquired by this JVM", e);
        }
        catch (IOException e) {
            throw new InitException("Failed to acquire file lock: " + e, e);
        }
        finally {
            // Any exception closes the file, and on Windows deletes it, so the handle does not
            // leak.
            if (!ok) {
                finalizeFile(raFile, file);
            }
        }

        // A null FileLock means another process already holds an overlapping lock.
        if (fileLock == null) {
            finalizeFile(raFile, file);
            throw new CannotAcquireAppLockException("File lock is already acquired by another process");
        }

        final FileLockData data = new FileLockData(raFile, fileLock, state);
        if (state != null) {
            try {
                // The absolute put leaves the buffer position at 0, so the whole one-byte buffer
                // is written at offset 0; a null state, as in the isLocked probe, writes nothing.
                channel.write(ByteBuffer.allocateDirect(DATA_SIZE).put(STATE_OFFSET, state.getCode()), STATE_OFFSET);
            }
            catch (IOException e) {
                finalizeAll(data, file, log);
                throw new InitException("Failed to write lock data: " + e, e);
            }
        }

        return data;
    }

    private static void finalizeAll(@Nullable FileLockData data, @NotNull File file, @NotNull Logger log) {
        if (data == null) {
            return;
        }

        // The file is closed even if releasing the lock throws.
        try {
            finalizeFileLock(data.getFileLock(), file, log);
        }
        finally {
            finalizeFile(data.getRAFile(), file);
        }
    }

    private static void finalizeFileLock(@Nullable FileLock fileLock, @NotNull File file, @NotNull Logger log) {
        if (fileLock == null) {
            return;
        }

        // Outside Windows the file is deleted while the lock is still held; on Windows deletion
        // waits until finalizeFile has closed the handle.
        if (!SystemInfo.isWindows) {
            deleteFile(file);
        }

        try {
            fileLock.release();
        }
        catch (IOException e) {
            ExceptionUtil.logError(log, "Failed to release file lock", e);
        }
    }

    private static void finalizeFile(@Nullable RandomAccessFile raFile, @NotNull File file) {
        FileUtil.close(raFile);
        if (SystemInfo.isWindows) {
            deleteFile(file);
        }
    }

    private static void deleteFile(@NotNull File file) {
        // The result of delete is ignored, so a file that cannot be deleted stays without any
        // report.
        file.delete();
    }

    /**
     * Lock handle and open file that are released together for one acquired lock, plus the state
     * written into it, which updateLock reuses for the new file.
     */
    private static class FileLockData {
        @NotNull
        private RandomAccessFile myRAFile;

        @NotNull
        private FileLock myFileLock;

        @Nullable
        private AppState myState;

        private FileLockData(@NotNull RandomAccessFile raFile, @NotNull FileLock fileLock, @Nullable AppState state) {
            myRAFile = raFile;
            myFileLock = fileLock;
            myState = state;
        }

        @NotNull
        public RandomAccessFile getRAFile() {
            return myRAFile;
        }

        @NotNull
        public FileLock getFileLock() {
            return myFileLock;
        }

        @Nullable
        public AppState getState() {
            return myState;
        }
    }

    private interface LockDataReader<T> {
        @Nullable
        T read(@NotNull ByteBuffer buf) throws IOException;
    }
}
