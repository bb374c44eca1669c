/*
 * Writes a zip with java.util.zip, then unpacks it through Main via Host and checks the folder
 * named after the archive. The entries cover a stored file, a folder entry, a 100000-byte deflated
 * file, an entry with an extra field and a comment, a parent-reference name, and 300 long names. A
 * second test cancels at the question and checks that nothing was written.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ZipTest
{
    static File folder;
    static final byte[] small = "stored bytes".getBytes();
    static final byte[] big = new byte[100000];

    static Main start(String name) throws Exception
    {
	folder = Host.folder("Zip");
	// The seed fixes big's bytes, so every run writes the same data.
	new Random(1).nextBytes(big);
	try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
	    ZipEntry stored = new ZipEntry("s.txt");
	    stored.setMethod(ZipEntry.STORED);
	    // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry.
	    stored.setSize(small.length);
	    CRC32 crc = new CRC32();
	    crc.update(small);
	    stored.setCrc(crc.getValue());
	    zip.putNextEntry(stored);
	    zip.write(small);
	    zip.putNextEntry(new ZipEntry("sub/"));
	    zip.setLevel(0); // deflated in stored blocks of 64 KB: some 32 KB reads hold no block header
	    zip.putNextEntry(new ZipEntry("sub/big.bin"));
	    zip.write(big);
	    ZipEntry extra = new ZipEntry("x.txt");
	    extra.setExtra(new byte[] {0x34, 0x12, 4, 0, 1, 2, 3, 4});
	    // The extra field and comment make this entry's headers longer than the plain ones.
	    extra.setComment("with a comment");
	    zip.putNextEntry(extra);
	    zip.write(small);
	    zip.putNextEntry(new ZipEntry("../evil.txt"));
	    zip.write(small);
	    for (int i = 0; i < 300; i++) { // long names: the central directory passes 32 KB
		zip.putNextEntry(new ZipEntry(String.format("many/%0100d", i)));
		zip.write(small);
	    }
	}
	Main main = Host.start();
	Host.choose(main, "Zip");
	return main;
    }

    @Test
    void unpacksEveryFileIntoTheArchivesFolder() throws Exception
    {
	Main main = start("t.zip");
	Host.unpack(main, "t.zip");
	File out = new File(folder, "t");
	assertArrayEquals(small, Files.readAllBytes(new File(out, "s.txt").toPath()));
	assertArrayEquals(big, Files.readAllBytes(new File(out, "sub/big.bin").toPath()));
	assertArrayEquals(small, Files.readAllBytes(new File(out, "x.txt").toPath()));
	// The entry named "../evil.txt" must not land beside the archive.
	assertFalse(new File(folder, "evil.txt").exists());
	assertArrayEquals(small, Files.readAllBytes(new File(out, String.format("many/%0100d", 299)).toPath()));
	// s.txt, sub, x.txt and many: the skipped parent reference adds nothing.
	assertEquals(4, out.list().length);
	// After unpacking, the list is read again and shows the new folder.
	assertTrue(Arrays.asList(main.filelist).contains("t"));
    }

    @Test
    void cancelOnTheQuestionWritesNothing() throws Exception
    {
	Main main = start("c.zip");
	Host.ask(main, "c.zip");
	main.commandAction(main.comcancel, main.form);
	Host.shown(main, main.list);
	// Cancelling at the question leaves no output folder.
	assertFalse(new File(folder, "c").exists());
    }
}
