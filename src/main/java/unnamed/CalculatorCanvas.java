/*
 * Acts as the program's main screen and its model at once: formulas holds every loaded sheet, and
 * mode decides which view paint draws and how keyPressed reacts. Navigation runs through
 * showScreen, which records where MEMORY and FIGURE_EDIT return to and then calls refresh. For an
 * open sheet, refresh clamps the highlight, scrolls, and solves by parsing stored expressions and
 * named formulas again and again until no empty entry can be filled. compute clears the shared
 * hasError and errorText before each parse and accepts a result only if both stay clear, and
 * getValue sets hasError for a title without a value. Key holds, key repeat, the idle timer and
 * the saver clock each run on their own thread and stop when their finished flag is set, while the
 * sheets are written and read in a binary and a line-based text format that keep the same fields
 * in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import JalneNex.JalneNex_2;

/**
 * The main screen. mode picks what it shows: the categories (0), a category's sheets (1), a
 * sheet with its data entries, values and drawing (2), the sheet's theory (3), the saved numbers
 * (4), the saver (5) and the point edit of a figure (22). It solves the open sheet, keeps the
 * sheets, the saved numbers and the saver settings, and reads and writes the sheet files.
 */
public final class CalculatorCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * The numbers matter: showScreen records backMode only while mode is below MEMORY, so only the
	 * four browsing screens can be returned to, and MEMORY, SAVER and FIGURE_EDIT never become
	 * backMode.
	 */
	public static final int CATEGORIES = 0, SHEETS = 1, SHEET = 2, THEORY = 3, MEMORY = 4, SAVER = 5, FIGURE_EDIT = 22;
	/** The end-call key, one of the saver's ends. */
	public static final int KEY_END_CALL = -11;
	/** The bundled sample sheets, in the text format. */
	public static final String SAMPLE = "/vzorce.txt";
	/**
	 * Written first by toBytes and compared by importData, which refuses data that does not begin
	 * with it.
	 */
	private static final String FORMAT = "JalneNex 2";
	/**
	 * The record store holding the saver settings as a single record.
	 */
	private static final String SETTINGS_STORE = "setric";
	/**
	 * ln 2 and ln 10, used by exp, naturalLog and log10.
	 */
	private static final double LN2 = 0.6931471805599453, LN10 = 2.302585092994046;

	public JalneNex_2 midlet;
	public Display display;
	/**
	 * Every loaded sheet; addSheets builds a new array and assigns it here rather than growing
	 * this one.
	 */
	public Library[] formulas = new Library[0];
	/**
	 * currentSheetIndex picks the open sheet, selectedFormula the sheet highlighted in the list
	 * and the one FIGURE_EDIT draws and changes, selectedDataIndex the highlighted entry of the
	 * open sheet.
	 */
	public int currentSheetIndex, selectedFormula, selectedDataIndex;
	/**
	 * currentMode keeps the screen the saver covers, so ending the saver returns there.
	 */
	public int mode, currentMode;
	/**
	 * statusText is emptied by each solve and drawn on the last line of the sheet view.
	 */
	public String errorText = "", statusText = "";
	/**
	 * hasError and errorText are the failure signal compute reads after a parse; modified makes
	 * recalculateLayout drop every value, and clearPending makes the next 0 press clear all
	 * values.
	 */
	public boolean hasError, modified, clearPending, outputReady;
	/**
	 * At most 100 saved numbers; only the first memoryCount slots are shown.
	 */
	public MemoryEntry[] memorySlots = new MemoryEntry[100];
	public int memoryCount, memoryIndex;
	/**
	 * Index 0 starts the saver after idle time, 1 on a held pound key, 2 on star and pound held
	 * together; keyPressed and restartIdle read them by these positions.
	 */
	public boolean[] saverStarts = {false, true, true};
	/**
	 * Index 0 ends the saver on a held pound key, 1 on star and pound together, 2 on the end-call
	 * key, 3 on any key.
	 */
	public boolean[] saverEnds = {true, true, true, false};
	/**
	 * saverType 2 draws a moving clock; while the saver shows, paint fills white only for type 1
	 * and black otherwise.
	 */
	public int idleSeconds = 60, startHoldSeconds = 2, endHoldSeconds = 2, saverType = 2;
	/**
	 * editedPoint is 0, 1 or 2 for the point the figure edit moves; drawingSize is the percent
	 * scale applies to every coordinate.
	 */
	public int editedPoint, drawingSize = 100;
	public FileMenuAction fileAction;
	/**
	 * The last file action started and the thread running it; each open or save command replaces
	 * both.
	 */
	public Thread fileThread;

	public Command backCommand, evaluateCommand, storeCommand, theoryCommand, memoryCommand, editorCommand,
		openCommand, urlCommand, importCommand, saveCommand, sizeCommand, saverCommand, exitCommand;

	/**
	 * scrollTop is the first entry row shown in the sheet view and theoryTop the first theory
	 * line; boundsWidth and boundsHeight are the drawing's size in pixels from computeBounds.
	 */
	private int categoryIndex, scrollTop, theoryTop, backMode, boundsWidth, boundsHeight;
	/**
	 * Held-key flags for the star-and-pound chord, set on press and cleared on release.
	 */
	private boolean starDown, poundDown;
	/**
	 * Each task below runs on its own thread and is stopped by setting its finished flag.
	 */
	private DelayedAction idleAction;
	private AutosaveTask poundTask;
	private RepeatKeyPresser repeater;
	private KeyPressTimer zeroTimer;
	private SpinnerTask spinner;
	/**
	 * One Sprite per image path, so each path is loaded once and reused on every paint.
	 */
	private Hashtable sprites = new Hashtable();

	public CalculatorCanvas(JalneNex_2 midlet, Display display)
	{
		this.midlet = midlet;
		this.display = display;
		addCommand(backCommand = new Command("Späť", Command.BACK, 1));
		addCommand(evaluateCommand = new Command("Vyčísliť výraz", Command.SCREEN, 2));
		addCommand(storeCommand = new Command("Výraz do údaja", Command.SCREEN, 3));
		addCommand(theoryCommand = new Command("Teória", Command.SCREEN, 4));
		addCommand(memoryCommand = new Command("Uložené čísla", Command.SCREEN, 5));
		addCommand(editorCommand = new Command("Editor", Command.SCREEN, 6));
		addCommand(openCommand = new Command("Otvoriť súbor", Command.SCREEN, 7));
		addCommand(urlCommand = new Command("Otvoriť URL", Command.SCREEN, 8));
		addCommand(importCommand = new Command("Importovať", Command.SCREEN, 9));
		addCommand(saveCommand = new Command("Uložiť súbor", Command.SCREEN, 10));
		addCommand(sizeCommand = new Command("Veľkosť nákresu", Command.SCREEN, 11));
		addCommand(saverCommand = new Command("Šetrič", Command.SCREEN, 12));
		addCommand(exitCommand = new Command("Koniec", Command.EXIT, 13));
		setCommandListener(this);
		// Read before the screen is first used, so stored saver choices replace the defaults
		// above.
		loadSettings();
	}

	/**
	 * Loads the bundled sample in place of any sheets and shows the categories.
	 */
	public void run()
	{
		// Any failure here is swallowed; the categories are shown afterwards in either case.
		try
		{
			InputStream in = getClass().getResourceAsStream(SAMPLE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Copied a byte at a time until read returns -1 at the end of the resource.
			for(int b = in.read(); b != -1; b = in.read()) bytes.write(b);
			in.close();
			// add is false, so the sample replaces any sheets already loaded.
			importText(bytes.toByteArray(), false);
		}
		catch(Exception e) { }
		showScreen(CATEGORIES);
	}

	public void commandAction(Command c, Displayable d)
	{
		// While the saver shows, only keys can end it.
		if(mode == SAVER) return;
		// The tests are not else-linked; each command matches at most one of them.
		if(c == backCommand) goBack();
		if(c == evaluateCommand) midlet.showExpressionForm(false);
		// Storing into an entry and opening the theory need an open sheet, so both are ignored on
		// other screens.
		if(c == storeCommand && mode == SHEET) midlet.showExpressionForm(true);
		if(c == theoryCommand && mode == SHEET) { theoryTop = 0; showScreen(THEORY); }
		if(c == memoryCommand) showScreen(MEMORY);
		if(c == editorCommand)
		{
			midlet.showEditorMenu();
			display.setCurrent(midlet.editorList);
		}
		// Opening and saving run FileMenuAction with codes 0 and 4 on a new thread.
		if(c == openCommand) startFileAction(0);
		if(c == urlCommand)
		{
			// inputMode 1 marks the shared input form as a URL request; the import below uses 3
			// and starts from SAMPLE's path.
			midlet.inputMode = 1;
			midlet.showInputForm();
			midlet.inputForm.setTitle("URL:");
		}
		if(c == importCommand)
		{
			midlet.inputMode = 3;
			midlet.showInputForm();
			midlet.inputForm.setTitle("Súbor aplikácie:");
			midlet.inputPathField.setString(SAMPLE);
		}
		if(c == saveCommand) startFileAction(4);
		if(c == sizeCommand) midlet.showDrawingSizeForm();
		if(c == saverCommand)
		{
			midlet.showSettingsForm();
			display.setCurrent(midlet.settingsForm);
		}
		if(c == exitCommand) midlet.exitApp();
	}

	private void startFileAction(int action)
	{
		fileAction = new FileMenuAction(action, this);
		fileThread = new Thread(fileAction);
		fileThread.start();
	}

	private void goBack()
	{
		// Not else-linked, so order matters: SHEETS is tested before SHEET, because going back
		// from a sheet sets mode to SHEETS, which a later SHEETS test would take straight on to
		// CATEGORIES.
		if(mode == SHEETS) showScreen(CATEGORIES);
		if(mode == SHEET)
		{
			// Finds the open sheet's category so the sheet list shows it with the open sheet
			// highlighted.
			String[] categories = getCategories();
			for(int i = 0; i < categories.length; i++)
				if(categories[i].equals(getCurrentSheet().category)) categoryIndex = i;
			selectedFormula = currentSheetIndex;
			showScreen(SHEETS);
		}
		if(mode == THEORY) showScreen(SHEET);
		// MEMORY and FIGURE_EDIT go back to the browsing screen showScreen recorded in backMode.
		if(mode == MEMORY) showScreen(backMode);
		if(mode == FIGURE_EDIT)
		{
			showScreen(backMode);
			// The point edit is left for the figure list, which takes the display back.
			display.setCurrent(midlet.figureList);
		}
	}

	public void showScreen(int screen)
	{
		// The saved numbers and the figure edit return to the screen they were opened from.
		if((screen == MEMORY || screen == FIGURE_EDIT) && mode < MEMORY) backMode = mode;
		mode = screen;
		// Leaves the full screen the saver uses.
		setFullScreenMode(false);
		refresh();
	}

	/**
	 * Solves the open sheet again and repaints; the idle time of the saver starts anew.
	 */
	public void refresh()
	{
		// Any screen change or refresh counts as activity for the idle timer.
		restartIdle();
		// Runs before updateScrollPositions, because listRows depends on boundsHeight.
		computeBounds();
		if(mode == SHEET)
		{
			// The editor may have taken the highlighted entry away.
			selectedDataIndex = move(selectedDataIndex, 0, getCurrentSheet().settings.length);
			updateScrollPositions();
			solve();
		}
		repaint();
	}

	/**
	 * The open sheet's view from its top; a sheet changed in the editor also loses its values.
	 */
	public void recalculateLayout()
	{
		// With modified set, all values, given ones included, are cleared before the sheet is
		// shown.
		if(modified) clearValues(true);
		modified = false;
		selectedDataIndex = 0;
		scrollTop = 0;
		computeBounds();
	}

	public void updateScrollPositions()
	{
		// Keeps the highlight inside scrollTop..scrollTop+rows-1: with 5 rows, entry 7 and
		// scrollTop 0 give scrollTop 3, showing entries 3 to 7.
		int rows = listRows();
		if(selectedDataIndex < scrollTop) scrollTop = selectedDataIndex;
		if(selectedDataIndex >= scrollTop + rows) scrollTop = selectedDataIndex - rows + 1;
	}

	/**
	 * The extent of the drawing shown, at drawingSize percent.
	 */
	public void computeBounds()
	{
		// Only the points a figure's type uses count, so x2 of a text figure does not widen the
		// drawing.
		ButtonLayout[] figures = drawnSheet().figures;
		int right = 0, bottom = 0;
		for(int i = 0; i < figures.length; i++)
		{
			int points = pointCount(figures[i]);
			right = Math.max(right, Math.max(figures[i].x1, Math.max(points > 1 ? figures[i].x2 : 0, points > 2 ? figures[i].x3 : 0)));
			bottom = Math.max(bottom, Math.max(figures[i].y1, Math.max(points > 1 ? figures[i].y2 : 0, points > 2 ? figures[i].y3 : 0)));
		}
		// Scaled, plus one pixel: a line to (50, 20) at drawingSize 50 gives 26 by 11.
		boundsWidth = scale(right) + 1;
		boundsHeight = scale(bottom) + 1;
	}

	private Library drawnSheet()
	{
		// The point edit draws the sheet highlighted in the list, which need not be the open one.
		return mode == FIGURE_EDIT ? formulas[selectedFormula] : getCurrentSheet();
	}

	public Library getCurrentSheet()
	{
		return formulas[currentSheetIndex];
	}

	/**
	 * The sheets' categories, each once, in the order of the sheets.
	 */
	public String[] getCategories()
	{
		// contains compares with equals, so each category appears once, at the position of its
		// first sheet.
		Vector categories = new Vector();
		for(int i = 0; i < formulas.length; i++)
			if(!categories.contains(formulas[i].category)) categories.addElement(formulas[i].category);
		String[] items = new String[categories.size()];
		categories.copyInto(items);
		return items;
	}

	/**
	 * The picked category; the last one when the editor has left fewer.
	 */
	private String category()
	{
		String[] categories = getCategories();
		return categories[Math.min(categoryIndex, categories.length - 1)];
	}

	private Vector sheetsInCategory()
	{
		String category = category();
		Vector sheets = new Vector();
		for(int i = 0; i < formulas.length; i++)
			if(formulas[i].category.equals(category)) sheets.addElement(new Integer(i));
		return sheets;
	}

	/**
	 * The value of the open sheet's entry with this title; without one, hasError is set and 0
	 * returned.
	 */
	public double getValue(String title)
	{
		Settings[] data = getCurrentSheet().settings;
		for(int i = 0; i < data.length; i++)
			if(title.equals(data[i].title) && !data[i].value.equals("")) return Double.parseDouble(data[i].value);
		hasError = true;
		return 0;
	}

	/**
	 * Clears the highlighted entry and every computed value, so that solving computes them anew.
	 * entering marks the highlighted entry as one whose value or expression the user gives.
	 */
	public void clearSelected(boolean entering)
	{
		clearValues(false);
		// given is set after clearing, since clearValues resets it on the highlighted entry.
		getCurrentSheet().settings[selectedDataIndex].given = entering;
	}

	/**
	 * Computed values always go; all also takes what the user gave.
	 */
	private void clearValues(boolean all)
	{
		Settings[] data = getCurrentSheet().settings;
		for(int i = 0; i < data.length; i++)
		{
			// Values go for every entry when all is set, else only for computed ones and the
			// highlighted one; expressions and given flags go only when all is set or for the
			// highlighted one. computed is reset on each entry, so afterwards no entry counts as
			// computed.
			if(all || data[i].computed || i == selectedDataIndex) data[i].value = "";
			if(all || i == selectedDataIndex) { data[i].expression = ""; data[i].given = false; }
			data[i].computed = false;
		}
	}

	/**
	 * Gives each entry without a value the value of its stored expression or of a formula named
	 * after it, once every entry that the text names has a value, until nothing more can be
	 * computed.
	 */
	private void solve()
	{
		Library sheet = getCurrentSheet();
		// compute empties errorText before each parse, so the text from before solving is kept
		// here and restored at the end.
		String errors = errorText;
		statusText = "";
		boolean progress = true;
		// Each pass first tries the entries' own expressions, then every formula whose name equals
		// an entry's title, until a pass fills nothing. Each success fills an empty value that
		// compute then skips, so there are at most one more pass than entries. With a given, b
		// from "a*2" and c from "b+1", if c's parse fails while b is empty, pass one fills b, pass
		// two c, and pass three ends.
		while(progress)
		{
			progress = false;
			for(int i = 0; i < sheet.settings.length; i++)
				progress |= compute(sheet.settings[i], sheet.settings[i].expression);
			for(int i = 0; i < sheet.formulas.length; i++)
				for(int j = 0; j < sheet.settings.length; j++)
					if(sheet.formulas[i].name.equals(sheet.settings[j].title)) progress |= compute(sheet.settings[j], sheet.formulas[i].text);
		}
		errorText = errors;
	}

	private boolean compute(Settings entry, String text)
	{
		// Only an empty entry with non-empty text is tried; returning false leaves it for a later
		// pass.
		if(!entry.value.equals("") || text.equals("")) return false;
		hasError = false;
		errorText = "";
		// The parser is given this canvas; a result counts only if hasError and errorText are
		// still clear afterwards.
		double value = new ExpressionParser(text, 0, this).result;
		if(hasError || !errorText.equals("")) return false;
		entry.value = formatDouble(value);
		entry.computed = true;
		return true;
	}

	/**
	 * Twelve significant digits, plain or with an E exponent, as ExpressionParser reads them:
	 * sind(30) gives 0.5.
	 */
	public String formatDouble(double value)
	{
		// True only for NaN and the infinities, which keep Java's own text.
		if(value - value != 0) return "" + value;
		if(value == 0) return "0";
		String sign = value < 0 ? "-" : "";
		value = Math.abs(value);
		int exponent = 0;
		// Normalises to 1 <= value < 10 with the power of ten in exponent: 123.45 becomes 1.2345
		// and 2.
		while(value >= 10) { value /= 10; exponent++; }
		while(value < 1) { value *= 10; exponent--; }
		// Twelve digits, rounded: 1.2345 gives 123450000000.
		long digits = (long)Math.floor(value * 1e11 + 0.5);
		// Rounding can carry to thirteen digits, as for 9.99999999999996, which then reads
		// 100000000000 with the exponent raised by one.
		if(digits >= 1000000000000L) { digits /= 10; exponent++; }
		String text = Long.toString(digits);
		int end = text.length();
		while(text.charAt(end - 1) == '0') end--;
		text = text.substring(0, end);
		// Exponents outside -4..11 take the E form: 0.000015 gives 1.5E-5.
		if(exponent < -4 || exponent > 11)
			return sign + text.charAt(0) + (text.length() > 1 ? "." + text.substring(1) : "") + "E" + exponent;
		// Exponents -1 to -4 get -exponent-1 zeros after the point: 0.0025 has exponent -3 and
		// gives 0.0025.
		if(exponent < 0) return sign + "0." + "000".substring(0, -exponent - 1) + text;
		while(text.length() <= exponent) text += "0";
		return sign + text.substring(0, exponent + 1) + (text.length() > exponent + 1 ? "." + text.substring(exponent + 1) : "");
	}

	// CLDC 1.1's Math has no pow, log, exp, atan, asin, acos or round: the parser's math is here.

	/**
	 * An integer exponent multiplies; a negative base also takes 1/odd, so root(-8, 3) is -2.
	 */
	public static double power(double base, double exponent)
	{
		// Integer exponents below 1024 by squaring: for 5, binary 101, result takes base and
		// base^4. A negative exponent takes the reciprocal at the end.
		if(exponent == Math.floor(exponent) && Math.abs(exponent) < 1024)
		{
			double result = 1, square = base;
			for(long n = (long)Math.abs(exponent); n > 0; n >>= 1)
			{
				if((n & 1) == 1) result *= square;
				square *= square;
			}
			return exponent < 0 ? 1 / result : result;
		}
		// A negative base with a fractional exponent has a real result only for a root of odd
		// degree; all others give NaN.
		if(base < 0)
		{
			double degree = 1 / exponent;
			return degree == Math.floor(degree) && degree % 2 != 0 ? -power(-base, exponent) : Double.NaN;
		}
		// 0 to a fractional power gives 0 without a logarithm.
		return base == 0 ? 0 : exp(exponent * naturalLog(base));
	}

	private static double exp(double x)
	{
		// Past these limits the result overflows to infinity or underflows to zero in a double.
		if(x > 709.8) return Double.POSITIVE_INFINITY;
		if(x < -745.2) return 0;
		// x = k ln2 + r with |r| at most about 0.35, so the Taylor series for e^r converges fast;
		// k doublings or halvings then restore the scale. For x = 1, k is 1 and r 0.307, giving
		// about 1.359 and then 2.718.
		int k = (int)Math.floor(x / LN2 + 0.5);
		double r = x - k * LN2, term = 1, sum = 1;
		for(int n = 1; Math.abs(term) > 1e-17; n++) { term *= r / n; sum += term; }
		for(; k > 0; k--) sum *= 2;
		for(; k < 0; k++) sum /= 2;
		return sum;
	}

	public static double round(double x)
	{
		// Halves round up: -2.5 gives -2 and 2.5 gives 3.
		return Math.floor(x + 0.5);
	}

	public static double factorial(int n)
	{
		// Below 2, negatives included, the result is 1; past 170 the double becomes infinity.
		double result = 1;
		for(int i = 2; i <= n; i++) result *= i;
		return result;
	}

	/**
	 * x = m * 2^k with m near 1, and ln m = 2 atanh((m - 1) / (m + 1)).
	 */
	public static double naturalLog(double x)
	{
		// NaN and the infinities come back unchanged.
		if(x - x != 0) return x;
		int k = 0;
		// Halvings and doublings bring x between 1/√2 and √2, so |z| stays below 0.18: for 8,
		// three halvings give 1 and the result is 3 ln 2.
		while(x > 1.4142135623730951) { x /= 2; k++; }
		while(x < 0.7071067811865476) { x *= 2; k--; }
		double z = (x - 1) / (x + 1), z2 = z * z, term = z, sum = 0;
		for(int n = 1; Math.abs(term) > 1e-18; n += 2) { sum += term / n; term *= z2; }
		return 2 * sum + k * LN2;
	}

	public static double log10(double x)
	{
		return naturalLog(x) / LN10;
	}

	/**
	 * Two halvings, atan x = 2 atan(x / (1 + sqrt(1 + x^2))), bring x under 0.2 for the series.
	 */
	public static double atan(double x)
	{
		// For x above 1, atan x = π/2 - atan(1/x).
		if(x < 0) return -atan(-x);
		if(x > 1) return Math.PI / 2 - atan(1 / x);
		// After two halvings x is at most tan(π/16), about 0.2, and the series result is
		// multiplied by 4 to undo them: 1 becomes 0.414, then 0.199, whose series gives 0.196, and
		// 4 × 0.196 is π/4.
		x = x / (1 + Math.sqrt(1 + x * x));
		x = x / (1 + Math.sqrt(1 + x * x));
		double x2 = x * x, term = x, sum = 0;
		for(int n = 1; Math.abs(term) > 1e-18; n += 2) { sum += term / n; term *= -x2; }
		return 4 * sum;
	}

	public double asin(double x)
	{
		// ±1 gives ±π/2 directly, where x/√(1-x²) would divide by zero.
		return x == 1 || x == -1 ? x * Math.PI / 2 : atan(x / Math.sqrt((1 - x) * (1 + x)));
	}

	public double acos(double x)
	{
		// acos(-1) divides by zero to infinity, and atan of infinity is π/2 - atan(0), so the
		// result is π.
		return 2 * atan(Math.sqrt((1 - x) / (1 + x)));
	}

	public void keyPressed(int keyCode)
	{
		// The star-and-pound chord needs both flags, since each key arrives as its own press.
		if(keyCode == KEY_STAR) starDown = true;
		if(keyCode == KEY_POUND) poundDown = true;
		if(mode == SAVER)
		{
			// While the saver shows, keys only end it.
			if(saverEnds[3] || (saverEnds[2] && keyCode == KEY_END_CALL) || (saverEnds[1] && starDown && poundDown)) showScreen(currentMode);
			else if(saverEnds[0] && keyCode == KEY_POUND) start(poundTask = new AutosaveTask(this, false));
			return;
		}
		// Any key outside the saver restarts the idle timer.
		restartIdle();
		if(saverStarts[2] && starDown && poundDown) { startSaver(); return; }
		// The pound task started here is stopped by keyReleased, just like the one started in the
		// saver.
		if(saverStarts[1] && keyCode == KEY_POUND) start(poundTask = new AutosaveTask(this, true));
		if(keyCode == KEY_NUM0 && mode == SHEET)
		{
			// A short press clears the highlighted entry when released; a held one, all values.
			if(clearPending) { clearPending = false; clearValues(true); refresh(); }
			else if(zeroTimer == null || zeroTimer.finished) start(zeroTimer = new KeyPressTimer(this));
			// Returning here keeps 0 from moving the highlight or opening anything.
			return;
		}
		int action = 0;
		// getGameAction throws for key codes that are not valid; action then stays 0, which none
		// of the tests below match.
		try { action = getGameAction(keyCode); } catch(IllegalArgumentException e) { }
		int step = action == UP ? -1 : action == DOWN ? 1 : 0;
		boolean arrow = step != 0 || (mode == FIGURE_EDIT && (action == LEFT || action == RIGHT));
		// Only one repeater runs at a time; keyReleased stops it on any key release.
		if(arrow && (repeater == null || repeater.finished)) start(repeater = new RepeatKeyPresser(this, keyCode));
		if(mode == CATEGORIES)
		{
			categoryIndex = move(categoryIndex, step, getCategories().length);
			// Entering a category highlights its first sheet.
			if(action == FIRE) { selectedFormula = ((Integer)sheetsInCategory().elementAt(0)).intValue(); showScreen(SHEETS); }
		}
		else if(mode == SHEETS)
		{
			Vector sheets = sheetsInCategory();
			// indexOf gives -1 when selectedFormula is not in this category, and move clamps that
			// to 0, the first sheet.
			selectedFormula = ((Integer)sheets.elementAt(move(sheets.indexOf(new Integer(selectedFormula)), step, sheets.size()))).intValue();
			if(action == FIRE)
			{
				// currentSheetIndex is set first, because recalculateLayout clears the values of
				// the open sheet.
				currentSheetIndex = selectedFormula;
				recalculateLayout();
				showScreen(SHEET);
			}
		}
		else if(mode == SHEET)
		{
			selectedDataIndex = move(selectedDataIndex, step, getCurrentSheet().settings.length);
			updateScrollPositions();
			if(action == FIRE) midlet.showExpressionForm(false);
		}
		else if(mode == THEORY) theoryTop = move(theoryTop, step, wrap(getCurrentSheet().theory, Font.getDefaultFont(), getWidth()).size());
		else if(mode == MEMORY) memoryIndex = move(memoryIndex, step, memoryCount);
		else if(mode == FIGURE_EDIT)
		{
			// The figure is the one highlighted in the figure list.
			ButtonLayout figure = formulas[selectedFormula].figures[midlet.figureList.getSelectedIndex()];
			if(arrow) movePoint(figure, action == LEFT ? -1 : action == RIGHT ? 1 : 0, step);
			else editedPoint = (editedPoint + 1) % pointCount(figure);
			// Moving a point can change the drawing's extent.
			computeBounds();
		}
		repaint();
	}

	public void keyReleased(int keyCode)
	{
		if(keyCode == KEY_STAR) starDown = false;
		if(keyCode == KEY_POUND)
		{
			poundDown = false;
			// Letting pound go stops its hold task, whichever way it was started.
			if(poundTask != null) poundTask.finished = true;
		}
		// Any release stops the repeat, even the release of another key.
		if(repeater != null) repeater.finished = true;
		// A release before the timer finishes is a short press: only the highlighted entry is
		// cleared, then the sheet is solved anew.
		if(keyCode == KEY_NUM0 && zeroTimer != null && !zeroTimer.finished)
		{
			zeroTimer.finished = true;
			clearSelected(false);
			refresh();
		}
	}

	private static int move(int index, int step, int count)
	{
		// Clamps into 0..count-1; with count 0 the result is 0.
		return Math.max(0, Math.min(count - 1, index + step));
	}

	private static void start(Runnable task)
	{
		new Thread(task).start();
	}

	/**
	 * The points a figure type has: text and image one, triangles three, the others two.
	 */
	static int pointCount(ButtonLayout figure)
	{
		// Types 5 and 12 draw text and an image at one point; 10 and 11 are the outlined and the
		// filled triangle.
		return figure.type == 5 || figure.type == 12 ? 1 : figure.type == 10 || figure.type == 11 ? 3 : 2;
	}

	private void movePoint(ButtonLayout figure, int dx, int dy)
	{
		// Coordinates never go below 0.
		if(editedPoint == 0) { figure.x1 = Math.max(0, figure.x1 + dx); figure.y1 = Math.max(0, figure.y1 + dy); }
		if(editedPoint == 1) { figure.x2 = Math.max(0, figure.x2 + dx); figure.y2 = Math.max(0, figure.y2 + dy); }
		if(editedPoint == 2) { figure.x3 = Math.max(0, figure.x3 + dx); figure.y3 = Math.max(0, figure.y3 + dy); }
	}

	private void restartIdle()
	{
		// The old timer is told to stop, so only the newest one can start the saver.
		if(idleAction != null) idleAction.finished = true;
		idleAction = null;
		if(saverStarts[0]) start(idleAction = new DelayedAction(this));
	}

	/**
	 * Starts the saver over the screen showing, which currentMode keeps for its end.
	 */
	public void startSaver()
	{
		// A second start, or a start while another screen is showing, is ignored.
		if(mode == SAVER || !isShown()) return;
		currentMode = mode;
		mode = SAVER;
		if(idleAction != null) idleAction.finished = true;
		setFullScreenMode(true);
		if(saverType == 2)
		{
			outputReady = true;
			// Only the clock saver needs the spinner that moves the time.
			start(spinner = new SpinnerTask(this));
		}
		repaint();
	}

	public void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The order here is the order loadSettings reads.
			for(int i = 0; i < saverStarts.length; i++) out.writeBoolean(saverStarts[i]);
			out.writeInt(idleSeconds);
			out.writeInt(startHoldSeconds);
			for(int i = 0; i < saverEnds.length; i++) out.writeBoolean(saverEnds[i]);
			out.writeInt(endHoldSeconds);
			out.writeInt(saverType);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			// The store keeps one record; the first one added to an empty store has ID 1, which
			// later saves overwrite. Any failure is ignored.
			if(store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	private void loadSettings()
	{
		try
		{
			// Created if absent; without a record the defaults stay. If a read fails part way,
			// fields read before it keep their new values.
			RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			if(store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for(int i = 0; i < saverStarts.length; i++) saverStarts[i] = in.readBoolean();
				idleSeconds = in.readInt();
				startHoldSeconds = in.readInt();
				for(int i = 0; i < saverEnds.length; i++) saverEnds[i] = in.readBoolean();
				endHoldSeconds = in.readInt();
				saverType = in.readInt();
			}
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	protected void paint(Graphics g)
	{
		int w = getWidth(), h = getHeight(), fh = g.getFont().getHeight();
		g.setColor(mode == SAVER && saverType != 1 ? 0 : 0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		// The first row is categoryIndex minus the visible lines plus 2, which keeps the highlight
		// on the last visible row: 160 px with 16 px lines gives 9 rows, and index 12 starts the
		// list at 4.
		if(mode == CATEGORIES) drawList(g, "Kategórie", getCategories(), null, categoryIndex, Math.max(0, categoryIndex - h / fh + 2), h / fh - 1);
		if(mode == SHEETS)
		{
			Vector sheets = sheetsInCategory();
			String[] names = new String[sheets.size()];
			for(int i = 0; i < names.length; i++) names[i] = formulas[((Integer)sheets.elementAt(i)).intValue()].name;
			int row = sheets.indexOf(new Integer(selectedFormula));
			drawList(g, category(), names, null, row, Math.max(0, row - h / fh + 2), h / fh - 1);
		}
		if(mode == SHEET)
		{
			Settings[] data = getCurrentSheet().settings;
			String[] rows = new String[data.length];
			boolean[] given = new boolean[data.length];
			for(int i = 0; i < data.length; i++)
			{
				// Entries without a value show a question mark.
				rows[i] = data[i].title + " = " + (data[i].value.equals("") ? "?" : data[i].value);
				given[i] = data[i].given;
			}
			// The description sits just below the list rows: with 5 rows shown, at 6 line heights.
			int y = fh * (Math.min(listRows(), data.length) + 1);
			drawList(g, getCurrentSheet().name, rows, given, selectedDataIndex, scrollTop, listRows());
			g.setColor(0x606060);
			g.drawString(data[selectedDataIndex].description, 0, y, Graphics.TOP | Graphics.LEFT);
			// Centred horizontally, one line below the description; figures tied to the
			// highlighted entry's title are lit.
			drawFigures(g, getCurrentSheet(), Math.max(0, (w - boundsWidth) / 2), y + fh, data[selectedDataIndex].title);
			g.setColor(0);
			// A separator and the status line take the bottom row.
			g.drawLine(0, h - fh - 1, w, h - fh - 1);
			g.drawString(statusText, 0, h - fh, Graphics.TOP | Graphics.LEFT);
		}
		if(mode == THEORY)
		{
			Vector lines = wrap(getCurrentSheet().theory, g.getFont(), w);
			String[] text = new String[lines.size()];
			lines.copyInto(text);
			// -1 highlights no line; theoryTop is the first line shown.
			drawList(g, getCurrentSheet().name, text, null, -1, theoryTop, h / fh - 1);
		}
		if(mode == MEMORY)
		{
			String[] numbers = new String[memoryCount];
			for(int i = 0; i < memoryCount; i++) numbers[i] = memorySlots[i].name + "  (" + memorySlots[i].expression + ")";
			drawList(g, "Uložené čísla", numbers, null, memoryIndex, Math.max(0, memoryIndex - h / fh + 2), h / fh - 1);
		}
		if(mode == SAVER && saverType == 2)
		{
			// The time moves about the screen with the spinner's frame while paint keeps it going.
			outputReady = true;
			Calendar now = Calendar.getInstance();
			int minute = now.get(Calendar.MINUTE), frame = spinner == null ? 0 : spinner.frame;
			String time = now.get(Calendar.HOUR_OF_DAY) + (minute < 10 ? ":0" : ":") + minute;
			g.setColor(0xFFFFFF);
			// The time moves along x one pixel a frame and along y one per seven frames, wrapping
			// in the free space; Math.max(1, …) keeps the divisor above zero when the text is as
			// wide as the screen or wider.
			g.drawString(time, frame % Math.max(1, w - g.getFont().stringWidth(time)), frame / 7 % Math.max(1, h - fh), Graphics.TOP | Graphics.LEFT);
		}
		if(mode == FIGURE_EDIT)
		{
			ButtonLayout figure = formulas[selectedFormula].figures[midlet.figureList.getSelectedIndex()];
			int ox = Math.max(0, (w - boundsWidth) / 2);
			// Only the title bar, naming the figure and the point, numbered from 1.
			drawList(g, figure.name + " (bod " + (editedPoint + 1) + ")", new String[0], null, -1, 0, 0);
			drawFigures(g, formulas[selectedFormula], ox, fh, null);
			g.setColor(0xFF0000);
			// A red square centred on the edited point marks it.
			g.drawRect(ox + scale(editedPoint == 0 ? figure.x1 : editedPoint == 1 ? figure.x2 : figure.x3) - 2,
				fh + scale(editedPoint == 0 ? figure.y1 : editedPoint == 1 ? figure.y2 : figure.y3) - 2, 4, 4);
		}
	}

	/**
	 * The rows of the sheet view that leave room for the drawing, three at the least.
	 */
	private int listRows()
	{
		int fh = Font.getDefaultFont().getHeight();
		// The height less the title, description and status lines and the drawing: 320 px, 20 px
		// lines and a 101 px drawing give 7 rows.
		return Math.max(3, (getHeight() - 3 * fh - boundsHeight) / fh);
	}

	/**
	 * A title bar, then rows from first on: the selected one highlighted, bold ones where given.
	 */
	private void drawList(Graphics g, String title, String[] items, boolean[] bold, int selected, int first, int rows)
	{
		Font font = g.getFont();
		int fh = font.getHeight(), w = getWidth();
		g.setColor(0x000080);
		g.fillRect(0, 0, w, fh);
		g.setColor(0xFFFFFF);
		g.drawString(title, 1, 0, Graphics.TOP | Graphics.LEFT);
		// Rows start one line down, under the title.
		for(int i = first; i < items.length && i < first + rows; i++)
		{
			int y = fh * (i - first + 1);
			g.setColor(0xC0C0FF);
			if(i == selected) g.fillRect(0, y, w, fh);
			g.setColor(0);
			// bold marks the rows the user gave; the font is restored after the loop.
			g.setFont(bold != null && bold[i] ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font);
			g.drawString(items[i], 1, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(font);
	}

	private Vector wrap(String text, Font font, int width)
	{
		Vector lines = new Vector();
		String line = "";
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// Characters are added while the line fits; a newline always ends the line.
			if(c != '\n' && font.stringWidth(line + c) <= width) { line += c; continue; }
			// An overflow breaks at the last space after the first character and carries the rest
			// with the new character; with no such space the new character starts the next line.
			int space = line.lastIndexOf(' ');
			if(c == '\n' || space < 1) { lines.addElement(line); line = c == '\n' ? "" : "" + c; }
			else { lines.addElement(line.substring(0, space)); line = line.substring(space + 1) + c; }
		}
		// The last line, even an empty one, is always kept.
		lines.addElement(line);
		return lines;
	}

	private int scale(int value)
	{
		// Integer percent, truncated: 37 at 50 percent gives 18.
		return value * drawingSize / 100;
	}

	/**
	 * Draws the sheet's figures in their order from (ox, oy), scaled by drawingSize percent; those
	 * whose data entry is the highlighted one take their highlight colour or image.
	 */
	void drawFigures(Graphics g, Library sheet, int ox, int oy, String highlighted)
	{
		for(int i = 0; i < sheet.figures.length; i++)
		{
			ButtonLayout f = sheet.figures[i];
			// highlighted is null in the figure edit, so nothing is lit there.
			boolean lit = f.entryTitle.equals(highlighted);
			// & 255 keeps each component within 0..255.
			g.setColor(lit ? f.highlightRed & 255 : f.colorRed & 255, lit ? f.highlightGreen & 255 : f.colorGreen & 255, lit ? f.highlightBlue & 255 : f.colorBlue & 255);
			g.setStrokeStyle(f.lineStyle == 1 ? Graphics.DOTTED : Graphics.SOLID);
			int x1 = ox + scale(f.x1), y1 = oy + scale(f.y1), x2 = ox + scale(f.x2), y2 = oy + scale(f.y2);
			int x3 = ox + scale(f.x3), y3 = oy + scale(f.y3);
			// The two points may come in any order; left, top, width and height form the box
			// between them for rectangles and arcs.
			int left = Math.min(x1, x2), top = Math.min(y1, y2), width = Math.abs(x2 - x1), height = Math.abs(y2 - y1);
			if(f.type == 0) g.drawLine(x1, y1, x2, y2);
			if(f.type == 1) g.drawRect(left, top, width, height);
			if(f.type == 2) g.fillRect(left, top, width, height);
			if(f.type == 3) g.drawArc(left, top, width, height, 0, 360);
			if(f.type == 4) g.fillArc(left, top, width, height, 0, 360);
			if(f.type == 5) g.drawString(f.text, x1, y1, Graphics.TOP | Graphics.LEFT);
			if(f.type == 6) g.drawRoundRect(left, top, width, height, scale(f.width), scale(f.height));
			if(f.type == 7) g.fillRoundRect(left, top, width, height, scale(f.width), scale(f.height));
			// The sweep is endAngle minus startAngle, in degrees as Graphics takes them.
			if(f.type == 8) g.drawArc(left, top, width, height, f.startAngle, f.endAngle - f.startAngle);
			if(f.type == 9) g.fillArc(left, top, width, height, f.startAngle, f.endAngle - f.startAngle);
			if(f.type == 10) { g.drawLine(x1, y1, x2, y2); g.drawLine(x2, y2, x3, y3); g.drawLine(x3, y3, x1, y1); }
			if(f.type == 11) g.fillTriangle(x1, y1, x2, y2, x3, y3);
			if(f.type == 12)
			{
				String path = lit ? f.imageHighlight : f.imagePath;
				// Each image path is loaded once and kept in sprites; a Sprite without an image
				// draws nothing.
				Sprite sprite = (Sprite)sprites.get(path);
				if(sprite == null) sprites.put(path, sprite = new Sprite(path, f.name, path));
				if(sprite.image != null) g.drawImage(sprite.image, x1, y1, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Resets the stroke so later drawing is solid.
		g.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * The binary file: a format mark, then each sheet with all its fields.
	 */
	public byte[] toBytes()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			// importData reads these fields in exactly this order; writeUTF holds at most 65535
			// encoded bytes per string.
			out.writeUTF(FORMAT);
			out.writeInt(formulas.length);
			for(int i = 0; i < formulas.length; i++)
			{
				Library sheet = formulas[i];
				out.writeUTF(sheet.name);
				out.writeUTF(sheet.category);
				out.writeUTF(sheet.theory);
				out.writeInt(sheet.settings.length);
				for(int j = 0; j < sheet.settings.length; j++)
				{
					Settings entry = sheet.settings[j];
					out.writeUTF(entry.title);
					out.writeUTF(entry.description);
					out.writeUTF(entry.value);
					out.writeUTF(entry.expression);
					out.writeBoolean(entry.given);
					out.writeBoolean(entry.computed);
				}
				out.writeInt(sheet.formulas.length);
				for(int j = 0; j < sheet.formulas.length; j++)
				{
					out.writeUTF(sheet.formulas[j].name);
					out.writeUTF(sheet.formulas[j].text);
				}
				out.writeInt(sheet.figures.length);
				for(int j = 0; j < sheet.figures.length; j++)
				{
					ButtonLayout f = sheet.figures[j];
					// The 18 numbers of figureNumbers, then the five strings.
					int[] numbers = figureNumbers(f);
					for(int k = 0; k < numbers.length; k++) out.writeInt(numbers[k]);
					out.writeUTF(f.name);
					out.writeUTF(f.entryTitle);
					out.writeUTF(f.text);
					out.writeUTF(f.imagePath);
					out.writeUTF(f.imageHighlight);
				}
			}
		}
		catch(IOException e) { }
		return bytes.toByteArray();
	}

	public void importData(byte[] data, boolean add) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The mark must match before anything else is read.
		if(!in.readUTF().equals(FORMAT)) throw new IOException("Not a sheet file");
		Library[] sheets = new Library[in.readInt()];
		for(int i = 0; i < sheets.length; i++)
		{
			Library sheet = sheets[i] = new Library();
			sheet.name = in.readUTF();
			sheet.category = in.readUTF();
			sheet.theory = in.readUTF();
			sheet.settings = new Settings[in.readInt()];
			for(int j = 0; j < sheet.settings.length; j++)
			{
				Settings entry = sheet.settings[j] = new Settings();
				entry.title = in.readUTF();
				entry.description = in.readUTF();
				entry.value = in.readUTF();
				entry.expression = in.readUTF();
				entry.given = in.readBoolean();
				entry.computed = in.readBoolean();
			}
			sheet.formulas = new Formula[in.readInt()];
			for(int j = 0; j < sheet.formulas.length; j++)
			{
				sheet.formulas[j] = new Formula();
				sheet.formulas[j].name = in.readUTF();
				sheet.formulas[j].text = in.readUTF();
			}
			sheet.figures = new ButtonLayout[in.readInt()];
			for(int j = 0; j < sheet.figures.length; j++)
			{
				// 18 numbers in figureNumbers' order, rebuilt by figure.
				int[] numbers = new int[18];
				for(int k = 0; k < numbers.length; k++) numbers[k] = in.readInt();
				ButtonLayout f = sheet.figures[j] = figure(numbers);
				f.name = in.readUTF();
				f.entryTitle = in.readUTF();
				f.text = in.readUTF();
				f.imagePath = in.readUTF();
				f.imageHighlight = in.readUTF();
			}
		}
		// Sheets are added only after the whole file has been read, so a failing read leaves the
		// loaded sheets as they were.
		addSheets(sheets, add);
	}

	/**
	 * The text file, UTF-8, a line a record: S (sheet), then its D (data entries), F (formulas)
	 * and O (figures). Fields follow after '|'; a '\' before a character takes it as it is, and
	 * \n and \r stand for line breaks.
	 */
	public byte[] toTextBytes()
	{
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < formulas.length; i++)
		{
			Library sheet = formulas[i];
			// A sheet's D, F and O lines follow its S line, which is how importText groups them.
			line(out, "S", new String[] {sheet.name, sheet.category, sheet.theory});
			for(int j = 0; j < sheet.settings.length; j++)
			{
				Settings e = sheet.settings[j];
				// Flags are written as 1 or 0; importText takes only "1" as true.
				line(out, "D", new String[] {e.title, e.description, e.value, e.expression, e.given ? "1" : "0", e.computed ? "1" : "0"});
			}
			for(int j = 0; j < sheet.formulas.length; j++)
				line(out, "F", new String[] {sheet.formulas[j].name, sheet.formulas[j].text});
			for(int j = 0; j < sheet.figures.length; j++)
			{
				ButtonLayout f = sheet.figures[j];
				int[] numbers = figureNumbers(f);
				// 18 numbers plus five strings give 23 fields, with the strings at 18 to 22.
				String[] fields = new String[numbers.length + 5];
				for(int k = 0; k < numbers.length; k++) fields[k] = "" + numbers[k];
				fields[18] = f.name;
				fields[19] = f.entryTitle;
				fields[20] = f.text;
				fields[21] = f.imagePath;
				fields[22] = f.imageHighlight;
				line(out, "O", fields);
			}
		}
		try
		{
			return out.toString().getBytes("UTF-8");
		}
		catch(IOException e)
		{
			// UnsupportedEncodingException is an IOException; the platform's default encoding is
			// used then.
			return out.toString().getBytes();
		}
	}

	private static void line(StringBuffer out, String kind, String[] fields)
	{
		out.append(kind);
		for(int i = 0; i < fields.length; i++)
		{
			out.append('|');
			// a|b, a line break and c are written as a\|b\nc, so each record stays on one line and
			// an unescaped '|' only separates fields.
			for(int j = 0; j < fields[i].length(); j++)
			{
				char c = fields[i].charAt(j);
				if(c == '\n') out.append("\\n");
				else if(c == '\r') out.append("\\r");
				else
				{
					if(c == '|' || c == '\\') out.append('\\');
					out.append(c);
				}
			}
		}
		out.append('\n');
	}

	public void importText(byte[] data, boolean add) throws IOException
	{
		String text = new String(data, "UTF-8");
		Vector sheets = new Vector(), entries = new Vector(), rules = new Vector(), figures = new Vector();
		// Records end at '\n'; the last line needs none.
		for(int start = 0, end; start < text.length(); start = end + 1)
		{
			end = text.indexOf('\n', start);
			if(end < 0) end = text.length();
			String[] f = fields(text.substring(start, end));
			// Blank lines are skipped.
			if(f.length == 1 && f[0].equals("")) continue;
			if(f[0].equals("S"))
			{
				// A new S line closes the previous sheet by moving the collected entries, formulas
				// and figures into it.
				if(!sheets.isEmpty()) fillSheet((Library)sheets.lastElement(), entries, rules, figures);
				Library sheet = new Library();
				sheet.name = f[1];
				sheet.category = f[2];
				sheet.theory = f[3];
				sheets.addElement(sheet);
			}
			else if(sheets.isEmpty()) throw new IOException("No sheet");
			else if(f[0].equals("D"))
			{
				Settings entry = new Settings();
				// f[0] is the record kind, so fields start at 1.
				entry.title = f[1];
				entry.description = f[2];
				entry.value = f[3];
				entry.expression = f[4];
				entry.given = f[5].equals("1");
				entry.computed = f[6].equals("1");
				entries.addElement(entry);
			}
			else if(f[0].equals("F"))
			{
				Formula formula = new Formula();
				formula.name = f[1];
				formula.text = f[2];
				rules.addElement(formula);
			}
			else if(f[0].equals("O"))
			{
				int[] numbers = new int[18];
				// Numbers at 1 to 18, strings at 19 to 23.
				for(int k = 0; k < numbers.length; k++) numbers[k] = Integer.parseInt(f[k + 1]);
				ButtonLayout figure = figure(numbers);
				figure.name = f[19];
				figure.entryTitle = f[20];
				figure.text = f[21];
				figure.imagePath = f[22];
				figure.imageHighlight = f[23];
				figures.addElement(figure);
			}
			else throw new IOException("Unknown line");
		}
		// A text without any S line is refused.
		if(sheets.isEmpty()) throw new IOException("No sheet");
		// The last sheet has no later S line to close it.
		fillSheet((Library)sheets.lastElement(), entries, rules, figures);
		Library[] result = new Library[sheets.size()];
		sheets.copyInto(result);
		addSheets(result, add);
	}

	private static String[] fields(String line)
	{
		Vector fields = new Vector();
		StringBuffer field = new StringBuffer();
		for(int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			// An unescaped '|' ends a field; a backslash takes the next character, with n and r
			// read as line breaks. A bare '\r' is dropped, so lines ending in CR LF read like
			// those ending in LF, and a backslash at the very end of a line is kept as it is.
			if(c == '|') { fields.addElement(field.toString()); field.setLength(0); }
			else if(c == '\\' && i + 1 < line.length()) { c = line.charAt(++i); field.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c); }
			else if(c != '\r') field.append(c);
		}
		fields.addElement(field.toString());
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	private static void fillSheet(Library sheet, Vector entries, Vector rules, Vector figures)
	{
		sheet.settings = new Settings[entries.size()];
		entries.copyInto(sheet.settings);
		sheet.formulas = new Formula[rules.size()];
		rules.copyInto(sheet.formulas);
		sheet.figures = new ButtonLayout[figures.size()];
		figures.copyInto(sheet.figures);
		// The vectors are shared across sheets, so they are emptied for the next one.
		entries.removeAllElements();
		rules.removeAllElements();
		figures.removeAllElements();
	}

	/**
	 * A figure's numbers in the order both files keep them.
	 */
	private static int[] figureNumbers(ButtonLayout f)
	{
		// Both the binary and the text format keep these 18 numbers in this order; figure reads
		// them back by the same indexes.
		return new int[] {f.type, f.x1, f.y1, f.x2, f.y2, f.x3, f.y3, f.width, f.height, f.startAngle, f.endAngle,
			f.colorRed, f.colorGreen, f.colorBlue, f.highlightRed, f.highlightGreen, f.highlightBlue, f.lineStyle};
	}

	private static ButtonLayout figure(int[] n)
	{
		ButtonLayout f = new ButtonLayout();
		f.type = n[0]; f.x1 = n[1]; f.y1 = n[2]; f.x2 = n[3]; f.y2 = n[4]; f.x3 = n[5]; f.y3 = n[6];
		f.width = n[7]; f.height = n[8]; f.startAngle = n[9]; f.endAngle = n[10];
		f.colorRed = n[11]; f.colorGreen = n[12]; f.colorBlue = n[13];
		f.highlightRed = n[14]; f.highlightGreen = n[15]; f.highlightBlue = n[16]; f.lineStyle = n[17];
		return f;
	}

	/**
	 * The file's sheets after those loaded, or in their place.
	 */
	private void addSheets(Library[] sheets, boolean add)
	{
		// With 3 sheets loaded and 2 read, adding gives 5 with the new ones at 3 and 4; replacing
		// gives 2.
		Library[] all = new Library[(add ? formulas.length : 0) + sheets.length];
		if(add) System.arraycopy(formulas, 0, all, 0, formulas.length);
		System.arraycopy(sheets, 0, all, all.length - sheets.length, sheets.length);
		// Replacing resets these indexes so none points past the new array.
		if(!add) currentSheetIndex = selectedFormula = categoryIndex = 0;
		formulas = all;
		repaint();
	}
}
