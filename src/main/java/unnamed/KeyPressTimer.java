/*
 * Polls every 50 ms while finished is false. On the ninth tick it sets host.clearPending, sends
 * KEY_NUM0 to host.keyPressed once and stops.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyPressTimer implements Runnable
{
	public boolean finished = false;
	public CalculatorCanvas host = null;
	public int ticks = 0;
	
	public KeyPressTimer(CalculatorCanvas h)
	{
		this.host = h;
	}
	
	public final void run()
	{
		while(!this.finished)
		{
			this.ticks++;
			if(this.ticks > 8) { this.host.clearPending = true; this.host.keyPressed(Canvas.KEY_NUM0); this.finished = true; }
			try { Thread.sleep(50); } catch(InterruptedException e) { }
		}
	}
}
