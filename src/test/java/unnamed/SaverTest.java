/*
 * Tests the canvas's screen saver. saver() opens the first sheet, sets which starts and ends are
 * ticked, sets the idle and hold times to one second and sets the saver type. Each test then
 * presses keys or waits, and checks canvas.mode. The three start flags are tested as idle time,
 * held pound, and star with pound. The four end flags are tested as held pound, star with pound,
 * the end-call key, and any other key. The settings form is also checked to be kept for a new
 * canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SaverTest extends Phone
{
	/**
	 * Sets the saver's starts and ends, each to its second, and its type, on the sheet view.
	 */
	static void saver(boolean[] starts, boolean[] ends, int type) throws Exception
	{
		// Leaves a showing saver first, since it can swallow the key presses openSheet makes.
		if(canvas.mode == CalculatorCanvas.SAVER) canvas.showScreen(canvas.currentMode);
		openSheet(0, 0);
		canvas.saverStarts = starts;
		canvas.saverEnds = ends;
		// Sets all three times to one second.
		canvas.idleSeconds = canvas.startHoldSeconds = canvas.endHoldSeconds = 1;
		canvas.saverType = type;
		canvas.refresh();
	}

	/**
	 * Four end flags, none ticked.
	 */
	static final boolean[] NONE = {false, false, false, false};

	static boolean[] only(int index, int length)
	{
		boolean[] flags = new boolean[length];
		flags[index] = true;
		return flags;
	}

	/**
	 * Pound goes down while star is held, and the keys are released in reverse order.
	 */
	static void starAndPound()
	{
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyReleased(Canvas.KEY_POUND);
		canvas.keyReleased(Canvas.KEY_STAR);
	}

	static boolean saverShows()
	{
		return canvas.mode == CalculatorCanvas.SAVER;
	}

	static void waitForSaver() throws Exception
	{
		waitFor(new Condition() { public boolean holds() { return saverShows(); } });
	}

	@Test
	public void settingsAreKeptForTheNextStart() throws Exception
	{
		// No start ticked, so the saver cannot start during the test.
		saver(new boolean[3], NONE, 0);
		canvas.commandAction(canvas.saverCommand, canvas);
		midlet.startModeGroup.setSelectedFlags(new boolean[] {true, false, true});
		midlet.autoStartSeconds.setString("30");
		midlet.pressLength.setString("3");
		midlet.shutdownGroup.setSelectedFlags(new boolean[] {false, true, false, true});
		midlet.shutdownPressLength.setString("4");
		midlet.saverTypeGroup.setSelectedIndex(1, true);
		midlet.commandAction(midlet.settingsOkCommand, midlet.settingsForm);
		// A fresh canvas fills the form, so the values checked below must come from stored
		// settings.
		midlet.calculator = new CalculatorCanvas(midlet, midlet.display);
		canvas.commandAction(canvas.saverCommand, canvas);
		// Puts the shared canvas back for the other tests.
		midlet.calculator = canvas;
		assertEquals("30", midlet.autoStartSeconds.getString());
		assertEquals("3", midlet.pressLength.getString());
		assertEquals("4", midlet.shutdownPressLength.getString());
		assertTrue(midlet.startModeGroup.isSelected(2) && !midlet.startModeGroup.isSelected(1));
		assertTrue(midlet.shutdownGroup.isSelected(3) && !midlet.shutdownGroup.isSelected(0));
		assertEquals(1, midlet.saverTypeGroup.getSelectedIndex());
		midlet.commandAction(midlet.settingsBackCommand, midlet.settingsForm);
		shows(canvas);
	}

	@Test
	public void anEmptyNumberLeavesTheSettingsAsTheyWere() throws Exception
	{
		saver(new boolean[3], NONE, 0);
		canvas.commandAction(canvas.saverCommand, canvas);
		midlet.startModeGroup.setSelectedIndex(0, true);
		// An empty press length makes OK keep the form on screen and leave the start flags
		// unchanged.
		midlet.pressLength.setString("");
		midlet.commandAction(midlet.settingsOkCommand, midlet.settingsForm);
		assertFalse(canvas.saverStarts[0]);
		shows(midlet.settingsForm);
		midlet.commandAction(midlet.settingsBackCommand, midlet.settingsForm);
	}

	@Test
	public void startsAutomaticallyAfterTheIdleTimeThatEachKeyRestarts() throws Exception
	{
		saver(only(0, 3), NONE, 0);
		// Four presses 400 ms apart span 1.6 seconds, longer than the 1-second idle time, without
		// starting the saver. Each press must therefore restart the idle count.
		for(int i = 0; i < 4; i++)
		{
			Thread.sleep(400);
			press(UP);
		}
		assertFalse(saverShows());
		waitForSaver();
		// currentMode still holds SHEET, the screen to return to.
		assertEquals(CalculatorCanvas.SHEET, canvas.currentMode);
		saver(new boolean[3], NONE, 0);
	}

	@Test
	public void startsWhenPoundIsHeldAndNotWhenItIsReleasedEarlier() throws Exception
	{
		saver(only(1, 3), NONE, 0);
		canvas.keyPressed(Canvas.KEY_POUND);
		// Held for 400 ms, shorter than the 1-second hold, so releasing cancels the start.
		Thread.sleep(400);
		canvas.keyReleased(Canvas.KEY_POUND);
		Thread.sleep(1000);
		assertFalse(saverShows());
		canvas.keyPressed(Canvas.KEY_POUND);
		waitForSaver();
		canvas.keyReleased(Canvas.KEY_POUND);
	}

	@Test
	public void startsOnStarAndPoundTogetherOnlyWhileTicked() throws Exception
	{
		// Only the held-pound start is ticked, so star with pound does nothing here.
		saver(new boolean[] {false, true, false}, NONE, 0);
		starAndPound();
		assertFalse(saverShows());
		saver(only(2, 3), NONE, 0);
		starAndPound();
		assertTrue(saverShows());
	}

	@Test
	public void theTypesAreBlackWhiteAndAMovingTime() throws Exception
	{
		// Type 0 is expected to be all black and type 1 all white. Type 2 must not fill the screen
		// with one color.
		int[] background = {0, 0xFFFFFF, 0};
		for(int type = 0; type < 3; type++)
		{
			saver(only(2, 3), NONE, type);
			starAndPound();
			Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
			canvas.paint(image.getGraphics());
			int size = canvas.getWidth() * canvas.getHeight();
			assertEquals(type != 2, EditorTest.count(image, background[type]) == size);
		}
		// Type 2 is still showing from the loop. Frames 800 ms apart must differ and must contain
		// white.
		Image before = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(before.getGraphics());
		for(int i = 0; i < 8; i++)
		{
			Thread.sleep(100);
			canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
		}
		Image after = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(after.getGraphics());
		int[] first = new int[canvas.getWidth() * canvas.getHeight()], second = new int[first.length];
		before.getRGB(first, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		after.getRGB(second, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		assertTrue(EditorTest.count(before, 0xFFFFFF) > 0);
		assertFalse(java.util.Arrays.equals(first, second));
	}

	@Test
	public void eachTickedEndShowsTheScreenBefore() throws Exception
	{
		for(int end = 0; end < 4; end++)
		{
			saver(only(2, 3), only(end, 4), 0);
			starAndPound();
			assertTrue(saverShows());
			// The held pound must last the 1-second hold before the saver ends, so the test waits,
			// then releases the key.
			if(end == 0) canvas.keyPressed(Canvas.KEY_POUND);
			if(end == 1) starAndPound();
			if(end == 2) press(CalculatorCanvas.KEY_END_CALL);
			if(end == 3) press(DOWN);
			if(end == 0) waitFor(new Condition() { public boolean holds() { return !saverShows(); } });
			if(end == 0) canvas.keyReleased(Canvas.KEY_POUND);
			assertEquals(CalculatorCanvas.SHEET, canvas.mode);
		}
	}

	@Test
	public void anUntickedEndOrAnEarlyReleaseLeavesTheSaver() throws Exception
	{
		// Only the held-pound end is ticked, so every other key and combination is ignored.
		saver(only(2, 3), new boolean[] {true, false, false, false}, 0);
		starAndPound();
		int row = canvas.selectedDataIndex;
		press(DOWN);
		press(CalculatorCanvas.KEY_END_CALL);
		starAndPound();
		canvas.keyPressed(Canvas.KEY_POUND);
		// 400 ms is shorter than the hold, so this release leaves the saver showing.
		Thread.sleep(400);
		canvas.keyReleased(Canvas.KEY_POUND);
		Thread.sleep(1000);
		assertTrue(saverShows());
		// The DOWN press did not reach the sheet while the saver showed.
		assertEquals(row, canvas.selectedDataIndex);
		// The back command does not leave the saver either.
		canvas.commandAction(canvas.backCommand, canvas);
		assertTrue(saverShows());
	}
}
