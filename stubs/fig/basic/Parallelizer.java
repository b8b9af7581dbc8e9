// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs a Processor over a list with up to nThreads threads (the caller being one of them). */
public class Parallelizer<T> {
  public interface Processor<T> {
    void process(T x, int i, int n, boolean log);
  }

  private final int nThreads;
  private Thread primaryThread;

  public Parallelizer(int nThreads) { this.nThreads = Math.max(1, nThreads); }

  /** The calling thread is the one whose items are processed with log == true. */
  public void setPrimaryThread() { primaryThread = Thread.currentThread(); }

  /** Blocks until every item is processed; the first failure of a worker is rethrown. */
  public void process(final List<T> items, final Processor<T> p) {
    final AtomicInteger next = new AtomicInteger();
    final Throwable[] failure = new Throwable[1];
    Runnable worker = new Runnable() {
      public void run() {
        boolean log = Thread.currentThread() == primaryThread;
        try {
          for (int i; (i = next.getAndIncrement()) < items.size() && failure[0] == null;)
            p.process(items.get(i), i, items.size(), log);
        } catch (Throwable t) {
          synchronized (failure) { if (failure[0] == null) failure[0] = t; }
        }
      }
    };
    List<Thread> threads = new ArrayList<Thread>();
    for (int t = 1; t < Math.min(nThreads, items.size()); t++) {
      Thread thread = new Thread(worker);
      thread.start();
      threads.add(thread);
    }
    worker.run();
    for (Thread thread : threads) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
    if (failure[0] instanceof Error) throw (Error) failure[0];
  }
}
