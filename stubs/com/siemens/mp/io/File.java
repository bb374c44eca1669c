// Stand-in for the Siemens phone's own file API, com.siemens.mp.io.File, with only the
// members that Main calls. A phone path such as "0:/Misc/a.zip" is the file under the
// emulator's file:/// roots, ~/.microemulator/filesystem/0:/Misc/a.zip.
package com.siemens.mp.io;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class File
{
    private final HashMap<Integer, FileOutputStream> files = new HashMap<>();
    private int lastHandle = 0;

    private static java.io.File real(String path)
    {
        return new java.io.File(System.getProperty("user.home") + "/.microemulator/filesystem/" + path);
    }

    // Names in a folder; a folder that does not exist fails.
    public static String[] list(String path) throws IOException
    {
        String[] names = real(path).list();
        if (names == null)
            throw new IOException("no folder " + path);
        Arrays.sort(names);
        return names;
    }

    public static boolean isDirectory(String path) throws IOException
    {
        return real(path).isDirectory();
    }

    // Free bytes on the drive, kept within an int.
    public static int spaceAvailable() throws IOException
    {
        return (int) Math.min(Integer.MAX_VALUE, real("").getUsableSpace());
    }

    // Creates (or empties) the file, with the folders that its path needs.
    public int open(String name) throws IOException
    {
        java.io.File f = real(name);
        f.getParentFile().mkdirs();
        files.put(++lastHandle, new FileOutputStream(f));
        return lastHandle;
    }

    public int write(int handle, byte[] buf, int off, int len) throws IOException
    {
        files.get(handle).write(buf, off, len);
        return len;
    }

    public int close(int handle) throws IOException
    {
        files.remove(handle).close();
        return 0;
    }
}
