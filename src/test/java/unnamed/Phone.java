package unnamed;

import java.io.File;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import JalneNex.JalneNex_2;

/**
 * Starts the MIDlet in MicroEmulator without a window, once for each test class, with a
 * user.home of its own, and waits until the canvas thread has loaded the sample.
 */
public abstract class Phone
{
	static File home;
	static JalneNex_2 midlet;
	static CalculatorCanvas canvas;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "JalneNex.JalneNex_2"});
		midlet = (JalneNex_2)MIDletBridge.getCurrentMIDlet();
		canvas = midlet.calculator;
		waitFor(new Condition() { public boolean holds() { return canvas.formulas.length > 0; } });
	}

	interface Condition { boolean holds(); }

	static void waitFor(Condition condition) throws InterruptedException
	{
		for(int i = 0; i < 200 && !condition.holds(); i++) Thread.sleep(25);
		if(!condition.holds()) throw new AssertionError("timed out");
	}
}
