/*
 * Runs one delayed call on the canvas: after sleeping startHoldSeconds, or endHoldSeconds when not
 * starting, it starts the saver or shows the screen for currentMode.
 */
package unnamed;

public final class AutosaveTask implements Runnable {
   
  public CalculatorCanvas owner;
  public boolean started;
  public boolean finished = false;
  public boolean starting;
  
  public AutosaveTask(CalculatorCanvas owner, boolean starting){
    this.owner = owner;
    this.starting = starting;
    started = false;
  }
  
  public final void run(){
    while (!finished){
      // Skipped on the first pass, so the call comes after one full sleep; an interrupt cuts that
      // sleep short.
      if (started){ 
        if (starting) owner.startSaver(); else owner.showScreen(owner.currentMode);
        finished = true;
      }
      started = true;
      if (starting) {
        try {
          Thread.sleep(owner.startHoldSeconds * 1000);
        } catch (InterruptedException ex) { }        
      } else {
          try {
            Thread.sleep(owner.endHoldSeconds * 1000);
          } catch (InterruptedException ex) { }        
      }
    }    
  }
  
}
