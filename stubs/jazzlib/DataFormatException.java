// Stand-in for the phone build's jazzlib.DataFormatException: the deflate data is corrupt.
package jazzlib;

public class DataFormatException extends Exception
{
    public DataFormatException(String message)
    {
        super(message);
    }
}
