package fun;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

import scratch.MainRunner;

public class QuickMinTest {
  /** main's first size: the lower envelope of these 20000 lines switches line 16 times (checked by a convex hull). */
  @Test
  public void findsAllBreakpointsOf20000Lines() throws Exception {
    Method test = QuickMin.class.getDeclaredMethod("quickMinTest", int.class, Random.class);
    test.setAccessible(true);
    String[] lines = MainRunner.out(() -> test.invoke(null, 20000, new Random(1))).split("\n");
    assertEquals("Size\tTime\tVertices in soln", lines[0]);
    assertEquals("20000", lines[1].split("\t")[0]);
    assertEquals("16", lines[1].split("\t")[2]);
  }
}
