/*
 * Checks ExpressionParser and the canvas's numeric and formatting helpers against known values.
 * parse builds a parser over one expression and reads its result, and error returns whatever
 * messages that parse left in canvas.errorText. The math helpers are compared with StrictMath over
 * ranges of inputs. Formatted numbers must parse back to the value they came from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpressionParserTest extends Phone
{
	static double parse(String expression)
	{
		// Messages are appended, each ending in a newline, so the text is cleared for every
		// expression.
		canvas.errorText = "";
		return new ExpressionParser(expression, 1, canvas).result;
	}

	static String error(String expression)
	{
		parse(expression);
		return canvas.errorText;
	}

	@Test
	public void rulesOfTheGrammar()
	{
		home();
		assertEquals(14, parse("2+3*4"), 0);
		// Subtraction groups to the left: (8-3)-2 = 3.
		assertEquals(3, parse("8-3-2"), 0);
		assertEquals(20, parse("(2+3)*4"), 0);
		// Powers group to the right: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
		assertEquals(512, parse("2^3^2"), 0);
		// % divides by 100 and ‰ by 1000.
		assertEquals(0.5, parse("50%"), 0);
		assertEquals(0.002, parse("2‰"), 1e-15);
		assertEquals(9, parse("3²"), 0);
		assertEquals(3, parse("√9"), 1e-12);
		assertEquals(1500, parse("1.5E3"), 1e-9);
		assertEquals(0.002, parse("2E-3"), 1e-15);
		assertEquals(-5, parse("-5"), 0);
		assertEquals(-6, parse("2*-3"), 0);
		// An odd root of a negative number is allowed: root(-8,3) is -2.
		assertEquals(-2, parse("root(-8,3)"), 1e-12);
		// div drops the fraction of 3.95. mod keeps the dividend's sign, as -7 mod 3 is -1.
		// fact(3.7) gives 3! = 6.
		assertEquals(3, parse("div(7.9,2)"), 0);
		assertEquals(-1, parse("mod(-7,3)"), 0);
		assertEquals(3, parse("log(8,2)"), 1e-12);
		assertEquals(6, parse("fact(3.7)"), 0);
		assertEquals(0.75, parse("¾"), 0);
	}

	@Test
	public void eachErrorPathReportsItsMessage()
	{
		home();
		assertEquals("Delenie nulou.\n", error("6/0"));
		// Division by zero is reported but parsing goes on, with 6 as the result.
		assertEquals(6, parse("6/0"), 0);
		assertEquals("Delenie nulou.\n", error("div(1,0)"));
		assertEquals("Delenie nulou.\n", error("mod(1,0)"));
		// div reports zero division for the divisor 0.5 as well.
		assertEquals("Delenie nulou.\n", error("div(7,0.5)"));
		assertEquals("Kotangens nie je definovaný.\n", error("cot(0)"));
		assertEquals("Základ alebo exponent je chybný\n", error("power(0-2,0.5)"));
		assertEquals("Základ alebo exponent je chybný\n", error("root(0-8,2)"));
		assertEquals("Nedá sa urobiť prevrátená hodnota z čísla 0.\n", error("prh(0)"));
		assertEquals("Faktoriál zo záporného čísla (-3).\n", error("fact(0-3)"));
		assertEquals("Logaritmované číslo nie je kladné (0.0).\n", error("loge(0)"));
		assertEquals("Logaritmované číslo nie je kladné (-1.0).\n", error("logd(0-1)"));
		assertEquals("Základ logaritmu je 1.\n", error("log(2,1)"));
		assertEquals("Základ logaritmu nie je kladné číslo (-2.0).\n", error("log(2,0-2)"));
		assertEquals("Logaritmované číslo nie je kladné (0.0).\n", error("log(0,2)"));
		assertEquals("Nesprávny argument funkcie asin (2.0).\n", error("asin(2)"));
		assertEquals("Nesprávny argument funkcie acosd (2.0).\n", error("acosd(2)"));
		assertEquals("Neznáma funkcia: foo\n", error("foo(1)"));
		assertEquals("Chýba )\n", error("cos(0"));
		assertEquals("Chýba )\n", error("2*(3+4"));
		// The same message can be added twice for one expression.
		assertEquals("Chýba )\nChýba )\n", error("power(2"));
		assertEquals("Chýba (\n", error("2*sin"));
	}

	@Test
	public void theMathHelpersMatchJavaSE()
	{
		for(double x = -20; x <= 20; x += 0.37)
		{
			double e = StrictMath.exp(x);
			// The tolerance scales with e, so large and small powers are held to the same relative
			// error.
			assertEquals(e, CalculatorCanvas.power(Math.E, x), e * 1e-11);
			assertEquals(x, CalculatorCanvas.naturalLog(StrictMath.exp(x)), 1e-11);
			assertEquals(StrictMath.atan(x), CalculatorCanvas.atan(x), 1e-12);
			assertEquals(StrictMath.log10(e), CalculatorCanvas.log10(e), 1e-11);
		}
		for(double x = -1; x <= 1; x += 0.0625)
		{
			assertEquals(StrictMath.asin(x), canvas.asin(x), 1e-12);
			assertEquals(StrictMath.acos(x), canvas.acos(x), 1e-12);
		}
		assertEquals(1024, CalculatorCanvas.power(2, 10), 0);
		assertEquals(0.001, CalculatorCanvas.power(10, -3), 1e-18);
		assertEquals(-8, CalculatorCanvas.power(-2, 3), 0);
		assertEquals(Math.sqrt(2), CalculatorCanvas.power(2, 0.5), 1e-15);
		assertEquals(3628800, CalculatorCanvas.factorial(10), 0);
		// round goes half up toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
		assertEquals(3, CalculatorCanvas.round(2.5), 0);
		assertEquals(-2, CalculatorCanvas.round(-2.5), 0);
	}

	@Test
	public void formattedNumbersReadBack()
	{
		// Shows where formatting switches to an exponent: 1e-7 becomes 1E-7 but 0.00012 stays
		// plain, and 1e11 is written in full.
		double[] values = {0.5, -3, 123456.789, 1e-7, 0.00012, 2.5e15, -6.02e-300, 1e11, 9999999999.99};
		String[] texts = {"0.5", "-3", "123456.789", "1E-7", "0.00012", "2.5E15", "-6.02E-300", "100000000000", "9999999999.99"};
		for(int i = 0; i < values.length; i++)
		{
			assertEquals(texts[i], canvas.formatDouble(values[i]));
			// The error allowed is relative: 1e-12 times the value's size.
			assertEquals(values[i], parse(texts[i]), Math.abs(values[i]) * 1e-12);
		}
		// The binary error of 0.1+0.2 is rounded away in the shown text.
		assertEquals("0.3", canvas.formatDouble(0.1 + 0.2));
		assertEquals("0.5", canvas.formatDouble(Math.sin(Math.PI / 6)));
	}
}
