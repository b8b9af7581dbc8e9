/*
 * Exercises LinkedSticks through the Sticks interface with hand-computed stick weights, first for
 * three equal breaks and then after one proportion is changed.
 */
package slice.stickrep;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LinkedSticksTest {

    /** The fixtures of Sticks.SticksTest: three breaks at 0.5, then the first break changed. */
    @Test
    public void breaksLooksUpAndUpdates() {
        Sticks sticks = new LinkedSticks();
        // add returns the new stick's index, which counts up from 0.
        for (int i = 0; i < 3; i++) assertEquals(i, sticks.add(0.5));
        // Weights are 0.5, 0.25 and 0.125, leaving 1 - 0.875 = 0.125 unbroken.
        assertEquals(0.125, sticks.remainingStickLength(), 1e-15);
        assertEquals(0.25, sticks.retreiveW(1), 1e-15);
        assertEquals(0.5, sticks.retreiveV(2), 1e-15);
        // the stick containing u: [0,.5) -> 0, [.5,.75) -> 1, [.75,.875) -> 2
        assertEquals(0, sticks.retreiveIndex(0.0));
        assertEquals(1, sticks.retreiveIndex(0.5));
        assertEquals(2, sticks.retreiveIndex(0.8));
        // Only sticks 0 and 1 (0.5 and 0.25) exceed 0.2; stick 2's 0.125 does not.
        assertEquals(Arrays.asList(0, 1), sticks.largeSticks(0.2));

        // With v0 = 0.75, the rest is 0.25, so w1 = 0.25 * 0.5 = 0.125, w2 = 0.0625 and 0.0625
        // remains.
        sticks.updateV(0, 0.75);
        assertEquals(0.125, sticks.retreiveW(1), 1e-15);
        assertEquals(0.0625, sticks.retreiveW(2), 1e-15);
        assertEquals(0.0625, sticks.remainingStickLength(), 1e-15);
    }
}
