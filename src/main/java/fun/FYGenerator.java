/*
 * Produces number sequences: gen labels each integer in [low, high) and powersOfTwo builds
 * repeated doublings, which main prints three per row as LaTeX table cells.
 */
package fun;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class FYGenerator {
  public static List<String> gen(int low, int high) {
    List<String> list = new ArrayList<String>();
    for (int i = low; i < high; i++) {
      // Divisibility is tested first, so 70 gives FY-DIV and 17 gives FY-7.
      if (i % 7 == 0)
        list.add("FY-DIV");
      else if ((i + "").contains("7"))
        list.add("FY-7");
      else
        list.add(i + "");
    }

    return list;
  }

  public static List<BigInteger> powersOfTwo(int low, int high) {
    List<BigInteger> list = new ArrayList<BigInteger>();
    // Starting from 1 gives high - low + 1 values, 2^0 to 2^(high - low); main's call with (1,
    // 100) yields 100 of them.
    list.add(BigInteger.ONE);

    for (int i = low; i < high; i++) {
      BigInteger prev = list.get(list.size() - 1);
      list.add(prev.shiftLeft(1));
    }

    return list;
  }

  public static void main(String[] args) {
    int number = 100;
    List<BigInteger> gend = powersOfTwo(1, number);
    for (int i = 0; i < gend.size(); i++) {
      System.out.print(gend.get(i) + " ");
      if ((i+1) % 3 == 0)
        System.out.print("\\\\\n");
      else 
        System.out.print("& ");
    }
  }
}
