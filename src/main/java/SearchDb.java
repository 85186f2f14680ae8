/*
 * Exposes the byte array wordList as an InputStream: read returns the next byte as 0 to 255, or -1
 * once wordlistptr reaches wordlistsize, and WordListMoveTo seeks to a byte offset, throwing
 * IOException outside 0 to wordlistsize-1.
 */
import java.io.IOException;
import java.io.InputStream;

class SearchDb extends InputStream {

    boolean WordHashTableIsShort;
    short ShortWordHashTable[];
    int IntWordHashTable[];
    byte wordList[];
    int wordlistsize;
    int wordlistptr;

    public int read() throws IOException {
        if( wordlistptr >= wordlistsize ) 
            return -1;
        else {
            int i = wordList[wordlistptr++];
            return i < 0 ? 0x100+i : i;
        }
    }
    void WordListMoveTo( int pos ) throws IOException {
    	wordlistptr = pos;	// pos is a byte offset from beginning of the word list
        if( wordlistptr < 0 || wordlistptr >= wordlistsize ) 
    	    throw new IOException("SearchDb.WordListMoveTo");
    }
}
