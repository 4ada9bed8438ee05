/*
 * Solves formula sheets and evaluates expressions through the same commands a user would trigger.
 * enter, select and value move the sheet highlight with key presses, feed values through the
 * expression form and read entries back. Tests then check computed entries, error messages, saved
 * numbers and clearing by key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SolvingTest extends Phone
{
	/**
	 * Highlights the entry at this row of the open sheet and gives it the expression's value
	 * through the expression form's result, "Vložiť".
	 */
	static void enter(int row, String expression) throws Exception
	{
		select(row);
		evaluate(expression);
		midlet.commandAction(midlet.resultInsertCommand, midlet.resultAlert);
		shows(canvas);
	}

	/**
	 * Moves the highlight one key press at a time until it reaches the given row.
	 */
	static void select(int row)
	{
		while(canvas.selectedDataIndex > row) press(UP);
		while(canvas.selectedDataIndex < row) press(DOWN);
	}

	static String value(int row)
	{
		// Reads the entry's value as shown. An entry with no value reads as the empty string.
		return canvas.getCurrentSheet().settings[row].value;
	}

	@Test
	public void enteredValuesSolveTheSheetAndASecondValueRecomputes() throws Exception
	{
		openSheet(0, 0);
		enter(0, "100");
		// With only one entry known, entry 2 stays empty. Once entry 1 is known it follows 100
		// divided by entry 1: 100/20 gives 5 and 100/8 gives 12.5.
		assertEquals("", value(2));
		enter(1, "20");
		assertEquals("5", value(2));
		assertTrue(canvas.getCurrentSheet().settings[2].computed);
		enter(1, "8");
		assertEquals("12.5", value(2));
		assertEquals("100", value(0));
	}

	@Test
	public void theExpressionFormComputesEveryInsertAndShowsErrors() throws Exception
	{
		home();
		// sind takes degrees, so 30 gives 0.5.
		assertEquals("0.5", evaluate("sind(30)"));
		midlet.commandAction(midlet.expressionInsertCommand, midlet.expressionForm);
		String[] names = midlet.insertNames;
		for(int i = 0; i < names.length; i++)
		{
			String name = names[i], expression = name;
			// log() is checked before the general "()" rule because it takes two arguments. Other
			// two-argument names get "8,2" (for example "x(,)" becomes "x(8,2)"), one-argument
			// names get 0.5, binary operators sit between 2 and 3, postfix signs follow 4, and √
			// precedes 4. Any other name is evaluated as it stands.
			if(name.equals("log()")) expression = "log(8,2)";
			else if(name.endsWith("(,)")) expression = name.substring(0, name.length() - 2) + "8,2)";
			else if(name.endsWith("()")) expression = name.substring(0, name.length() - 1) + "0.5)";
			else if("+-*/^".indexOf(name) >= 0) expression = "2" + name + "3";
			else if("²³%‰".indexOf(name) >= 0) expression = "4" + name;
			else if(name.equals("√")) expression = name + "4";
			String result = evaluate(expression);
			// The expression is the failure message, so a failing insert is named.
			assertEquals(expression, "", canvas.errorText);
			// parseDouble throws if the result is not numeric, which fails the test.
			Double.parseDouble(result);
		}
		// Error texts come back with a trailing newline.
		assertEquals("Delenie nulou.\n", evaluate("6/0"));
		assertEquals("Chýba )\n", evaluate("sin(2"));
	}

	@Test
	public void aSavedNumberIsInsertedIntoALaterExpression() throws Exception
	{
		evaluate("2*3.5");
		midlet.commandAction(midlet.resultSaveCommand, midlet.resultAlert);
		midlet.commandAction(midlet.expressionClearCommand, midlet.expressionForm);
		midlet.commandAction(midlet.expressionInsertSavedCommand, midlet.expressionForm);
		// memoryIndex marks the newest saved number, 7 here, so adding 1 must give 8.
		midlet.insertList.setSelectedIndex(canvas.memoryIndex, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.insertList);
		midlet.expressionField.setString(midlet.expressionField.getString() + "+1");
		midlet.commandAction(midlet.expressionOkCommand, midlet.expressionForm);
		assertEquals("8", midlet.resultAlert.getString());
	}

	@Test
	public void dataNamesInExpressionsTakeTheirValues() throws Exception
	{
		openSheet(1, 0);
		// An unset data name is reported by name until a value is entered.
		assertEquals("Chýba hodnota: r\n", evaluate("r"));
		enter(0, "2");
		canvas.commandAction(canvas.evaluateCommand, canvas);
		midlet.commandAction(midlet.expressionInsertDataCommand, midlet.expressionForm);
		midlet.insertList.setSelectedIndex(0, true);
		midlet.commandAction(List.SELECT_COMMAND, midlet.insertList);
		assertEquals("r", midlet.expressionField.getString());
		midlet.commandAction(midlet.expressionOkCommand, midlet.expressionForm);
		assertEquals("2", midlet.resultAlert.getString());
	}

	@Test
	public void aStoredExpressionIsSolvedWithTheSheet() throws Exception
	{
		openSheet(0, 1);
		enter(0, "10");
		select(1);
		canvas.commandAction(canvas.storeCommand, canvas);
		midlet.expressionField.setString("U/2");
		midlet.commandAction(midlet.expressionOkCommand, midlet.expressionForm);
		// Storing keeps the expression on entry 1 and solves the sheet with it: 10/2 gives 5, and
		// entry 2 becomes 10/5, which is 2.
		assertEquals("U/2", canvas.getCurrentSheet().settings[1].expression);
		assertEquals("5", value(1));
		assertEquals("2", value(2));
	}

	@Test
	public void zeroClearsTheEntryAndHeldClearsTheSheet() throws Exception
	{
		openSheet(0, 0);
		enter(0, "100");
		enter(1, "20");
		select(0);
		// A short press of 0 clears the highlighted entry and the entry computed from it, but
		// keeps entry 1.
		press(Canvas.KEY_NUM0);
		assertEquals("", value(0));
		assertEquals("", value(2));
		assertEquals("20", value(1));
		enter(0, "100");
		canvas.keyPressed(Canvas.KEY_NUM0);
		// Holding 0 for 700 ms clears every entry of the sheet.
		Thread.sleep(700);
		canvas.keyReleased(Canvas.KEY_NUM0);
		for(int i = 0; i < 3; i++) assertEquals("", value(i));
	}
}
