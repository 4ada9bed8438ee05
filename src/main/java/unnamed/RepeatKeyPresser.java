/*
 * Polls every 50 ms until finished is set, calling host.keyPressed with the stored key code first
 * on the ninth tick, then on every third tick after that.
 */
package unnamed;

public final class RepeatKeyPresser implements Runnable
{
	public boolean finished = false;
	public CalculatorCanvas host = null;
	public int ticks = 0, keyCode;
	public boolean repeating;
	
	public RepeatKeyPresser(CalculatorCanvas h, int k)
	{
		this.host = h;
		this.keyCode = k;
	}
	
	public final void run()
	{
		while(!this.finished)
		{
			this.ticks++;
			if(this.ticks > (this.repeating ? 2 : 8)) { this.host.keyPressed(this.keyCode); this.repeating = true; this.ticks = 0; }
			try { Thread.sleep(50); } catch(InterruptedException e) { }
		}
	}
}
