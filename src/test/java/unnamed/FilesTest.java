/*
 * Tests the canvas's file commands end to end. fileAction sends a command, waits for the file
 * thread where needed, fills the shared input form and presses OK, then reads the first item of
 * the message form. Phone paths live under the temporary user.home that Phone sets up. A local
 * HTTP server serves sheets for opening from a URL. The binary and text encoders must give back
 * the same sheets.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FilesTest extends Phone
{
	/**
	 * Row indices of inputTypeGroup.
	 */
	static final int BINARY = 0, TEXT = 1;

	/**
	 * The canvas's file command, then the path and type in the input form, OK, and the file
	 * action's end; gives the message shown, or null.
	 */
	static String fileAction(Command command, String path, int type) throws Exception
	{
		// Cleared first, so null means this action showed no message and a stale message is never
		// read.
		midlet.messageForm = null;
		canvas.commandAction(command, canvas);
		// Open and save do work on canvas.fileThread before the form is filled, so that thread is
		// joined first.
		if(command == canvas.openCommand || command == canvas.saveCommand) canvas.fileThread.join();
		midlet.inputPathField.setString(path);
		midlet.inputTypeGroup.setSelectedIndex(type, true);
		midlet.commandAction(midlet.inputOkCommand, midlet.inputForm);
		// Unless inputMode is 3, OK starts work on fileThread, which is joined so its message is
		// in place.
		if(midlet.inputMode != 3) canvas.fileThread.join();
		return midlet.messageForm == null ? null : ((StringItem)midlet.messageForm.get(0)).getText();
	}

	static File phoneFile(String path)
	{
		// Parent folders are made, so a test can write the file straight away.
		File file = new File(home, ".microemulator/filesystem/" + path);
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * Every field of a sheet set, Slovak letters and the text format's marks among them.
	 */
	static void fillEveryField(Library sheet)
	{
		// Includes the | separator, a backslash, a newline and a carriage return, so the text
		// format must escape them.
		sheet.theory = "Teória: ľščťžýáíé | \\ \n druhý riadok\r";
		sheet.settings[0].value = "1.5E-7";
		sheet.settings[0].expression = "t*2";
		sheet.settings[0].given = true;
		sheet.settings[1].computed = true;
		ButtonLayout f = sheet.figures[0];
		f.type = 1; f.x1 = 2; f.y1 = 3; f.x2 = 4; f.y2 = 5; f.x3 = 6; f.y3 = 7; f.width = 8; f.height = 9;
		f.startAngle = 10; f.endAngle = 11; f.colorRed = 12; f.colorGreen = 13; f.colorBlue = 14;
		f.highlightRed = 15; f.highlightGreen = 16; f.highlightBlue = 17; f.lineStyle = 1;
		f.name = "n"; f.entryTitle = "v"; f.text = "ť"; f.imagePath = "a.png"; f.imageHighlight = "b.png";
	}

	@Test
	public void saveWritesEverySheetAndNeverOverwrites() throws Exception
	{
		assertNull(fileAction(canvas.saveCommand, "c/ulozene.bin", BINARY));
		// Save writes exactly canvas.toBytes().
		assertArrayEquals(canvas.toBytes(), Files.readAllBytes(phoneFile("c/ulozene.bin").toPath()));
		// A second save to the same path is refused, even with the other type.
		assertEquals("Súbor už existuje.", fileAction(canvas.saveCommand, "c/ulozene.bin", TEXT));
	}

	@Test
	public void openAddsTheFilesSheetsToTheCategories() throws Exception
	{
		// One sheet in the text format, with one data line and one formula line.
		Files.write(phoneFile("c/kruh.txt").toPath(), "S|Guľa|Stereometria|\nD|r|polomer|||0|0\nF|V|4/3*pi*r^3\n".getBytes("UTF-8"));
		int loaded = canvas.formulas.length;
		assertNull(fileAction(canvas.openCommand, "c/kruh.txt", TEXT));
		// Opened sheets are added after the loaded ones, and their category becomes the last
		// category.
		assertEquals(loaded + 1, canvas.formulas.length);
		assertEquals("Guľa", canvas.formulas[loaded].name);
		assertEquals("4/3*pi*r^3", canvas.formulas[loaded].formulas[0].text);
		assertEquals("Stereometria", canvas.getCategories()[canvas.getCategories().length - 1]);
		assertEquals("Súbor neexistuje.", fileAction(canvas.openCommand, "c/nie.txt", TEXT));
		// Reading the text file as binary fails.
		assertEquals("Súbor obsahuje neplatné dáta.", fileAction(canvas.openCommand, "c/kruh.txt", BINARY));
		Files.write(phoneFile("c/iny.txt").toPath(), "Nákupný zoznam\n".getBytes("UTF-8"));
		// A text file with no sheet lines is rejected. The count check below shows nothing was
		// added by either failure.
		assertEquals("Súbor obsahuje neplatné dáta.", fileAction(canvas.openCommand, "c/iny.txt", TEXT));
		assertEquals(loaded + 1, canvas.formulas.length);
	}

	@Test
	public void openFromAUrlImportsBothFormats() throws Exception
	{
		home();
		fillEveryField(canvas.formulas[0]);
		// Text bytes are served for paths ending in .txt, and binary bytes for any other path.
		final byte[][] served = {canvas.toTextBytes(), canvas.toBytes()};
		// Port 0 lets the system pick a free loopback port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				String path = exchange.getRequestURI().getPath();
				byte[] body = path.endsWith(".txt") ? served[0] : served[1];
				// Paths outside /sheets get status 404, although a body is still sent.
				exchange.sendResponseHeaders(path.startsWith("/sheets") ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			int loaded = canvas.formulas.length;
			assertNull(fileAction(canvas.urlCommand, url + "/sheets.txt", TEXT));
			assertNull(fileAction(canvas.urlCommand, url + "/sheets.bin", BINARY));
			// Each of the two opens appends a copy of every loaded sheet, giving three times the
			// count.
			assertEquals(3 * loaded, canvas.formulas.length);
			assertEquals(canvas.formulas[0].theory, canvas.formulas[loaded].theory);
			assertEquals(canvas.formulas[0].theory, canvas.formulas[2 * loaded].theory);
			String failed = "Chyba počas otvárania súboru. Súbor neexistuje alebo nastala chyba spojenia.";
			assertEquals(failed, fileAction(canvas.urlCommand, url + "/nie.txt", TEXT));
		}
		finally
		{
			server.stop(0);
		}
		// Once the server is stopped, the connection failure gives the same message as the 404.
		assertEquals("Chyba počas otvárania súboru. Súbor neexistuje alebo nastala chyba spojenia.", fileAction(canvas.urlCommand, url + "/sheets.txt", TEXT));
	}

	@Test
	public void importABundledFile() throws Exception
	{
		int loaded = canvas.formulas.length;
		// The bundled SAMPLE resource holds three sheets, and its third is "Kruh".
		assertNull(fileAction(canvas.importCommand, CalculatorCanvas.SAMPLE, TEXT));
		assertEquals(loaded + 3, canvas.formulas.length);
		assertEquals("Kruh", canvas.formulas[loaded + 2].name);
		assertEquals("Chyba počas otvárania súboru.", fileAction(canvas.importCommand, "/nie.txt", TEXT));
		assertEquals("Súbor obsahuje neplatné dáta.", fileAction(canvas.importCommand, CalculatorCanvas.SAMPLE, BINARY));
	}

	@Test
	public void bothFormatsGiveBackTheSameSheets() throws Exception
	{
		fillEveryField(canvas.formulas[0]);
		byte[] binary = canvas.toBytes(), text = canvas.toTextBytes();
		// The bytes afterwards equal those before the import, so importing with false leaves the
		// same sheets in place.
		canvas.importData(binary, false);
		assertArrayEquals(binary, canvas.toBytes());
		assertArrayEquals(text, canvas.toTextBytes());
		canvas.importText(text, false);
		assertArrayEquals(binary, canvas.toBytes());
		// The escaped marks in the theory survive a pass through the text format.
		assertEquals("Teória: ľščťžýáíé | \\ \n druhý riadok\r", canvas.formulas[0].theory);
		assertTrue(canvas.formulas[0].settings[0].given);
	}
}
