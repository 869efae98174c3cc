/*
 * Stand-in for WebLogic Server's ready-state API, which this machine lacks: it records the state
 * that the web app reports and prints it on standard output. Only the members called are here.
 */
package weblogic.application.ready;

public class ReadyLifecycleManager
{
  private static final ReadyLifecycleManager instance = new ReadyLifecycleManager();

  private String state = "NOT READY";

  public static ReadyLifecycleManager getInstance()
  {
    return instance;
  }

  public synchronized void ready()
  {
    state = "READY";
    System.out.println("WebLogic server state: " + state);
  }

  public synchronized void notReady()
  {
    state = "NOT READY";
    System.out.println("WebLogic server state: " + state);
  }
}
