package unnamed;

import java.io.File;

import javax.microedition.lcdui.Displayable;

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

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	interface Condition { boolean holds(); }

	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	static void home()
	{
		while(canvas.mode != CalculatorCanvas.CATEGORIES) canvas.commandAction(canvas.backCommand, canvas);
	}

	/**
	 * Opens the sheet at this row of this category row, as a user's presses would.
	 */
	static void openSheet(int category, int sheet)
	{
		home();
		for(int i = 0; i < 5; i++) press(UP);
		for(int i = 0; i < category; i++) press(DOWN);
		press(FIRE);
		for(int i = 0; i < sheet; i++) press(DOWN);
		press(FIRE);
	}

	/**
	 * Types the expression into the expression form and presses OK; gives the result's text.
	 */
	static String evaluate(String expression)
	{
		canvas.commandAction(canvas.evaluateCommand, canvas);
		midlet.expressionField.setString(expression);
		midlet.commandAction(midlet.expressionOkCommand, midlet.expressionForm);
		return midlet.resultAlert.getString();
	}

	/**
	 * Waits until the display shows this screen: the emulator's display changes on its own thread.
	 */
	static void shows(final Displayable screen) throws InterruptedException
	{
		waitFor(new Condition() { public boolean holds() { return midlet.display.getCurrent() == screen; } });
	}

	static void waitFor(Condition condition) throws InterruptedException
	{
		for(int i = 0; i < 200 && !condition.holds(); i++) Thread.sleep(25);
		if(!condition.holds()) throw new AssertionError("timed out");
	}
}
