package unnamed;

public final class DelayedAction implements Runnable {
        
    public CalculatorCanvas owner;
    public boolean started = false;
    public boolean finished = false;
    
    public DelayedAction(CalculatorCanvas owner){
      this.owner = owner;
    }
    
    /**
     * Calls startSaver once, after a single sleep of idleSeconds. An interrupt triggers
     * it early.
     */
    public final void run(){
      while (!finished){
        if (started){ 
          owner.startSaver();
          finished = true;
        }
        started = true;
        try {
          Thread.sleep(owner.idleSeconds * 1000);
        } catch (InterruptedException ex) { }        
      }    
    }  
}
