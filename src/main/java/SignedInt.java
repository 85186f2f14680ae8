/*
 * Reads one number of 1, 2 or 4 bytes from the stream through RandomFile and treats its top bit as
 * a separate flag. The flag goes into atend and is masked off value, so a 2-byte 0x8005 gives
 * atend true and value 5. Any other size throws IOException.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

final class SignedInt
{
    public int value;
    /**
     * Stays false unless the top bit was set.
     */
    public boolean atend;

    public SignedInt (short rndFileNumbersSize, InputStream is) throws IOException, EOFException
    {
        switch (rndFileNumbersSize)
        {
            case 4:
                value = RandomFile.ReadDword (is);

                if (value < 0)
                {
                    atend = true;
                    value &= 0x7fffffff;
                }

                break;
            case 2:
                short s = RandomFile.ReadWord (is);

                if (s < 0)
                {
                    atend = true;
                    s &= 0x7fff;
                }

                value = s;
                break;
            case 1:
                byte b = RandomFile.ReadByte (is);

                if (b < 0)
                {
                    atend = true;
                    b &= 0x7f;
                }

                value = b;
                break;
            default:
                throw new IOException ("Bad SignedInt size: " + rndFileNumbersSize);
        }
    }
}
