/*
 * Takes an exclusive, non-blocking OS file lock on a sibling file named after the directory path
 * plus ".lock", and wraps the held lock.
 */
package com.obrilor.search.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class FileBasedLock
{
    private final FileLock lock;

    private FileBasedLock(FileLock lock)
    {
        this.lock = lock;
    }

    public static FileBasedLock tryLockDirAndGetTheLockObject(File dir) throws IOException
    {
        File lockFile = new File(dir.getPath() + ".lock");
        FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
        FileLock lock = null;
        try
        {
            // tryLock returns null when another process holds the lock, and throws
            // OverlappingFileLockException when this JVM already holds it. Both cases end in the
            // IOException below, after the channel is closed.
            lock = channel.tryLock();
        }
        catch (OverlappingFileLockException e)
        {
            LogHelper.log.debug("%s is already locked in this process", lockFile);
        }
        if (lock == null)
        {
            channel.close();
            throw new IOException("directory is locked by another user: " + lockFile.getAbsolutePath());
        }
        return new FileBasedLock(lock);
    }
}
