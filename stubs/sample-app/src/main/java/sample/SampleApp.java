package sample;

import java.util.Arrays;

/**
 * Stand-in for the application that the launcher runs (in real use a product's server, which this
 * project does not have): it prints a line when it starts and stays up until the launcher stops it.
 */
public class SampleApp {
  public static void main(String[] args) {
    System.out.println("Sample application started with arguments " + Arrays.toString(args));
    Thread thread = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(Long.MAX_VALUE);
        }
        catch (InterruptedException e) {
          return;
        }
      }
    }, "Sample Application");
    thread.start();
  }
}
