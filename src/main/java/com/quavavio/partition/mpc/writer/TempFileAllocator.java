/*
 * Hands out unique temp file paths spread round-robin over the directories, creating a directory
 * when it is missing; the file itself is not created.
 */
package com.quavavio.partition.mpc.writer;

import java.io.File;
import java.util.UUID;

public class TempFileAllocator
{
    private final File[] dirs;
    private int roundRobin;

    public TempFileAllocator(File file)
    {
        this(new File[] {file});
    }

    public TempFileAllocator(File[] files)
    {
        this.dirs = files;
        this.roundRobin = 0;
    }

    public File[] getDirs()
    {
        return dirs;
    }

    public File allocate(String prefix, String suffix)
    {
        // The counter advances before use, so with three dirs, allocations go to dirs[1], dirs[2],
        // dirs[0], and so on.
        roundRobin = (roundRobin + 1) % dirs.length;
        File dir = dirs[roundRobin];
        String name = prefix + UUID.randomUUID() + suffix;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
