/*
 * Every 250 ms, advances frame by 10, wrapping to 0 after 30000, and repaints the canvas. Each
 * tick clears outputReady, so the loop stops at the first tick that finds it not set again.
 */
package unnamed;

public final class SpinnerTask implements Runnable {
    
  public CalculatorCanvas owner;
  public boolean stopped = false;
  public int frame;
  
  public SpinnerTask(CalculatorCanvas owner){
    this.owner = owner;
  }
  
  public final void run(){
    while (!stopped){
      if (!owner.outputReady) {
        stopped = true;
        continue;
      }
      owner.outputReady = false;
      frame = frame + 10;    
      if (frame > 30000) frame = 0;
      owner.repaint();
      
      try {
        Thread.sleep(250L);
      } catch (InterruptedException ex) { }
    }
  }
  
}
