/**
 * Holds a set of on/off flags packed into one long, where bit i is read and written by index, so
 * up to 64 flags can be tracked and cleared together.
 */
public class BitFlags
{
    private long bits = 0;
    
    public void setBits(long flags)
    {
        bits = flags;
    }
    
    public long getBits()
    {
        return bits;
    }

    public boolean isBitSet(int i)
    {
        return (((bits >> i) & 1L) == 0 ? false:true);
    }

    public boolean isEmpty()
    {
        if(bits == 0)
        {
            return true;
        }
        return false;
    }
    
    public void setBit(int i, int state)
    {
        if(state == 0)
        {
            bits = ~(1L << i) & bits;
        }
        else
        {
            // Any nonzero state is shifted by i and ORed in, so a state of 1 sets bit i and leaves
            // every other bit untouched.
            bits = ((long)state << i) | bits;
        }
    }
    
    public void clear()
    {
        bits = 0;
    }

    public String toString()
    {
        return "currentBit:" + bits;
    }
    
}
