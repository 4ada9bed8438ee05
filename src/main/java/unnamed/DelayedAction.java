package unnamed;

public final class DelayedAction implements Runnable {
        
    public CalculatorCanvas owner;
    public boolean started = false;
    public boolean finished = false;
    
    public DelayedAction(CalculatorCanvas owner){
      this.owner = owner;
    }
    
    /**
     * Calls showSaveMenu once, after a single sleep of checkedCount seconds. An interrupt triggers
     * it early.
     */
    public final void run(){
      while (!finished){
        if (started){ 
          owner.showSaveMenu();
          finished = true;
        }
        started = true;
        try {
          Thread.sleep(owner.checkedCount * 1000);
        } catch (InterruptedException ex) { }        
      }    
    }  
}
