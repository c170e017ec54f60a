/*
 * Loads a fixture table from the classpath and checks ResourceTable's parsing through its getters
 * alone: key case, splitting at the first equals sign, list splitting, defaults for missing keys
 * and which lines are skipped. No game is started, so these tests do not need the emulator.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The UTF-16LE key=value table every text and number of the game comes from. */
public class ResourceTableTest {

    private final ResourceTable table = new ResourceTable("/table-rules.txt");

    @Test
    public void keysIgnoreCaseAndValuesKeepEverythingAfterTheFirstEquals() {
        assertEquals("Value=With=Equals", table.getString("key.mixed"));
        assertEquals("Value=With=Equals", table.getString("KEY.MIXED"));
        assertEquals("Привет.", table.getString("ru"));
    }

    @Test
    public void listsSplitOnCommasWithoutTrimming() {
        assertArrayEquals(new String[] {"a", "b", "c"}, table.getStringArray("list"));
        assertArrayEquals(new int[] {1, 2, 3}, table.getIntArray("ints"));
        assertArrayEquals(new String[] {"a", " b"}, table.getStringArray("spaced"));
        // A trailing comma gives a final null element, not an empty string or a shorter array.
        assertArrayEquals(new String[] {"1", "2", null}, table.getStringArray("trailing"));
    }

    @Test
    public void missingKeysGiveNullMinusOneOrTheMinusOneList() {
        assertNull(table.getString("nothing"));
        assertEquals(-1, table.getInt("nothing"));
        // Missing list keys give a one-element list holding -1, never null.
        assertArrayEquals(new String[] {"-1"}, table.getStringArray("nothing"));
        assertArrayEquals(new int[] {-1}, table.getIntArray("nothing"));
    }

    @Test
    public void commentsAndShortLinesAreNotStoredButTheUnterminatedLastLineIs() {
        assertNull(table.getString("# rules of the table format; a comment"));
        assertNull(table.getString("# commented"));
        assertNull(table.getString("x"));
        assertEquals("no newline after this", table.getString("last"));
    }
}
