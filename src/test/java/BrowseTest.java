/*
 * Drives the file browser through Host, as a user pressing OK and Back would: it builds a folder
 * tree on drive 0:, starts Main, chooses entries by name, and checks path, filelist and images
 * after each step. Going up from "0:/" lists the drives, Back on the list empties the path, and a
 * second Back leaves the MIDlet so the emulator's launcher becomes current.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class BrowseTest
{
    @Test
    void browsesDrivesAndFoldersThenBackEnds() throws Exception
    {
	File docs = new File(Host.folder("Browse"), "Docs");
	docs.mkdirs();
	new File(docs, "note.txt").createNewFile();
	new File(Host.drive, "Browse/Music").mkdirs();
	new File(Host.drive, "Browse/a.zip").createNewFile();
	new File(Host.drive, "Browse/b.rar").createNewFile();
	new File(Host.drive, "Browse/c.txt").createNewFile();

	Main main = Host.start();
	assertEquals("0:/", main.path);
	Host.choose(main, "Browse");
	assertEquals("0:/Browse/", main.path);
	assertArrayEquals(new String[] {"..", "Docs", "Music", "a.zip", "b.rar", "c.txt"}, main.filelist);
	// images runs parallel to filelist: ".." and the plain c.txt have no image.
	assertArrayEquals(new Object[] {null, main.imageFolder, main.imageFolder, main.imageZip, main.imageRar, null}, main.images);

	Host.choose(main, "Docs");
	assertArrayEquals(new String[] {"..", "note.txt"}, main.filelist);
	Host.choose(main, "..");
	assertEquals("0:/Browse/", main.path);
	Host.choose(main, "..");
	assertEquals("0:/", main.path);
	Host.choose(main, "..");
	assertArrayEquals(new String[] {"..", "0:", "3:", "4:"}, main.filelist);
	Host.choose(main, "0:");
	assertEquals("0:/", main.path);
	// Back is pressed only once the list is current again.
	Host.shown(main, main.list);
	main.commandAction(main.comback, main.list);
	assertEquals("", main.path);

	main.commandAction(main.comback, main.list);
	Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != main);
	assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
