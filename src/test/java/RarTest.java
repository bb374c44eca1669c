import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class RarTest
{
    // RAR 2.9, one packed text file (Debian's afl++-doc)
    static final File sample = new File("/usr/share/doc/afl++-doc/afl/testcases/archives/common/rar/small_archive.rar");
    static final byte[] text = "stored bytes".getBytes();

    static Main start(String name, byte[] archive) throws Exception
    {
	Files.write(new File(Host.drive, "Rar/" + name).toPath(), archive);
	Main main = Host.start();
	Host.choose(main, "Rar");
	return main;
    }

    static void put(ByteArrayOutputStream out, int value, int bytes)
    {
	for (int i = 0; i < bytes; i++)
	    out.write(i < 4 ? value >> (8 * i) : 0);
    }

    // A RAR of stored entries: name, attributes (DOS) or mode (Unix), data, ...
    static byte[] stored(Object... entries)
    {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	out.writeBytes("Rar!\u001a\u0007\u0000".getBytes());
	put(out, 0x730000, 5); // main header: CRC, type 0x73, flags, size 13
	put(out, 13, 8);
	for (int i = 0; i < entries.length; i += 3) {
	    String name = (String) entries[i];
	    byte[] data = (byte[]) entries[i + 2];
	    put(out, 0x740000, 5); // file header: CRC, type 0x74, flags, size
	    put(out, 32 + name.length(), 2);
	    put(out, data.length, 4);
	    put(out, data.length, 4); // unpacked size
	    out.write((Integer) entries[i + 1] > 0xff ? 3 : 0); // host: Unix for a file mode, else DOS
	    put(out, 0, 8); // CRC, time
	    put(out, 0x3014, 2); // unpack version 20, method 0x30: stored
	    put(out, name.length(), 2);
	    put(out, (Integer) entries[i + 1], 4);
	    out.writeBytes(name.getBytes());
	    out.writeBytes(data);
	}
	put(out, 0x7b0000, 3); // end of archive
	put(out, 0x74000, 4);
	return out.toByteArray();
    }

    // The sample's file comes out with the size and CRC-32 that its file header holds.
    static void checkSample() throws Exception
    {
	byte[] limerick = Files.readAllBytes(new File(Host.drive, "Rar/s/limerick").toPath());
	CRC32 crc = new CRC32();
	crc.update(limerick);
	ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(sample.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	assertEquals(header.getInt(31), limerick.length);
	assertEquals(header.getInt(36), (int) crc.getValue());
    }

    @Test
    void unpacksThePackedSample() throws Exception
    {
	Host.folder("Rar");
	Host.unpack(start("s.rar", Files.readAllBytes(sample.toPath())), "s.rar");
	checkSample();
    }

    @Test
    void unpacksStoredFilesSkippingFoldersAndParentReferences() throws Exception
    {
	File folder = Host.folder("Rar");
	Host.unpack(start("t.rar", stored("a.txt", 0x20, text, "dir", 0x10, new byte[0], "dir\\b.txt", 0x20, text, "..\\evil.txt", 0x20, text, "u.txt", 0100664, text)), "t.rar");
	File out = new File(folder, "t");
	assertArrayEquals(text, Files.readAllBytes(new File(out, "a.txt").toPath()));
	assertArrayEquals(text, Files.readAllBytes(new File(out, "dir/b.txt").toPath()));
	assertArrayEquals(text, Files.readAllBytes(new File(out, "u.txt").toPath())); // -rw-rw-r--
	assertFalse(new File(folder, "evil.txt").exists());
	assertEquals(3, out.list().length);
    }

    @Test
    void cancelWhileUnpackingStopsItAndTheNextArchiveUnpacks() throws Exception
    {
	File folder = Host.folder("Rar");
	Files.copy(sample.toPath(), new File(folder, "s.rar").toPath());
	File out = new File(folder, "k");
	out.mkdirs();
	// 2.txt is a pipe: the unpacking cannot write its 2 MB until the test reads them
	new ProcessBuilder("mkfifo", new File(out, "2.txt").getPath()).start().waitFor();
	byte[] two = new byte[2 << 20];
	Main main = start("k.rar", stored("1.txt", 0x20, text, "2.txt", 0x20, two, "3.txt", 0x20, text));
	Host.ask(main, "k.rar");
	main.commandAction(main.comOK, main.form);
	assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
	    try (InputStream fifo = new BufferedInputStream(new FileInputStream(new File(out, "2.txt")))) {
		main.commandAction(main.comcancel, main.form);
		assertArrayEquals(two, fifo.readAllBytes());
	    }
	    main.thread.join();
	});
	Host.shown(main, main.list);
	assertTrue(new File(out, "1.txt").exists());
	assertFalse(new File(out, "3.txt").exists());

	Host.unpack(main, "s.rar");
	checkSample();
    }
}
