/**
 * Holds eight flags in one byte. Positions 0 to 7 are meaningful.
 */
public class ByteFlags
{
    private byte bits;

    /**
     * creates a new flag container
     */
    public ByteFlags()
    {
        bits = 0;
    }

    /**
     * creates a new flag container with the given flags
     */
    public ByteFlags(int data)
    {
        setBits(data);
    }

    /**
     * sets the bits of this container
     * @param data the bits to set
     */
    public void setBits(int data)
    {
        // Only the low 8 bits of data are kept.
        this.bits = (byte) data;
    }

    /**
     * returns the given bit contents
     * @param position the position of the bit to get
     */
    public boolean getBit(int position)
    {
        // The stored byte is sign-extended, so positions 8 and above read back bit 7.
        if(((bits >> position) & 1) == 0)
        {
            return false;
        }
        
        return true;
    }

    /**
     * sets the given bit
     * @param position the position of the given bit
     * @param state the state to set the bit to
     */
    public void setBit(int position, int state)
    {
        if(state == 0) //remove bit
        {
            // With state 0 this builds a mask that has only the chosen bit cleared. For example,
            // at position 2 it clears bit 2 and keeps the rest.
            bits = (byte)(~(~(state | 0xfffe) << position) & bits);
        }
        else //add bit
        {
           // Any nonzero state ORs state shifted by position, so a state other than 1 can set more
           // than one bit.
           bits = (byte)((state << position) | bits); 
        }
    }

    public String toString()
    {
        return "currentBit:" + 
               bits;
    }
}
