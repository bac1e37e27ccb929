package storage;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An in-process lock shared by all instances that use the same lock file path.
 */
public class FileLock {

  // Guarded by synchronizing on itself.
  public static final Map<String, Lock> LOCKS = new HashMap<>();

  public final File file;
  public final boolean exclusive;
  public final Lock lock;

  public FileChannel channel;

  /**
   * Creates a new, unlocked FileLock object for the given {@code name} in {@code dir}.
   */
  public FileLock(String name, File dir, boolean exclusive) {
    file = new File(dir, name + ".lck");
    String absPath = file.getAbsolutePath();
    // Lookup and insert happen under one monitor, so threads using the same absolute path always
    // share one ReentrantLock.
    synchronized (LOCKS) {
      Lock l = LOCKS.get(absPath);
      if (l == null) {
        l = new ReentrantLock();
        LOCKS.put(absPath, l);
      }
      lock = l;
    }
    this.exclusive = exclusive;
  }

  public void release() {
    if (channel != null) {
      try {
        channel.close();
      } catch (IOException e) { /* */}
    }
    // Unlocks even if closing the channel failed. The caller must hold the lock, or ReentrantLock
    // throws IllegalMonitorStateException.
    lock.unlock();
  }
}
