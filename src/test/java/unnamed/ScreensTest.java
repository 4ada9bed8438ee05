/*
 * Drives the calculator MIDlet through its screens by calling command handlers and key events
 * directly, then checks the canvas mode, the shown displayable and painted pixels. The midlet and
 * canvas fields come from Phone and carry over from one test to the next. Each test therefore
 * starts from wherever the one before it left off. Tests run in name order, so a test that leaves
 * a screen open backs out at its end, and the test that ends the MIDlet has a name sorting last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs aHeld…, browse…, describe…, memory…, resume…, start…, theCanvas…, zExit;
 * describe therefore runs before any number has been saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends Phone
{
	@Test
	public void startShowsTheSampleCategories() throws Exception
	{
		// With the calculator cleared, startApp has to build a new canvas, and the local canvas
		// reference is re-read to follow it.
		midlet.calculator = null;
		midlet.startApp();
		canvas = midlet.calculator;
		// waitFor polls the condition, so the test does not assume the formulas are loaded when
		// startApp returns.
		waitFor(new Condition() { public boolean holds() { return canvas.formulas.length > 0; } });
		shows(canvas);
		assertEquals(CalculatorCanvas.CATEGORIES, canvas.mode);
		assertArrayEquals(new String[] {"Fyzika", "Geometria"}, canvas.getCategories());
	}

	@Test
	public void resumeKeepsTheCanvasAndItsScreen() throws Exception
	{
		openSheet(0, 1);
		// Unlike the cleared start above, pausing and restarting must reuse the same canvas and
		// keep its mode.
		midlet.pauseApp();
		midlet.startApp();
		assertSame(canvas, midlet.calculator);
		assertEquals(CalculatorCanvas.SHEET, canvas.mode);
		shows(canvas);
	}

	@Test
	public void describeWithNoSavedNumbersKeepsThePicker() throws Exception
	{
		// Opens the expression form, then the saved-number picker. With nothing saved, describe
		// must leave the picker showing, and back then closes it.
		canvas.commandAction(canvas.evaluateCommand, canvas);
		midlet.commandAction(midlet.expressionInsertSavedCommand, midlet.expressionForm);
		midlet.commandAction(midlet.describeCommand, midlet.insertList);
		shows(midlet.insertList);
		midlet.commandAction(midlet.insertListBackCommand, midlet.insertList);
	}

	@Test
	public void browseIntoASheetItsTheoryAndBackOut() throws Exception
	{
		openSheet(0, 1);
		assertEquals(CalculatorCanvas.SHEET, canvas.mode);
		assertEquals("Ohmov zákon", canvas.getCurrentSheet().name);
		canvas.commandAction(canvas.theoryCommand, canvas);
		assertEquals(CalculatorCanvas.THEORY, canvas.mode);
		// Each back steps out one level, theory to sheet to sheet list to categories, in exactly
		// this order.
		int[] back = {CalculatorCanvas.SHEET, CalculatorCanvas.SHEETS, CalculatorCanvas.CATEGORIES};
		for(int i = 0; i < back.length; i++)
		{
			canvas.commandAction(canvas.backCommand, canvas);
			assertEquals(back[i], canvas.mode);
		}
		// The formula chosen by openSheet's second argument stays selected after backing out to
		// the categories.
		assertEquals(1, canvas.selectedFormula);
	}

	@Test
	public void aHeldArrowRepeatsUntilReleased() throws Exception
	{
		openSheet(1, 0);
		canvas.keyPressed(DOWN);
		// A single held press must keep moving the highlight, here until it reaches entry 3.
		waitFor(new Condition() { public boolean holds() { return canvas.selectedDataIndex == 3; } });
		canvas.keyReleased(DOWN);
		canvas.keyPressed(UP);
		canvas.keyReleased(UP);
		// The pause checks that no repeat fires after release, so one UP press leaves the
		// highlight at 2.
		Thread.sleep(600);
		assertEquals(2, canvas.selectedDataIndex);
	}

	@Test
	public void memoryListsSavedNumbersWithTheNewestHighlighted() throws Exception
	{
		evaluate("1+1");
		midlet.commandAction(midlet.resultSaveCommand, midlet.resultAlert);
		evaluate("2*3");
		midlet.commandAction(midlet.resultSaveCommand, midlet.resultAlert);
		midlet.commandAction(midlet.expressionBackCommand, midlet.expressionForm);
		canvas.commandAction(canvas.memoryCommand, canvas);
		assertEquals(CalculatorCanvas.MEMORY, canvas.mode);
		assertEquals("6", canvas.memorySlots[canvas.memoryIndex].name);
		// Paints into an offscreen image so that pixels can be read back.
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		// Rows are one font height tall and start one row down. With fh 12 and memoryIndex 1, the
		// highlighted row begins at y 24, so the probe reads y 25 and the row above reads y 13.
		int fh = screen.getGraphics().getFont().getHeight(), w = canvas.getWidth();
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, w - 2, fh * (canvas.memoryIndex + 1) + 1, 1, 1);
		// Masking drops the alpha byte, so only the highlight colour is compared.
		assertEquals(0xC0C0FF, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, w - 2, fh * canvas.memoryIndex + 1, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		// Leaves MEMORY mode so that later tests start from the canvas.
		canvas.commandAction(canvas.backCommand, canvas);
	}

	@Test
	public void theCanvasCommandsOpenEveryMidletScreen() throws Exception
	{
		openSheet(0, 0);
		canvas.commandAction(canvas.saverCommand, canvas);
		shows(midlet.settingsForm);
		canvas.commandAction(canvas.editorCommand, canvas);
		shows(midlet.editorList);
		canvas.commandAction(canvas.evaluateCommand, canvas);
		shows(midlet.expressionForm);
		// Evaluate opens the form without editing, while store opens it for editing an entry.
		assertEquals(false, midlet.isEditing);
		canvas.commandAction(canvas.storeCommand, canvas);
		assertEquals(true, midlet.isEditing);
		canvas.commandAction(canvas.openCommand, canvas);
		// The open command works on a separate fileThread. Joining it makes sure the input form is
		// up before it is checked.
		canvas.fileThread.join();
		shows(midlet.inputForm);
		// The commands set these inputMode values: open 0, url 1, import 3, save 2.
		assertEquals("c/", midlet.inputPathField.getString());
		assertEquals(0, midlet.inputMode);
		canvas.commandAction(canvas.urlCommand, canvas);
		assertEquals(1, midlet.inputMode);
		canvas.commandAction(canvas.importCommand, canvas);
		assertEquals(3, midlet.inputMode);
		canvas.commandAction(canvas.saveCommand, canvas);
		canvas.fileThread.join();
		assertEquals(2, midlet.inputMode);
		canvas.commandAction(canvas.sizeCommand, canvas);
		shows(midlet.drawingSizeForm);
		midlet.commandAction(midlet.drawingSizeBackCommand, midlet.drawingSizeForm);
		shows(canvas);
	}

	@Test
	public void zExitEndsTheMidlet()
	{
		canvas.commandAction(canvas.exitCommand, canvas);
		// After exit, the bridge no longer reports this MIDlet as current, so no later test can
		// use it.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
