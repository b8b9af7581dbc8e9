/*
 * Rewrites a temporary file with the current time in milliseconds once a second, starting at once;
 * the timer thread is not a daemon, so the program runs until it is killed.
 */
package scratch;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import nuts.io.IO;

public class KeepMacAlive {
  public static void main(String[] args) {
    Timer timer = new Timer(false);
    timer.scheduleAtFixedRate(new TimerTask() {public void run() {
      IO.writeToDisk(new File("/Users/someuser/Temp/keepAlive.temp"), System.currentTimeMillis()+"");
    }}, 0, 1000);
  }
}
