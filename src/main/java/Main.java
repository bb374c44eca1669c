/*
 * A MIDlet that browses the phone's file system in a List and extracts a chosen RAR or ZIP archive
 * into a folder named like the archive without its four-character extension. commandAction drives
 * navigation through domenu and getlist, and after a confirmation it starts run on a worker
 * thread, which calls unrar or unzip and then reloads the listing. The UI and the worker share the
 * stop and process flags, the gauge with its percent counter, and the output handle. ZIP entries
 * are found through the central directory and inflated with the Inflater, while RAR data goes to
 * the Rar object, which calls back UnpRead and UnpWrite.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import jazzlib.DataFormatException;
import jazzlib.Inflater;

public class Main extends MIDlet implements CommandListener , Runnable
{

    /**
     * Cancel sets stop during extraction, and the unzip, unpack and unrar loops check it between
     * steps.
     */
    boolean  stop = false;
    /**
     * True while the worker runs; it blocks a second start, and it makes Cancel stop the
     * extraction instead of returning to the list.
     */
    boolean  process = false;	

    Display display;

    Command comOK = new  Command ("OK",  Command.OK, 1);
    Command comback = new  Command ("Back",  Command.BACK , 1);
    Command comcancel = new  Command ("Cancel",  Command.STOP, 1);
    Form form ;

    Rar rar = null;
    InputStream is;

    Gauge gauge;
    /**
     * The gauge runs from 0 to 8 and percent wraps back to 0 after passing 8, so it shows
     * activity, not real progress.
     */
    final int maxpercent = 8;
    int percent;

    String path;
    String[] filelist;
    String[] li;
    String archname = null;

    List list;
    Thread thread;
    /**
     * Set by file.open and used by unpack and UnpWrite, so only one output file is open at a time.
     */
    int handle;
    File file = new File();
    int menupos = 0;

    Image imageZip;
    Image imageRar;
    Image imageFolder;
    Image[] images;

    Inflater inflater = null;
    static final  int zipbufsize = 32768;
    static final  int outbufsize = 32768;
    static final  int zipwindowsize = 32768;
    byte[] zipbuf;
    byte[] outbuf;

    /**
     * Sizes are of the fixed parts of the end-of-central-directory record and the central file
     * header, without their variable-length names or comments.
     */
    static final  int pk0506size = 22;
    static final  int pk0506 = 0x06054b50;
    static final  int pk0102 = 0x02014b50;
    static final  int pk0102size = 46;

    byte[] zipdir = null;
    /**
     * zipidx[0] holds the entry count and zipidx[1..count] hold the offsets of each central header
     * inside zipdir.
     */
    int[] zipidx = null ;
    /**
     * Holds the 30-byte fixed part of a local file header.
     */
    byte[] sign;
    int numinzip = 0;

    String zipname = "";
    StreamConnection con;
    private Form help;
     
     public Main() 
     {

	form = new Form("MobileRar 0.5b");
	form.append("Распаковщик RAR и ZIP архивов.\nСайт http://\nunpacker.example\nmail: support@unpacker.example");     

         display = Display.getDisplay(this);
         display.setCurrent(form);

	rar = new Rar(this);
	// nowrap mode reads raw deflate data as ZIP stores it, with no zlib header.
	inflater = new Inflater(true);
	zipbuf = new byte[zipbufsize];
	sign = new byte[30];
	
	 try{
	 imageFolder =  Image.createImage( "/Folder.png");
	 imageRar = Image.createImage( "/MobileRar.png");
  	 imageZip = Image.createImage( "/Zip.png");
		} catch(IOException e3){}
	
     getlist("0:/");

     }

     protected void destroyApp(boolean unconditional)
     {
     }

     protected void pauseApp()
     {
     }

     protected void startApp()
     {
     }

     public void commandAction(Command c, Displayable  d)
     {
          // OK on the list opens the selected entry, and OK on the confirm form starts extraction
          // only if none is running.
          if(c == comOK)
         {
             if(d == list){
	     	domenu( list.getSelectedIndex() );
	     }else
	     if(d == form && archname != null && !process){
                process = true;
		stop = false;
                percent = 0;
                gauge = new Gauge("Распаковка:",false,maxpercent,0 );
                form.append(gauge);
              	display.setCurrent(form);
		stop = false;
		thread = new Thread(this);
		thread.start();  
	     }
	 } else if(c == comback || c == comcancel){
          if(d == list){
	   // Back on the list acts like choosing "..", which is index 0.
	   domenu( 0 );
	   }
          else
          if(d == form  && archname != null){
	  if(process){
	     // Both flags are needed: stop ends the ZIP loops and rar.Suspended halts the RAR decoder.
	     rar.Suspended = true;
	     stop = true;
	  }
	  else
              display.setCurrent(list);
          }
	   }

     }

   void  getlist(String pathlist) 
   {
	path = pathlist;

	try{

       	// An empty path stands for the drive list, whose entries lack a trailing "/", so domenu
       	// appends one.
       	if(path.length() == 0){
        filelist = new String [4];
	images = new Image[4];
        filelist[0] = "..";
        filelist[1] = "0:";
        filelist[2] = "3:";
        filelist[3] = "4:";
        images[0] = null;
        images[1] = images[2] = images[3] = imageFolder;
       	}else{

	int i;
	li = File.list(path);
        // A null result from File.list is treated as an empty folder, leaving only "..".
        int length=(li==null)?0:li.length;
	int count = length + 1;
	filelist = new String [count];
        images = new Image[count];
        filelist[0] = "..";
        images[0] = null;
	int k = 1;
	
        for(i=0; i<length; i++){
        // Icons follow each name case-insensitively, and the shared index k keeps images aligned
        // with filelist.
        if(File.isDirectory(path+li[i]))
        images[k] = imageFolder;
	else
	if(li[i].toUpperCase().endsWith(".ZIP"))
	images[k] = imageZip;
	else
	if(li[i].toUpperCase().endsWith(".RAR"))
	images[k] = imageRar;
	else
	images[k] = null;
	
        filelist[k++] = li[i]; 
          }
	}
		  
	setlist();
       	}catch(IOException e)
	{}
		  
   }


    void setlist() {

	// A new List replaces the old one on each call, so the commands and listener are attached
	// again.
	list = new  List (
	"Выберите *.RAR, ZIP",
	List.IMPLICIT, filelist, images );
	list.addCommand(comback);
	list.addCommand(comOK);
	list.setSelectCommand(comOK);
	list.setCommandListener(this);

	display.setCurrent(list);

                            }


    void domenu(int num) {
    if(num < 0)
    return;
  
    if(num == 0){
	// A path shorter than 4 characters, such as "0:/", is a drive root, so ".." goes to the drive
	// list, and ".." on the drive list exits. Otherwise the last folder is dropped: "0:/a/b/"
	// gives lastIndexOf('/',5)=4, so the new path is "0:/a/".
	if(path.length() < 4){
       	if(path.length()>0)
	getlist("");
        else{
       	destroyApp(false);
        notifyDestroyed();
	}
	}
      	else{
     	num = path.lastIndexOf('/',path.length()-2)+1;
	getlist(path.substring(0,num));
	}
    }else
    {
    try{
       	// With an empty path the selection is a drive, and the short-circuit skips the isDirectory
       	// call.
       	if(path.length() < 1 || File.isDirectory(path+filelist[num])){
		if (filelist[num].endsWith("/"))
        	getlist(path+filelist[num]);
		else
		getlist(path+filelist[num]+"/");
	 }else{
		archname = path+filelist[num];

		// The confirmation form appears only for .RAR or .ZIP names.
		if(archname.toUpperCase().endsWith(".RAR")
	 	|| archname.toUpperCase().endsWith(".ZIP")){

	   	// This form replaces the welcome form, and commandAction tells it apart by comparing d
	   	// with form.
	   	form = new Form("");
           	form.append("Распаковать архив:\n");	
           	form.append(archname);
		form.append("?");
           	form.addCommand(comOK);
           	form.addCommand(comcancel);
           	form.setCommandListener(this);
           	display.setCurrent(form);
		}
	  }
        }catch(IOException e){}	
    }
}

	/**
	 * Reads a little-endian 32-bit value: bytes 50 4B 05 06 give 0x06054b50.
	 */
	public int getlong(byte []arr,int pos )
	{
	return  (arr[pos ]& 0xff) | (arr[pos + 1] & 0xff) << 8 |((arr[pos + 2] & 0xff) << 16)|((arr[pos + 3] & 0xff) << 24);
	}
	
	void int2bytes(int a, byte[] b, int pos )
	{
	b[pos]  = (byte)(a) ;
	b[pos+1]  = (byte)(a>>8) ;
	// Only the low three bytes are written.
	b[pos+2]  = (byte)(a>>16) ;
	}
	
	int getint3b( byte arr[], int pos )
	{
	return (arr[pos]&0xff) | ((arr[pos+1]&0xff) << 8) | ((arr[pos+2]&0xff) << 16);
	}
	

	short getshort( byte arr[], int pos )
	{
	// The result is signed, so a field of 0x8000 or more comes back negative.
	return (short) ((arr[pos]&0xff) | ((arr[pos+1]&0xff) << 8));	
	}
	
	// Reads the end-of-central-directory record, loads the central directory
	// and indexes its entries; zipidx[0] holds the entry count.
	StreamConnection loadzipdir( String zipname ){

	StreamConnection zipcon;                    	
	InputStream zipis;                        	

          try{                                	
           zipcon = ( StreamConnection )Connector.open( "file:///" + zipname );
           zipis = zipcon.openInputStream();
          }catch(IOException e2){return null;}

          byte pk0506buf[] = new byte[pk0506size];

          int zipfilesize;
          try{
          // available() is taken as the file length, so only an archive whose end record fills its
          // last 22 bytes (no archive comment) passes the signature check.
          zipfilesize = zipis.available() - pk0506size;

          if(zipfilesize < 0)
          throw new IOException();

          zipis.skip( zipfilesize );

          zipis.read(pk0506buf, 0, pk0506size);

          if(getlong(pk0506buf,0) != pk0506)   
          throw new IOException();

          // Offset 16 gives the central directory's start, offset 12 its size and offset 8 its
          // entry count.
          zipfilesize = getlong(pk0506buf,16);

          zipis.close();
          // The stream only skips forward, so it is reopened to move back to the directory.
          zipis = zipcon.openInputStream();
          zipis.skip(zipfilesize);

          zipdir = new byte[getlong(pk0506buf,12)];
          zipidx = new int[getshort(pk0506buf,8)+1];

          zipis.read(zipdir, 0, zipdir.length);

          int xi = 1;
          int posbegin = 0;

          int i;

          for(i=1;i<zipidx.length;i++){

          if(getlong(zipdir,posbegin ) != pk0102)
          throw new IOException();
	  zipidx[xi++] =  posbegin;
          // The next header follows 46 bytes plus the name, extra and comment lengths at 28, 30
          // and 32; a 10-byte name with no extra or comment puts it 56 bytes on.
          posbegin += pk0102size + getshort(zipdir,posbegin+28) + getshort(zipdir,posbegin+30) + getshort(zipdir,posbegin+32);
          }
	  zipidx[0] = xi - 1;
          zipis.close();

            }catch(IOException e2){
		try{ zipis.close(); zipcon.close(); }catch(IOException e3){}
		return null;
          }
	// The caller receives the open connection and must close it.
	return zipcon;
    }	


    void  unzip(String zipfile){
	    
	if((con = loadzipdir(zipfile)) == null)
    	return;	
	int pos = 0;
	int i;
	
	// "0:/a.zip" gives the output folder "0:/a/".
	String zipdirname = zipfile.substring(0,zipfile.length()-4)+"/";
	outbuf = new byte[outbufsize];
	inflater.alloc(outbufsize);

	try{

	for(i=1; i<= zipidx[0] ; i++)
	{
	if(stop)
	break;
	pos =  zipidx[i];

	// The free-space check uses the uncompressed size at offset 24 plus a 10000-byte margin, and
	// failing it ends the whole extraction.
	if(File.spaceAvailable() < getlong(zipdir,pos+24) + 10000)
	break;

	String entryname = tostring(zipdir,pos+pk0102size,getshort(zipdir,pos+28));

	if(hasparentref(entryname))
	continue;

	String fname = zipdirname + entryname;

	// Names ending in "/" are folder entries and produce no file.
	if(fname.endsWith("/"))
	continue;

	handle = file.open(fname);

        unpack( con, zipdir, pos, outbuf, 0 );

  	file.close(handle);
	}	

        con.close();

    	}catch(IOException e2){
		try{ con.close(); }catch(IOException e3){}
	}
	outbuf = null;
	inflater.free();
	}



	int unpack(StreamConnection zipcon, byte cdir[], int pos, byte out[], int outpos )
	{
	    
	int total = 0;

    	InputStream zipif = null;

	// Central header offsets: 42 is the local header position, 20 the compressed size and 24 the
	// uncompressed size.
	int signpos = getlong(cdir,pos+42);

	int csize = getlong(cdir,pos+20);
	int size = getlong(cdir,pos+24);
	if (size == 0)
	return 0;
       	inflater.reset();

   	try{

       	// Each entry opens a fresh stream, since the stream can only skip forward.
       	zipif = zipcon.openInputStream();

        zipif.skip(signpos);
        zipif.read(sign, 0, 30);

        // The local header's own name and extra lengths, at 26 and 28, decide where the data
        // begins, 30 + sl bytes past signpos.
        int sl = getshort(sign,26) + getshort(sign,28);
        zipif.skip(sl);

		// stored entry: copy as is
		if(csize == size){
		do{
		// Each read is bounded by the free buffer space and the bytes still expected.
		csize = zipif.read(out, outpos, Math.min(out.length - outpos, size - total));
  	
           	file.write(handle, out, outpos, csize);
		total += csize; 
           	if(++percent > maxpercent)
			percent = 0;
           	gauge.setValue(percent);

		} while(csize > 0 && total < size);
			}
		else
		{
	       	do{
                // Up to 32768 compressed bytes are fed per round; csize drops by the full buffer
                // size, so the outer loop ends once it reaches zero or below, or once size bytes
                // are written.
                zipif.read(zipbuf, 0, csize < zipbufsize? csize : zipbufsize);
           	inflater.setInput(zipbuf, 0, csize < zipbufsize? csize : zipbufsize);
		csize -= zipbufsize;
					
           try{	
           // The inflater is drained while it fills all the given space, and a shorter result
           // means it needs more input.
           do{
           sl = inflater.inflate( out, outpos, out.length - outpos);
           file.write(handle, out, outpos, sl);
		total += sl; 
           if(++percent > maxpercent)
		percent = 0;
           gauge.setValue(percent);
		if(stop){
		zipif.close();
		return 0;
		}
           } while(sl ==  out.length - outpos);
	   	   }catch(DataFormatException e3){zipif.close(); return 0;}
           	} while(total < size && csize > 0 );
		}

        zipif.close();
         }catch(IOException e2){
		try{ if(zipif != null) zipif.close(); }catch(IOException e3){}
		return 0;
      		}
	return total;
	}


	// Returns true if an entry name contains a ".." path component
	private static boolean hasparentref( String name ){
	// "a\..\b" becomes "/a/../b/" and is rejected, while "..a" becomes "/..a/" and passes.
	String n = "/" + name.replace('\\', '/') + "/";
	return n.indexOf("/../") >= 0;
	}

	// Converts CP866 encoded names to Unicode
	static String tostring( byte str[], int pos, int len ){
	char tmp[] = new char[len];
	int i;
	int ch;
    
	for(i=0; i< len; i++){
		ch = str[pos+i]&0xff;
		if(ch >= 0x80){
			if(ch < 0xb0)
			ch -= 0x70;
			else
			if(ch >= 0xe0 && ch < 0xf0)
			ch -= 0xa0;
			else if(ch == 0xf0)
			ch = 0x01;
			else if(ch == 0xf1)
			ch = 0x51;
			else
			ch = -0x3e0;
			ch += 0x400;
		}
		tmp[i] = (char) ch;
	}

	return new String(tmp);

    }

    /**
     * Called by Rar to fill InBuf from the current position of is; it returns the count read, 0 at
     * end of stream because max clamps -1, or -1 on an IOException.
     */
    int   UnpRead(int Addr,int Size) 
    {
      int RetSize;
      try{

	RetSize = Math.max(0, is.read(rar.InBuf, Addr , Size));

       }catch(IOException e2){RetSize = -1;}
	
          if(++percent > maxpercent)
          percent = 0;
          gauge.setValue(percent);
	        
	return RetSize;
    }

    /**
     * Writes a slice of the decoder window to the open output file, and a write failure stops both
     * loops.
     */
    void   UnpWrite(int Addr,int Size) 
    {
      try{
      file.write(handle, rar.Window, Addr, Size);
	    	
        }catch (IOException e1) {stop = true; rar.Suspended = true;}
    }
	int unrar(String rarname)
	{
	byte fileheader[] = new byte[256];

        // start is the file offset of the next block header.
        int start = 20;
        int headersize = 0;
        int packsize = 0;
        int unpacksize = 0;

        int unpver = 0;
        int unpmethod = 0;
        int flags = 0;
        int namesize = 0;

        int marker = 0;

	try{
	con = (StreamConnection)Connector.open( "file:///" + rarname);
	is = con.openInputStream();

	String rar_outdirname = rarname.substring(0,rarname.length()-4)+"/";	

          int rarfilesize = is.available();

	 // The first three bytes of the 7-byte marker must match before any block is read.
	 if(is.read(fileheader, 0, 7) < 7
         || fileheader[0] != 82
         || fileheader[1] != 97
         || fileheader[2] != 114 ){
         con.close();
         is.close();
         return 0;
	    }
		
        rar.UnpackInit(zipbuf,zipbufsize );
        // The stream is reopened and skipped to start for each block, and the loop stops within 10
        // bytes of the end.
        while(!stop && start < (rarfilesize -10)){

          is.close();
          is = con.openInputStream();
          is.skip(start);
          	   
          if(is.read(fileheader, 0, 32) < 32)
          break;
	
        // The fields are little-endian: flags at 3, header size at 5, packed size at 7, unpacked
        // size at 11, host at 15, version at 24, method at 25, name length at 26 and attributes at
        // 28.
        marker = fileheader[2]&0xff;
        flags = (fileheader[3]&0xff) + ((fileheader[4]&0xff)<<8);
        headersize =  (fileheader[5]&0xff) + ((fileheader[6]&0xff)<<8);
        packsize = (fileheader[7]&0xff)+ ((fileheader[8]&0xff)<<8) + ((fileheader[9]&0xff)<<16)+ ((fileheader[10]&0xff)<<24);
        unpacksize = (fileheader[11]&0xff)+ ((fileheader[12]&0xff)<<8) + ((fileheader[13]&0xff)<<16)+ ((fileheader[14]&0xff)<<24);
        unpver = fileheader[24]&0xff;
	unpmethod = fileheader[25]&0xff;
        namesize = (fileheader[26]&0xff)+ ((fileheader[27]&0xff)<<8);

        // The name must fit the buffer with room for the terminating byte, so at most 255 bytes.
        if(namesize >= fileheader.length)
        break;

        // folder (directory flags, or the directory attribute from a DOS, OS/2 or Windows host): skip the entry
        if((flags & 0xE0) == 0xE0 || fileheader[15] < 3 && (fileheader[28] & 0x10) != 0)
        {
        start += headersize + packsize;
        continue;
        }
		
          // After the 32 fixed bytes the stream sits at the name.
          is.read(fileheader, 0, namesize);

	  fileheader[ namesize ] = 0;

	if(File.spaceAvailable() < packsize + 10000)
	break;	
	
	String fname = tostring(fileheader,0,namesize);	

	if(hasparentref(fname))
	{
	start += headersize + packsize;
	continue;
	}

	fname =  rar_outdirname + fname.replace('\\', '/') ;

	handle = file.open(fname);

	// start moves past the header and the packed data before unpacking, so the next block is found
	// however much the decoder reads.
	start += headersize;

	// Skips the rest of the header: a 50-byte header with a 10-byte name skips 8 bytes.
	is.skip(headersize - 32 - namesize);

	rar.DestUnpSize = unpacksize;
	start += packsize;

	int i;

	// Equal sizes are copied through zipbuf as stored data, a size of zero or less writes an empty
	// file, and anything else is decoded by DoUnpack with bit 0x10 of the flags.
	if(unpacksize == packsize || unpacksize <= 0){
        while(unpacksize > 0)
        {
        i = unpacksize < zipbuf.length ?  unpacksize : zipbuf.length;
        is.read(zipbuf, 0, i);
        file.write(handle, zipbuf, 0, i);
        unpacksize -= i;
	}
        }       
	else
        rar.DoUnpack(unpver, (flags & 0x10) != 0);
        file.close(handle);
         }
          is.close();
          con.close();
        }catch (IOException e){
		try{ if(is != null) is.close(); if(con != null) con.close(); }catch(IOException e2){}
		// UnpackFree runs on both the failure path and the success path.
		rar.UnpackFree();
		return 0; 
		}
        rar.UnpackFree();
	return 1;
	}
	 
	public void run()
	{          
	process = true;	

                if(archname.toUpperCase().endsWith(".RAR"))
                unrar(archname);
		else
		unzip( archname);


	// The listing is reloaded so the new folder shows, and process is cleared only after that.
	getlist(path);
	
	process = false;
	}

    }
