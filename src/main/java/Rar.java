import java.io.IOException;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.BlockHeader;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.unpack.ComprDataIO;
import com.github.junrar.unpack.Unpack;

// The RAR decoder (unpack versions 15, 20, 26, 29, 36). The decoding is handed on to
// junrar's Unpack; it reads the packed data through Main.UnpRead into InBuf and gives
// out what it decoded through Main.UnpWrite from Window.
public class Rar
{
    byte[] InBuf;
    byte[] Window;
    int DestUnpSize;
    boolean Suspended;

    Main main;
    Unpack unpack;
    FileHeader packedheader;

    public Rar(Main main)
    {
	this.main = main;
	try{
	// Unpack reads only the method from the entry's header: DoUnpack is for packed
	// entries, so it names a method other than 0x30 (stored)
	byte[] block = {0, 0, 0x74, 0, 0, 32, 0};
	// All fields are zero except the name: 21 fixed bytes, then one name byte.
	byte[] header = new byte[22];
	header[15] = 1; // named "x"
	header[21] = 'x';
	packedheader = new FileHeader(new BlockHeader(new BaseBlock(block), new byte[4]), header);
	}catch(RarException e){}
    }

    // Once per archive; Unpack keeps its own input buffer and window.
    void UnpackInit(byte[] buf, int size)
    {
	// Cleared here so a suspension left from the previous archive does not stop this one at its
	// first write.
	Suspended = false;
	unpack = new Unpack(new ComprDataIO(null){
	    public FileHeader getSubHeader()
	    {
		return packedheader;
	    }

	    public int unpRead(byte[] addr, int offset, int count)
	    {
		// Main reads into InBuf, so InBuf must point at Unpack's buffer before the call.
		InBuf = addr;
		return main.UnpRead(offset, count);
	    }

	    public void unpWrite(byte[] addr, int offset, int count)
	    {
		Window = addr;
		main.UnpWrite(offset, count);
		// Suspended is read after each write, so a value set while Main writes takes effect here.
		unpack.setSuspended(Suspended);
	    }
	});
	unpack.init(null);
    }

    void UnpackFree()
    {
	unpack = null;
    }

    void DoUnpack(int unpver, boolean solid) throws IOException
    {
	// DestUnpSize must be set before each call.
	unpack.setDestSize(DestUnpSize);
	try{
	unpack.doUnpack(unpver, solid);
	}catch(RarException e){}
    }
}
