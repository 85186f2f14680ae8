/*
 * Reads little-endian integers and zero-terminated UTF-8 strings from a URL stream, giving
 * seekable access over a stream that only reads forwards. The static readers act on the public is
 * field and never move LastPtr, so callers must report the bytes they consume with IncPtr for
 * MoveTo to skip the right distance. ReadString leaves its byte count, terminator included, in
 * ReadStringByteCountIncNull for that purpose. MoveTo skips forward, or reopens the URL and skips
 * from the start to go back.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class RandomFile {
	/**
	 * Logical offset within the stream, updated only by MoveTo and IncPtr.
	 */
	private int LastPtr;
	private URL url;
	public  InputStream is;
	
	/** close
	 * Close the InputStream.
	 * 
	 * @throws IOException  if close fails
	 */
	
	public void close() throws IOException {
		is.close();
		is=null;
	}

	/** RandomFile
	 * Creates a random-access file stream, wrapped around a url
	 * Underlying inputstream cannot actually handle out-of-order reads
	 * so these are emulated by reopening the url.
	 * 
	 * @param url URL to read from
	 * @throws IOException
	 */
	
	public RandomFile(URL url) throws IOException {
		this.url=url;
		LastPtr=0;
		is=url.openStream();
	}
	
	/** ReadUnsignedInt
	 * Read an unsigned integer from the input stream
	 * 
	 * @param is  the input stream to read from
	 * @param size  integer size to read (1, 2 or 4 bytes)
	 * @return a value in the range 0 to 2^(8*size) -1 as int
	 * @throws IOException  underlying readbyte or skip failed; or EOF reached
	 */
	
	static int ReadUnsignedInt(int size, InputStream is) throws IOException, EOFException {
		switch (size) {
			case 1: {
				// A byte of -1 becomes (0x7f)+128 = 255, so results run from 0 to 255.
				byte val=ReadByte(is);
				if (val>=0)
					return (val);
				return((val&0x7f)+128);	
			}
			case 2: {
				// Likewise a word of -1 becomes 0x7fff+32768 = 65535.
				short wval=ReadWord(is);
				if (wval >= 0)
					return(wval);
			 	return((wval&0x7fff)+32768);
			}

			case 4: { //dwords not allowed unsigned - internal corruption if so
				int dword=ReadDword(is);
				if (dword >= 0)
					return(dword);
			 	throw new IOException("Dword gone negative");
			}
			
			default:
				throw new IOException ("Bad ReadUnsignedInt size: "+size);
		}
	}

	/** ReadWord
	 *  Read a short from the file
	 * 
	 * @param is  the input stream to read from
	 * @return a short
	 * @throws IOException  underlying readbyte or skip failed; or EOF reached
	 */

	static short ReadWord(InputStream is) throws IOException, EOFException {
		int lo=ReadByteSafely(is);
		int hi=ReadByteSafely(is);
		// Low byte first: bytes 0x34, 0x12 give 0x1234, and values with the high bit set come out
		// negative.
		return((short)((hi<<8)+lo));
	}
	
	
   	/** ReadDWord
	 *  Read a int from the file
	 * 
	 * @param is  the input stream to read from
	 * @return a int
	 * @throws IOException  underlying readbyte or skip failed; or EOF reached
	 */

	static int ReadDword(InputStream is) throws IOException, EOFException {
		int b0=ReadByteSafely(is); //LSB
		int b1=ReadByteSafely(is);
		int b2=ReadByteSafely(is);
		int b3=ReadByteSafely(is); //MSB
		// Bytes 01 00 00 80 give 0x80000001, a negative int, which ReadUnsignedInt rejects.
		return((b3<<24)+(b2<<16)+(b1<<8)+b0);
	}

	/** ReadString
	 * Read a \0 terminated string from the current position.
	 * Take care to deal with utf8 sequences.
	 * 
	 * @param is  the input stream to read from
	 * @return  the string read (terminator chopped)
	 * @throws IOException, EOFException
	 */ 

	static String ReadString(InputStream is) throws IOException, EOFException {
		return(ReadString(is,false));
	}
	
	/**
	 * Bytes consumed by the last ReadString call, continuation bytes and terminator included, so a
	 * caller can advance by that amount.
	 */
	static int ReadStringByteCountIncNull;

	/** ReadString
	 * Read a \0 terminated string from the current position.
	 * Take care to deal with utf8 sequences, and behavior wrt space/cr.
	 * For a line, \r is skipped and the string is also terminated by \n.
	 * For a word string is \0 terminated and \r and \n are kept.
	 * 
	 * @param is  the input stream to read from
	 * @param Line  whether reading a line
	 * @return  the string read (terminator chopped, count doesn't)
	 * @throws IOException, EOFException
	 */ 

	static String ReadString(InputStream is, boolean Line) throws IOException, EOFException {
		ReadStringByteCountIncNull=0;
		StringBuffer recreate = new StringBuffer(16);
		for(;;) {
			int ch=ReadByteSafely(is);
			ReadStringByteCountIncNull++;
			if (ch==0)
				break;
			if (Line && ch=='\r')
				continue;
			if (Line && ch=='\n')
				break;
			//UTF8 decode
			if ((ch&0x80)!=0) {
				// A byte of the form 10xxxxxx cannot start a sequence.
				if ((ch&0x40)==0)
					throw new IOException("bad utf8");
				int masked_bit=0x20;
				int bitswide=0x1f;
				int extra_byte_count=1;
				bytecounting:for (;;) {
					if ((ch&masked_bit)==0) {
						ch&=bitswide;
						for (int i=0; i<extra_byte_count; i++) {
							int ch2=ReadByteSafely(is);
							ReadStringByteCountIncNull++;
							if ((ch2&0xc0)!=0x80)
								throw new IOException("bad utf8");
							ch=(ch<<6)+(ch2&0x3f);
						}
						break bytecounting;
					}
					masked_bit>>=1;
					bitswide>>=1;
					if (++extra_byte_count>4)
						break bytecounting;
				}
			} 
			// A character beyond the basic plane is stored as a surrogate pair.
			if (ch > 0xffff) {
				recreate.append((char)(0xd7c0+(ch>>10)));
				ch=0xdc00+(ch&0x3ff);
			}
			recreate.append((char)ch);
		}
		return(recreate.toString());
	}

 	/** ReadByte
	 *  Read a byte from the file
	 * 
	 * @param is  the input stream to read from
	 * @return a byte
	 * @throws IOException  underlying readbyte or skip failed; or EOF reached
	 */
 
	static byte ReadByte(InputStream is) throws IOException, EOFException {
		return((byte)ReadByteSafely(is));
	}

 	/** ReadByteSafely
	 *  Read a byte from the input stream
	 * 
	 * @param is  the input stream to read from
	 * @return a byte
	 * @throws IOException  underlying readbyte or skip failed.
	 * @throws EOFException: Unexpected EOF
	 */
 
	static int ReadByteSafely(InputStream is) throws IOException, EOFException {
		// read returns -1 at end of stream; turning that into EOFException means callers never see
		// -1 as data.
		int ch=is.read();
		if (ch<0)
			throw new EOFException();
		return(ch);
	}
	

	/** IncPtr
	 * Increment internal file position
	 * 
	 * @param v number of bytes to increment
	 */
	
	public void IncPtr(int v) {
		LastPtr+=v;
	}
	
	/** MoveTo
	 * Moves to a target location in the file.
	 * Seeking in the stream will only pass on if it's forwards.
	 * If backwards, then close the existing stream and create a new one.
	 * 
	 * @param Loc Offset location in the file to move to
	 * @throws IOException if skip fails
	 */
	
	 public void MoveTo(int Loc) throws IOException {
		if (Loc==LastPtr)
			return;
		// Forward moves skip only the gap. Backward moves reopen the URL, because the stream
		// cannot rewind, and then skip from offset 0.
		if (Loc>LastPtr)
			FullSkip(is,Loc-LastPtr);
		else {
			is.close();
			is=url.openStream();
			FullSkip(is,Loc);
		}
		LastPtr=Loc;
	}
	
	/** FullSkip
	 * Skip through the stream - can't assume InputStream.skip will always
	 * skip the requested amount.
	 * 
	 * @param is  the input stream to skip
	 * @param count  number of bytes to skip
	 * @throws IOException
	 */
	
	static void FullSkip(InputStream is, long count) throws IOException {

		// skip may return fewer bytes than requested, so this loops. A zero return is treated as a
		// failure instead of being retried forever.
		while (count!=0) {
			long did_it=is.skip(count);
			if (did_it==0)
				throw new IOException("FullSkip: no skip");
			count-=did_it;
		}
	}
		
}
