import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Main in the emulator, headless, as the README's start command does in its window;
// drive 0: is user.home/.microemulator/filesystem/0: (user.home is the build's test folder).
class Host
{
    /**
     * This is the same folder that the File stub maps drive 0: to.
     */
    static final File drive = new File(System.getProperty("user.home"), ".microemulator/filesystem/0:");

    static Main start()
    {
	Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
	Main main = (Main) MIDletBridge.getCurrentMIDlet();
	// Returns only once the list is on screen, so tests act on a ready MIDlet.
	shown(main, main.list);
	return main;
    }

    // An empty folder on drive 0:
    static File folder(String name) throws IOException
    {
	File folder = new File(drive, name);
	if (folder.exists())
	    try (Stream<Path> files = Files.walk(folder.toPath())) {
		// Reverse order deletes files before the folders that hold them, since a folder must be
		// empty to be deleted.
		files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	    }
	folder.mkdirs();
	return folder;
    }

    static void waitFor(BooleanSupplier done)
    {
	// Up to 1000 tries, 10 ms apart: about 10 seconds.
	for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
	    try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
	assertTrue(done.getAsBoolean(), "timed out");
    }

    static void shown(Main main, Displayable d)
    {
	waitFor(() -> main.display.getCurrent() == d);
    }

    // Selects the entry in the list and presses OK, as the phone's user does.
    static void choose(Main main, String name)
    {
	int i = Arrays.asList(main.filelist).indexOf(name);
	main.list.setSelectedIndex(i, true);
	main.commandAction(main.comOK, main.list);
    }

    // Chooses the archive: the question is shown.
    static void ask(Main main, String name)
    {
	choose(main, name);
	shown(main, main.form);
    }

    // Answers OK on the question; the list comes back when the unpacking ends.
    static void unpack(Main main, String name) throws InterruptedException
    {
	ask(main, name);
	main.commandAction(main.comOK, main.form);
	// The join is bounded, so a hung unpacking fails in shown instead of blocking the test.
	main.thread.join(20000);
	shown(main, main.list);
    }
}
