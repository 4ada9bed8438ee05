/*
 * Drives the sheet editor of the emulated MIDlet the way a user would. Canvas commands open the
 * editor list, rows are picked through the midlet's command handler, and form fields are filled
 * and confirmed with OK. Results are checked on the canvas's sheets, on solved values, or by
 * counting pixels that the canvas paints into an off-screen image. The emulator and canvas are
 * shared by every test in the class, so a test that changes a setting such as drawingSize puts it
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class EditorTest extends Phone
{
	/**
	 * Picks the sheet at this row of the category on the canvas and opens its editor's item.
	 */
	static void edit(int category, int sheet, int item)
	{
		// openSheet first goes back to the categories, so edit works from any screen.
		openSheet(category, sheet);
		canvas.commandAction(canvas.editorCommand, canvas);
		choose(midlet.editorList, item);
	}

	/**
	 * setSelectedIndex alone triggers nothing. The midlet acts only when its commandAction gets
	 * List.SELECT_COMMAND for that list, which is what an implicit list sends when a row is
	 * picked.
	 */
	static void choose(List list, int row)
	{
		list.setSelectedIndex(row, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Leaves the editor list with its back command, then picks editor row 4. The tests that call
	 * it expect the canvas to be in SHEET mode afterwards.
	 */
	static void test()
	{
		midlet.commandAction(midlet.editorBackCommand, midlet.editorList);
		choose(midlet.editorList, 4);
	}

	static int count(Image image, int color)
	{
		// Reads every pixel with scanline length equal to the width. The mask drops the alpha
		// byte, so for example 0xFF0000 counts red pixels whatever their alpha.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int n = 0;
		for(int i = 0; i < pixels.length; i++) if((pixels[i] & 0xFFFFFF) == color) n++;
		return n;
	}

	static Image screen()
	{
		// Paints the canvas into a mutable image of its own size, so pixels can be counted without
		// the display.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		return image;
	}

	@Test
	public void nameCategoryAndTheoryShowOnTheCanvas()
	{
		edit(1, 0, 0);
		midlet.commandAction(midlet.nameInsertCommand, midlet.categoryField);
		// The insert list for the category field offers exactly the canvas's categories, and row 0
		// of it is "Fyzika".
		assertArrayEquals(canvas.getCategories(), midlet.insertNames);
		choose(midlet.insertList, 0);
		assertEquals("Fyzika", midlet.categoryField.getString());
		midlet.nameField.setString("Kružnica");
		midlet.categoryField.setString("Planimetria");
		midlet.theoryField.setString("Obvod o = 2πr.");
		midlet.commandAction(midlet.nameOkCommand, midlet.nameForm);
		midlet.commandAction(midlet.editorBackCommand, midlet.editorList);
		// The new category name shows up as a second category after the editor is left.
		assertArrayEquals(new String[] {"Fyzika", "Planimetria"}, canvas.getCategories());
		// "Planimetria" is category row 1, so this opens the renamed sheet to check its name and
		// theory.
		openSheet(1, 0);
		assertEquals("Kružnica", canvas.getCurrentSheet().name);
		assertEquals("Obvod o = 2πr.", canvas.getCurrentSheet().theory);
	}

	@Test
	public void newDataAndFormulaAreSolvedWhenTested() throws Exception
	{
		edit(0, 0, 1);
		midlet.commandAction(midlet.dataNewCommand, midlet.dataList);
		// Row 3 is picked after the new command, and the data form that opens is given the name
		// "a".
		choose(midlet.dataList, 3);
		midlet.dataNameField.setString("a");
		midlet.dataDescriptionField.setString("dvojnásobná rýchlosť");
		midlet.commandAction(midlet.dataOkCommand, midlet.dataForm);
		// Copy, up and delete each act on the data list, and after all three the list is expected
		// to hold four rows.
		midlet.commandAction(midlet.dataCopyCommand, midlet.dataList);
		midlet.commandAction(midlet.dataUpCommand, midlet.dataList);
		midlet.commandAction(midlet.dataDeleteCommand, midlet.dataList);
		assertEquals(4, midlet.dataList.size());
		midlet.commandAction(midlet.dataListBackCommand, midlet.dataList);
		choose(midlet.editorList, 2);
		midlet.commandAction(midlet.formulaNewCommand, midlet.formulaList);
		choose(midlet.formulaList, 3);
		midlet.formulaNameField.setString("a");
		midlet.commandAction(midlet.formulaInsertDataCommand, midlet.formulaTextField);
		// Insert-list row 2 puts the title v into the formula text, so the appended "*2" makes the
		// list row read "a=v*2".
		choose(midlet.insertList, 2);
		midlet.formulaTextField.setString(midlet.formulaTextField.getString() + "*2");
		midlet.commandAction(midlet.formulaOkCommand, midlet.formulaForm);
		assertEquals("a=v*2", midlet.formulaList.getString(3));
		midlet.commandAction(midlet.formulaListBackCommand, midlet.formulaList);
		test();
		assertEquals(CalculatorCanvas.SHEET, canvas.mode);
		// With 100 and 20 entered, row 3 shows 10. Since a = v*2, solving must have found v = 5
		// from the two entered numbers.
		SolvingTest.enter(0, "100");
		SolvingTest.enter(1, "20");
		assertEquals("10", SolvingTest.value(3));
	}

	@Test
	public void deletingTheHighlightedEntryMovesTheHighlight() throws Exception
	{
		openSheet(1, 0);
		SolvingTest.select(3);
		canvas.commandAction(canvas.editorCommand, canvas);
		choose(midlet.editorList, 1);
		// Data row 3 is the row highlighted on the sheet, so deleting it forces the highlight to
		// move. The test expects it to move to the row before, index 2.
		midlet.dataList.setSelectedIndex(3, true);
		midlet.commandAction(midlet.dataDeleteCommand, midlet.dataList);
		midlet.commandAction(midlet.dataListBackCommand, midlet.dataList);
		midlet.commandAction(midlet.editorBackCommand, midlet.editorList);
		assertEquals(2, canvas.selectedDataIndex);
		// Paints once with the moved highlight, so any exception while drawing fails the test.
		screen();
	}

	@Test
	public void testingStartsTheEditedSheetAfresh() throws Exception
	{
		openSheet(0, 0);
		SolvingTest.enter(0, "100");
		SolvingTest.select(2);
		// The entered value and the highlight on row 2 come from before editing. After testing,
		// both must be back to their starting state.
		edit(0, 0, 0);
		test();
		assertEquals(CalculatorCanvas.SHEET, canvas.mode);
		assertEquals(0, canvas.selectedDataIndex);
		assertEquals("", SolvingTest.value(0));
	}

	@Test
	public void theSheetViewDrawsTheHighlightedEntrysFiguresInTheirHighlight() throws Exception
	{
		openSheet(0, 0);
		// Red pixels appear while row 0 is highlighted and none appear once row 1 is, so the
		// figures drawn in red belong to row 0.
		assertTrue(count(screen(), 0xFF0000) > 0);
		SolvingTest.select(1);
		assertEquals(0, count(screen(), 0xFF0000));
	}

	@Test
	public void theDrawingSizeScalesTheDrawing() throws Exception
	{
		openSheet(1, 0);
		SolvingTest.select(2);
		// Counts black pixels at the default size, then again after OK sets drawingSize to 150.
		int small = count(screen(), 0);
		canvas.commandAction(canvas.sizeCommand, canvas);
		midlet.drawingSizeField.setString("150");
		midlet.commandAction(midlet.drawingSizeOkCommand, midlet.drawingSizeForm);
		assertEquals(150, canvas.drawingSize);
		assertTrue(count(screen(), 0) > small);
		// Restores the default, because the canvas is shared with the other tests.
		canvas.drawingSize = 100;
	}

	@Test
	public void copyOnAFigureListEmptiedByDeletingDoesNothing()
	{
		edit(0, 1, 3);
		while(midlet.figureList.size() > 0) midlet.commandAction(midlet.figureDeleteCommand, midlet.figureList);
		midlet.commandAction(midlet.figureCopyCommand, midlet.figureList);
		// Copy on the emptied list must not throw and must add no figure.
		assertEquals(0, canvas.formulas[1].figures.length);
	}

	@Test
	public void anEmptiedNumberChangesNeitherTheFigureNorTheSize() throws Exception
	{
		edit(1, 0, 3);
		choose(midlet.figureList, 0);
		midlet.figureNameField.setString("iný");
		// An empty x1 makes OK reject the whole form, so the name typed beside it is not stored
		// either.
		midlet.x1Field.setString("");
		midlet.commandAction(midlet.figureOkCommand, midlet.figureForm);
		assertEquals("výsek", canvas.formulas[canvas.selectedFormula].figures[0].name);
		canvas.commandAction(canvas.sizeCommand, canvas);
		midlet.drawingSizeField.setString("");
		midlet.commandAction(midlet.drawingSizeOkCommand, midlet.drawingSizeForm);
		// An empty size keeps the size form on screen and leaves drawingSize at 100.
		shows(midlet.drawingSizeForm);
		assertEquals(100, canvas.drawingSize);
	}

	@Test
	public void theFigureEditMovesThePointsOfThePickedFigure() throws Exception
	{
		edit(0, 0, 3);
		choose(midlet.figureList, 2);
		midlet.commandAction(midlet.figureEditCommand, midlet.figureList);
		shows(canvas);
		assertEquals(CalculatorCanvas.FIGURE_EDIT, canvas.mode);
		// The expected coordinates are the figure's points after these four presses in FIGURE_EDIT
		// mode.
		press(RIGHT);
		press(DOWN);
		press(FIRE);
		press(LEFT);
		canvas.commandAction(canvas.backCommand, canvas);
		shows(midlet.figureList);
		midlet.commandAction(midlet.figurePropertiesCommand, midlet.figureList);
		assertEquals("81", midlet.x1Field.getString());
		assertEquals("35", midlet.y1Field.getString());
		assertEquals("95", midlet.x2Field.getString());
	}

	@Test
	public void eachTypeDrawsFromItsOwnPointsScaledAndLit()
	{
		// Expected pointCount for each type from 0 to 12.
		int[] points = {2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 1};
		for(int type = 0; type < 13; type++)
		{
			Library sheet = new Library();
			ButtonLayout f = new ButtonLayout();
			f.type = type;
			// Every field is set, so each type finds whatever it draws from.
			f.x1 = 2; f.y1 = 2; f.x2 = 18; f.y2 = 18; f.x3 = 2; f.y3 = 18;
			f.width = 6; f.height = 6; f.startAngle = 0; f.endAngle = 270;
			// An unlit figure is drawn in colorRed, giving 0xFF0000. A lit one is drawn in
			// highlightBlue, giving 0x0000FF.
			f.colorRed = 255; f.highlightBlue = 255;
			f.name = "f"; f.entryTitle = "x"; f.text = "Ab"; f.imagePath = "obrazok.png"; f.imageHighlight = "nie.png";
			sheet.figures = new ButtonLayout[] {f};
			assertEquals(points[type], CalculatorCanvas.pointCount(f));
			for(int lit = 0; lit < 2; lit++)
			{
				Image image = Image.createImage(60, 60);
				Graphics g = image.getGraphics();
				g.setColor(0);
				g.fillRect(0, 0, 60, 60);
				canvas.drawingSize = 200;
				// The last argument equals entryTitle only when lit is 1, which is what lights the
				// figure.
				canvas.drawFigures(g, sheet, 10, 10, lit == 1 ? "x" : "y");
				canvas.drawingSize = 100;
				// Type 12 is expected to leave white pixels, and none when lit.
				int color = type == 12 ? 0xFFFFFF : lit == 1 ? 0x0000FF : 0xFF0000;
				assertEquals("type " + type, type == 12 && lit == 1 ? 0 : 1, Math.min(1, count(image, color)));
				// The span from 2 to 18 is 16 units, and drawingSize 200 doubles it to 32. The
				// filled square must be exactly 32 × 32 = 1024 pixels.
				if(type == 2) assertEquals(32 * 32, count(image, color));
			}
		}
	}
}
