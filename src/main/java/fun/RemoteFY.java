/*
 * Drives a card deck that players on separate machines can keep in step: with the same seed,
 * loadCards shuffles identically, and the logged random number lets them confirm it. run reads a
 * command per turn and draws through getCard, which loads a fresh shuffled deck when it runs out.
 */
package fun;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.tui.Utils;
import nuts.util.CollUtils;

public class RemoteFY implements Runnable {
  @Option public Random rand = new Random(1);
  @Option(required=true) public String deckSpec;
  
  public static void main(String[] args) {
    IO.run(args, new RemoteFY());
  } 
  
  public List<String> loadCards() {
    LogInfo.logs("Check this random number is the same as your friend: " + rand.nextLong());
    List<String> cards = CollUtils.list();
    for (String line : IO.i(deckSpec)) {
      // Only lines of the form count*card add cards, e.g. "3*Knight" adds three Knight entries;
      // other lines are skipped.
      if (line.contains("*")) {
        String[] fields = line.split("[*]");
        int multi = Integer.parseInt(fields[0]);
        for (int i = 0; i < multi; i++) {
          cards.add(fields[1]);
        }
      }
    }
    // The shared rand keeps advancing across calls, so later reshuffles stay in step only while
    // both sides reload the same number of times.
    Collections.shuffle(cards, rand);
    return cards;
  }
  
  @Override
  public void run() {
    LogInfo.logs("Vive les robots!!!");
    LogInfo.logs("Usage: At each prompt, enter command of the form [y|n|x][#cards]\n\twhere [y|n] controls whether the card is seen to you or not,\n\tenter x to exit\n\tand [#cards] is the number of cards\n\t\te.g. 'y5' to see 5 cards");
    Deque<String> dequeue = new LinkedList<String>(loadCards());
    int turn = 0;
    // The game ends when a turn leaves the deck empty; a draw from an empty deck in the middle of
    // a turn reloads it instead.
    while (!dequeue.isEmpty()) {
      LogInfo.logs("Turn " + turn + ", " + dequeue.size() + " cards left");
      Pair<Boolean, Integer> cmd = getCmd();
      if (cmd == null) return;
      for (int i = 0; i < cmd.getSecond(); i++) {
        String card = getCard(dequeue);
        LogInfo.logs("Current card: " + (cmd.getFirst() ? card : "????"));
      }
      turn++;
    }
  }

  private String getCard(Deque<String> dequeue) {
    if (dequeue.isEmpty()) {
      LogInfo.logs("Reshuffling... ");
      dequeue.addAll(loadCards());
    }
    return dequeue.poll();
  }

  /**
   * Returns null if x is entered.
   */
  private Pair<Boolean, Integer> getCmd() {
    while (true) {
      try {
        String result = Utils.prompt("[y|n|x][#cards]");
        if (result.charAt(0) == 'x') return null;
        boolean seen = result.charAt(0) == 'y';
        // Any first character other than y hides the cards, so "n5" draws five unseen; empty input
        // or a non-numeric rest, such as "y" alone, throws and is retried.
        int n = Integer.parseInt(result.substring(1));
        return Pair.makePair(seen, n);
      } catch (Exception e) {
        LogInfo.warning("Error: " + e + "\nRetry...");
      }
    }
  }
  
}
