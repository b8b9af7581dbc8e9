/*
 * Runs the knight-move program and checks its printed 64 by 64 transition matrix: every row sums
 * to 1, and the corner row splits evenly between two squares.
 */
package scratch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnumChessStatesTest {
  /** 64 rows summing to 1; from the corner (0,0) the knight goes to (1,2) or (2,1). */
  @Test
  public void knightTransitionMatrix() throws Exception {
    String[] rows = MainRunner.out(() -> EnumChessStates.main(new String[0])).split("\n");
    assertEquals(64, rows.length);
    for (String row : rows) {
      String[] cells = row.trim().split(" ");
      assertEquals(64, cells.length);
      double sum = 0;
      for (String c : cells) sum += Double.parseDouble(c);
      assertEquals(1.0, sum, 1e-9);
    }
    String[] corner = rows[0].trim().split(" ");
    // With square index 8*row+col, (1,2) is 10 and (2,1) is 17.
    assertEquals(0.5, Double.parseDouble(corner[10]), 0.0);
    assertEquals(0.5, Double.parseDouble(corner[17]), 0.0);
  }
}
