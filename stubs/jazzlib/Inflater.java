// Stand-in for the phone build's jazzlib.Inflater, with only the members that Main calls:
// it hands the inflating on to java.util.zip.Inflater.
package jazzlib;

public class Inflater
{
    private final boolean nowrap;
    private java.util.zip.Inflater inflater;

    public Inflater(boolean nowrap)
    {
        this.nowrap = nowrap;
    }

    // Takes the inflater's memory; the size is the output buffer Main uses.
    public void alloc(int size)
    {
        inflater = new java.util.zip.Inflater(nowrap);
    }

    // Gives the inflater's memory back.
    public void free()
    {
        inflater.end();
        inflater = null;
    }

    public void reset()
    {
        inflater.reset();
    }

    public void setInput(byte[] buf, int off, int len)
    {
        inflater.setInput(buf, off, len);
    }

    public int inflate(byte[] buf, int off, int len) throws DataFormatException
    {
        try {
            return inflater.inflate(buf, off, len);
        } catch (java.util.zip.DataFormatException e) {
            throw new DataFormatException(e.getMessage());
        }
    }
}
