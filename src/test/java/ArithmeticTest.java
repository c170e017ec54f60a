/*
 * Pins the numeric helpers the game logic rests on, each against hand-worked values: fixed-point
 * sine and cosine, arc tangent, rotation and distance, rectangle hits, powers and digit counts,
 * text and motion helpers, the floating message list and the two bit containers. A change of table
 * scale or rounding shows up here first.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Fixed-point geometry, drawing arithmetic and the bit containers the game logic rests on. */
public class ArithmeticTest {

    @Test
    public void sineAndCosineOfTheFirstQuadrantComeFromTheTable() {
        assertEquals(0, Collision.sin(0));
        // sin(30) is 8192, half of sin(90)'s 16384, so these results are scaled so that 16384
        // stands for one.
        assertEquals(8192, Collision.sin(30));
        assertEquals(16384, Collision.sin(90));
        assertEquals(16384, Collision.cos(0));
        assertEquals(8192, Collision.cos(60));
        assertEquals(0, Collision.cos(90));
        // 390 gives the same value as 30, so angles wrap at 360; 270 and 210 cover the negative
        // half.
        assertEquals(Collision.sin(30), Collision.sin(390));
        assertEquals(-16384, Collision.sin(270));
        assertEquals(-8192, Collision.sin(210));
        // 16384 times sin 1° is about 285.9, so sin(359) rounds to -286; cos(358) likewise comes
        // out as 16374.
        assertEquals(-286, Collision.sin(359));
        assertEquals(8192, Collision.cos(300));
        assertEquals(-8192, Collision.cos(240));
        assertEquals(16374, Collision.cos(358));
    }

    @Test
    public void arcTanRotateAndDistanceFollowTheFixedPointTables() {
        // Negating both arguments leaves the angle unchanged, a zero first argument gives 0, and
        // the result is in whole degrees.
        assertEquals(30, Collision.arcTan(1, 2));
        assertEquals(30, Collision.arcTan(-1, -2));
        assertEquals(0, Collision.arcTan(0, 7));
        // A 90 degree turn takes (10, 0) to (0, 10) and (0, 10) to (-10, 0).
        assertArrayEquals(new int[] {0, 10}, Collision.rotate(10, 0, 90));
        assertArrayEquals(new int[] {-10, 0}, Collision.rotate(0, 10, 90));
        // Distance is the same in both directions: a 3-4 offset gives exactly 5, and equal points
        // give 0.
        assertEquals(5, Collision.approxDistance(0, 0, 3, 4));
        assertEquals(5, Collision.approxDistance(3, 4, 0, 0));
        assertEquals(0, Collision.approxDistance(7, 7, 7, 7));
    }

    @Test
    public void rectanglesAreHalfOpenAndPowersAndDigitsCount() {
        // A 1x1 rectangle at (5, 5) holds its own corner but not the points one step right or
        // down, so the far edges are exclusive.
        assertTrue(Collision.inRect(5, 5, 5, 5, 1, 1));
        assertFalse(Collision.inRect(6, 5, 5, 5, 1, 1));
        assertFalse(Collision.inRect(5, 6, 5, 5, 1, 1));
        assertEquals(1000, Collision.power(10, 3));
        assertEquals(1, Collision.power(10, 0));
        assertEquals(4, Collision.digitCount(1234));
        assertEquals(1, Collision.digitCount(0));
        // Zero counts as one digit, and -5 counts as one, so the minus sign is not counted.
        assertEquals(1, Collision.digitCount(-5));
    }

    @Test
    public void textAndMotionHelpersReplaceOnceAndStopOnTheTarget() {
        // Only the first "eff0" is replaced; text without the key comes back unchanged.
        assertEquals("a 5 eff0", GraphicsUtil.replaceFirst("a eff0 eff0", "eff0", "5"));
        assertEquals("none", GraphicsUtil.replaceFirst("none", "eff0", "5"));
        // With these values the step is a quarter of the gap, rounded down: 10/4 moves 0 to 2 and
        // 10 to 8. A gap of 1 lands on the target, and a point already on the target stays there.
        assertEquals(2, GraphicsUtil.moveTowards(0, 10, 4));
        assertEquals(10, GraphicsUtil.moveTowards(9, 10, 4));
        assertEquals(8, GraphicsUtil.moveTowards(10, 0, 4));
        assertEquals(10, GraphicsUtil.moveTowards(10, 10, 4));
        // Searching the sine table for 8192 gives index 30, matching sin(30).
        assertEquals(30, GraphicsUtil.binarySearch(Collision.sinTable, 0, Collision.sinTable.length, 8192));
        // Both bounds are inclusive: 200 draws stay within -2..2, and equal bounds return that
        // bound.
        for (int i = 0; i < 200; i++) {
            int r = GraphicsUtil.randomInRange(-2, 2);
            assertTrue(r >= -2 && r <= 2);
        }
        assertEquals(3, GraphicsUtil.randomInRange(3, 3));
    }

    @Test
    public void aNewMessagePushesTheOlderOnesOneLineFromWhereTheyHaveDrifted() throws Exception {
        FloatingTextManager messages = new FloatingTextManager(5, 2, 100, 120, 10, null, 12, 0, 0, 2000L, true, 0);
        messages.addText("first");
        Thread.sleep(500);
        messages.update();
        // The fields are named by strings, so renaming texts or y in the manager breaks this check
        // without a compile error.
        Object first = ((java.util.Vector) GameDriver.field(messages, "texts")).elementAt(0);
        assertTrue(GameDriver.intField(first, "y") < 100);
        messages.addText("second");
        // After the second message, the first one sits at exactly 88, which is 12 above 100, and
        // no longer at the position it had drifted to.
        assertEquals(100 - 12, GameDriver.intField(first, "y"));
    }

    @Test
    public void bitFlagsSetAndClearSingleBitsOfALong() {
        BitFlags flags = new BitFlags();
        assertTrue(flags.isEmpty());
        flags.setBit(3, 1);
        // Bit 63 is the sign bit of the long. Clearing it again must leave only bit 3, whose value
        // is 8.
        flags.setBit(63, 1);
        assertTrue(flags.isBitSet(3) && flags.isBitSet(63));
        assertFalse(flags.isBitSet(2));
        flags.setBit(63, 0);
        assertEquals(8, flags.getBits());
        flags.setBit(20, 1);
        flags.setBit(3, 0);
        // Clearing bit 3 must not touch bit 20.
        assertEquals("only bit 3 is cleared", 1L << 20, flags.getBits());
        flags.clear();
        assertTrue(flags.isEmpty());
    }

    @Test
    public void byteFlagsKeepTheLowEightBitsAndClearOneAtATime() {
        // 0x141 holds bits 0, 6 and 8. Bit 8 reads false, so only the low eight bits are kept.
        ByteFlags flags = new ByteFlags(0x141);
        assertTrue(flags.getBit(0));
        assertTrue(flags.getBit(6));
        assertFalse(flags.getBit(7));
        assertFalse(flags.getBit(8));
        flags.setBit(0, 0);
        assertFalse(flags.getBit(0));
        assertTrue(flags.getBit(6));
        // Bit 7, the top bit of the byte, can be set.
        flags.setBit(7, 1);
        assertTrue(flags.getBit(7));
    }
}
