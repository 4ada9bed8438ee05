package unnamed;

public final class AutosaveTask implements Runnable {
   
  public CalculatorCanvas owner;
  public boolean started;
  public boolean finished = false;
  public boolean repeating;
  
  public AutosaveTask(CalculatorCanvas owner, boolean repeating){
    this.owner = owner;
    this.repeating = repeating;
    started = false;
  }
  
  /**
   * Fires its action once: the first pass only sets started and sleeps, and the second pass acts
   * and ends the loop.
   */
  public final void run(){
    while (!finished){
      if (started){ 
        if (repeating) owner.showSaveMenu(); else owner.showScreen(owner.currentMode);
        finished = true;
      }
      started = true;
      if (repeating) {
        try {
          // The delay is in seconds. An interrupt cuts the wait short, so the action runs early.
          Thread.sleep(owner.uncheckedCount * 1000);
        } catch (InterruptedException ex) { }        
      } else {
          try {
            Thread.sleep(owner.fontSize * 1000);
          } catch (InterruptedException ex) { }        
      }
    }    
  }
  
}
