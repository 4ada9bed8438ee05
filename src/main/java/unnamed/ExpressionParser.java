/*
 * Evaluates an infix arithmetic expression string to a double as soon as the object is built. It
 * appends a "|" end marker so that every lookahead read at pos stays inside the string. parseSum
 * calls parseProduct, which calls parseFactor, and parseFactor hands off to parseGroup,
 * parseNumber or parseFunction. parseGroup collects bracketed text and evaluates it with a fresh
 * parser that shares this caller and host, so every parser writes its messages to the same place.
 * A failed step skips its operation and parsing carries on.
 */
package unnamed;

/**
 * Recursive-descent evaluator: sum over product over factor. Errors are appended to
 * host.errorText. caller is 0 for the canvas's own solving, which alone sets host.hasError or
 * host.statusText, and 1 for the expression form.
 */
public final class ExpressionParser
{
	/**
	 * Text being evaluated; after construction it ends with the "|" marker added by evaluate.
	 */
	public String expression;
	/**
	 * Compared only against 0 and 1, and passed unchanged to every nested parser.
	 */
	public double caller;
	public CalculatorCanvas host;
	public int pos;// Aktualna pozicia v spracovavanom vyraze
	/**
	 * Set once by the constructor; parseGroup reads it from the nested parser it creates.
	 */
	public double result;
	
	public ExpressionParser(String expr, double caller, CalculatorCanvas host)
	{
		this.expression = expr;
		this.caller = caller;
		this.host = host;
		// Evaluation runs inside the constructor, so result is complete when the object is
		// returned.
		result = evaluate();
	}
	
	private double evaluate()
	{
		pos = 0;
		// The marker guarantees a character at pos after the last token; a '|' already in the
		// input is treated as the end too, so parsing stops there.
		expression += "|";
		return parseSum();
	}
	
	private double parseSum()
	{
		double num = parseProduct();
		// Terms are combined left to right: 5-2-1 takes 5, subtracts 2, then subtracts 1, giving
		// 2.
		while((expression.charAt(pos) == '+' || expression.charAt(pos) == '-') && !atEnd())
		{
			pos++;
			// After pos++ the consumed sign sits at pos - 1, and that character picks the branch.
			if(expression.charAt(pos - 1) == '+') num += parseProduct();
			if(expression.charAt(pos - 1) == '-') num -= parseProduct();
		}
		return num;
	}
	
	private double parseProduct()
	{
		double num = parseFactor(), divisor;
		// Same left-to-right scheme as parseSum: 8/2*3 is (8/2)*3 = 12.
		while((expression.charAt(pos) == '*' || expression.charAt(pos) == '/') && !atEnd())
		{
			pos++;
			if(expression.charAt(pos - 1) == '*') num *= parseFactor();
			if(expression.charAt(pos - 1) == '/')
			{
				// With a zero divisor, num is left undivided and parsing continues: 6/0 yields 6
				// plus a recorded error.
				if((divisor = parseFactor()) != 0) num /= divisor;
				else
				{
					addError("Delenie nulou.");
					if(caller == 0) host.hasError = true;
				}
			}
		}
		return num;
	}
	/**
	 * Each message ends with a newline, so errors from nested parsers pile up one per line in the
	 * shared errorText.
	 */
	private void addError(String err) { host.errorText += err + "\n"; }
	private double parseFactor()
	{
		double num = 0;
		// This prefix takes power(x, 0.5) of the whole following factor, postfix operators
		// included: placed before 4^2 it gives power(16, 0.5) = 4.
		if(expression.charAt(pos) == 0x221A) { pos++; num = CalculatorCanvas.power(parseFactor(), 0.5); } // Odmocnina
		// A '-' where a factor starts negates that factor: 2*-3 gives -6, and -2^2 gives -4.
		else if(expression.charAt(pos) == '-') { pos++; num = -parseFactor(); }
		else
		{
			// The checks below are not alternatives: each one looks at the character the previous
			// step left. A group or number can therefore be followed, in this order, by '%', a
			// divide-by-1000 suffix, '^', and the square and cube suffixes.
			if(expression.charAt(pos) == '(') num = parseGroup(false, false);
			if(isDigit()) num = parseNumber();
			// A letter or other non-operator here starts a name, so sin(0) goes to parseFunction;
			// at ')', at an operator or at the marker nothing is read.
			if(!isDigit() && !isOperator()) num = parseFunction();
			// 50% becomes 50 / 100 = 0.5.
			if(expression.charAt(pos) == '%') { pos++; num /= 100; }
			if(expression.charAt(pos) == 0x2030) { pos++; num /= 1000; }
			// The exponent is a full factor, so ^ groups to the right: 2^3^2 is 2^(3^2) = 512.
			if(expression.charAt(pos) == '^') { pos++; num = CalculatorCanvas.power(num, parseFactor()); }
			if(expression.charAt(pos) == 0x00B2) { pos++; num = CalculatorCanvas.power(num, 2);}
			if(expression.charAt(pos) == 0x00B3) { pos++; num = CalculatorCanvas.power(num, 3);}
		}
		return num;
	}
	private double parseGroup(boolean params, boolean compulsory) // params == true - parsuj cast <param>[,<param>...]
	{
		// Collects the raw text up to and including the closing ')' or ',', and the substring call
		// drops that last character.
		String num = "";
		// A group and a function's first argument start on '('; a function name at the end of the
		// expression has nothing to read.
		if((!params || compulsory) && expression.charAt(pos) != '(')
		{
			addError("Chýba (");
			if(caller == 0) host.statusText = "Vo vzorci chýba (";
			// If text remains, the character standing where '(' belongs is skipped as if it were
			// one: sin+3 reports both brackets missing and takes sin of 3.
			if(atEnd()) return 0;
		}
		// A later argument begins just past the ',' that the previous call stepped over. Backing
		// onto that ',' lets the pre-increment land on the argument's first character, so in
		// pow(2,3) the second call collects "3)".
		if(params && !compulsory) pos--;
		// Counts unclosed '(' including the opening one; the matching ')' brings it to 0 and ends
		// the loop.
		int closeCtr = 1;
		while(closeCtr != 0)
		{
			pos++;
			num += expression.charAt(pos);
			if(expression.charAt(pos) == '(') closeCtr++;
			if(expression.charAt(pos) == ')') closeCtr--;
			// Reaching the end marker without ')' reports the missing bracket and stays on the
			// marker, so the caller ends there.
			if(pos == expression.length() - 1 && expression.charAt(pos) != ')')
			{
				addError("Chýba )");
				if(caller == 0) host.statusText = "Vo vzorci chýba )";
				pos--;
				break;
			}
			// A ',' splits arguments only at depth 1, so pow(pow(2,2),3) keeps the inner comma
			// inside the first argument; the marker ends any group.
			if((params && expression.charAt(pos) == ',' && closeCtr == 1) || (expression.charAt(pos) == '|')) break;
		}
		// Steps past the ')' or ',' so the caller continues with the next character.
		pos++;
		// The nested parser appends its own marker and reports to the same host under the same
		// caller.
		ExpressionParser parser = new ExpressionParser(num.substring(0, num.length() - 1), caller, host);
		return parser.result;
	}
	private double parseNumber()
	{
		// placeValue is that of the next fractional digit: "3.25" gives 3 + 0.2 + 0.05.
		double num = 0, placeValue = 0.1;
		int sign = 1;
		// parseFactor only calls this on a digit, so a leading '-' comes from an exponent: 2E-3 is
		// 2 * 10^-3 = 0.002.
		if(expression.charAt(pos) == '-') { pos++; sign = -1; }
		while(isDigit() && !atEnd())
		{
			// The integer part is built digit by digit: "42" is 4, then 4*10 + 2.
			num = num * 10 + Integer.parseInt("" + expression.charAt(pos));
			pos++;
		}
		if(expression.charAt(pos) == '.')
		{
			pos++;
			while(isDigit() && !atEnd())
			{
				num += placeValue * Integer.parseInt("" + expression.charAt(pos));
				pos++;
				placeValue /= 10;
			}
		}
		// The exponent is parsed recursively, so it may carry a sign, a fraction or another E.
		if(expression.charAt(pos) == 'E') { pos++; num *= CalculatorCanvas.power(10, parseNumber()); }
		return num * sign;
	}
	private boolean atEnd()
	{
		// True only on a '|' character, whether it is the added marker or one from the input.
		if(expression.charAt(pos) == '|') return true;
		else return false;
	}
	private double parseFunction()
	{
		double num = 0;
		String funcName = "";
		// The name runs until an operator or the marker; digits, letters, '.' and ',' all join it,
		// so in sin(30) the name stops at '('.
		while(!isOperator() && !atEnd())
		{
			funcName += expression.charAt(pos);
			pos++;
		}
		// Constants read no argument, so pi is used bare.
		if(funcName.equals("pi") || funcName.equals("\u03C0")) num = Math.PI;// Pi
		else if(funcName.equals("ee")) num = 2.7182818284590452354; // ln (ee)
		// Trigonometricke funkcie
		else if(funcName.equals("sin")) num = Math.sin(parseGroup(true, true));
		else if(funcName.equals("cos")) num = Math.cos(parseGroup(true, true));
		else if(funcName.equals("tg") || funcName.equals("tan"))
		{
			double var = parseGroup(true, true);
			if(Math.cos(var) != 0) num = Math.tan(var); else
			{
				addError("Tangens nie je definovaný.");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("cot") || funcName.equals("cotg") || funcName.equals("cotan"))
		{
			double var = parseGroup(true, true);
			if(Math.sin(var) != 0) num = Math.cos(var) / Math.sin(var); else
			{
				addError("Kotangens nie je definovaný.");
				if(caller == 0) host.hasError = true;
			}
		}
		// Goniometrické funkcie pre deg (stupne)
		else if(funcName.equals("sind")) num = Math.sin(parseGroup(true, true) * Math.PI / 180);
		else if(funcName.equals("cosd")) num = Math.cos(parseGroup(true, true) * Math.PI / 180);
		else if(funcName.equals("tand") || funcName.equals("tgd"))
		{
			// Checked in degrees, since the cosine of 90 degrees in radians is not exactly 0.
			double var = parseGroup(true, true);
			if(Math.abs(var % 180) != 90) num = Math.tan(var * Math.PI / 180); else
			{
				addError("Tangens nie je definovaný.");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("cotd") || funcName.equals("cotgd") || funcName.equals("cotand"))
		{
			double var = parseGroup(true, true);
			// var % 180 is 0 at every multiple of 180, where the sine is 0: cotd(360) reports an
			// error and leaves num at 0.
			if(var % 180 != 0) num = Math.cos(var * Math.PI / 180) / Math.sin(var * Math.PI / 180); else
			{
				addError("Kotangens nie je definovaný.");
				if(caller == 0) host.hasError = true;
			}
		}
		// Mocniny
		else if(funcName.equals("power") || funcName.equals("pow"))
		{
			double base = parseGroup(true, true);
			double exponent = parseGroup(true, false);
			// Allowed: positive base, zero base with positive exponent, negative base with a
			// nonzero integer exponent, or one whose reciprocal leaves remainder 1 mod 2, e.g. 1/3.
			if((base == 0 && exponent > 0) || (base < 0 && exponent != 0 && CalculatorCanvas.round(exponent) == exponent) || (1 / exponent) % 2 == 1 || base > 0) num = CalculatorCanvas.power(base, exponent);
			else
			{
				addError("Základ alebo exponent je chybný");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("root"))
		{
			double base = parseGroup(true, true);
			double exponent = 1 / parseGroup(true, false);
			// exponent is the reciprocal of the degree, so root(-8, 3) passes as 1/exponent = 3.
			if((base == 0 && exponent > 0) || (base < 0 && exponent != 0 && CalculatorCanvas.round(exponent) == exponent) || (1 / exponent) % 2 == 1 || base > 0) num = CalculatorCanvas.power(base, exponent);
			else
			{
				addError("Základ alebo exponent je chybný");
				if(caller == 0) host.hasError = true;
			}
		}
		// Matematicke funkcie
		else if(funcName.equals("abs")) num = Math.abs(parseGroup(true, true)); // Absolutna hodnota
		else if(funcName.equals("prh")) // Prevratena hodnota
		{
			double param;
			if((param = parseGroup(true, true)) != 0) num = 1 / param; else
			{
				addError("Nedá sa urobiť prevrátená hodnota z čísla 0.");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("opc")) num = -parseGroup(true, true); // Opacna hodnota
		else if(funcName.equals("fact") || funcName.equals("fakt")) // Faktorial
		{
			int param;
			// The argument is truncated toward zero before the check: fact(4.7) computes
			// factorial(4), and fact(-0.5) passes as 0.
			if((param = (int)parseGroup(true, true)) >= 0) num = CalculatorCanvas.factorial(param); else
			{
				addError("Faktoriál zo záporného čísla (" + param + ").");
			}
		}
		else if(funcName.equals("div") || funcName.equals("clcp"))
		{
			double a = parseGroup(true, true);
			double b;
			// Both operands are truncated to int before dividing: div(7.9, 2) gives 3, and a divisor
			// such as 0.5 truncates to a division by zero.
			if((b = (int)parseGroup(true, false)) != 0) num = (int)a / (int)b; else
			{
				addError("Delenie nulou.");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("mod") || funcName.equals("zv"))
		{
			double a = parseGroup(true, true);
			double b;
			// Java remainder keeps the dividend's sign: mod(-7, 3) gives -1. The divisor is truncated
			// as in div.
			if((b = (int)parseGroup(true, false)) != 0) num = (int)a % (int)b; else
			{
				addError("Delenie nulou.");
				if(caller == 0) host.hasError = true;
			}
		}
		else if(funcName.equals("loge")) // Prirodzený logaritmus
		{
			double param;
			if((param = parseGroup(true, true)) > 0) num = CalculatorCanvas.naturalLog(param); else
			{
				addError("Logaritmované číslo nie je kladné (" + param + ").");
			}
		}
		else if(funcName.equals("log")) // Základný logaritmus
		{
			double param1 = parseGroup(true, true);
			double param2 = parseGroup(true, false);
			// The base is the second argument: log(8, 2) is ln 8 / ln 2 = 3. The base is checked
			// first, so only the first failing check is reported.
			if(param2 == 1)
			{
				addError("Základ logaritmu je 1.");
			}
			else if(param2 <= 0)
			{
				addError("Základ logaritmu nie je kladné číslo (" + param2 + ").");
			}
			else if(param1 <= 0)
			{
				addError("Logaritmované číslo nie je kladné (" + param1 + ").");
			}
			else
			{
				num = CalculatorCanvas.naturalLog(param1) / CalculatorCanvas.naturalLog(param2);
			}
		}
		else if(funcName.equals("logd")) // Dekadický logaritmus
		{
			double param;
			if((param = parseGroup(true, true)) > 0) num = CalculatorCanvas.log10(param); else
			{
				addError("Logaritmované číslo nie je kladné (" + param + ").");
			}
		}
		else if(funcName.equals("asin") || funcName.equals("arcsin"))
		{
			double param = parseGroup(true, true);
			if(param >= -1 && param <= 1)
			{
				num = host.asin(param);
			}
			else addError("Nesprávny argument funkcie asin (" + param + ").");
		}
		else if(funcName.equals("acos") || funcName.equals("arccos"))
		{
			double param = parseGroup(true, true);
			if(param >= -1 && param <= 1)
			{
				num = host.acos(param);
			}
			else addError("Nesprávny argument funkcie acos (" + param + ").");
		}
		else if(funcName.equals("atan") || funcName.equals("arctan") || funcName.equals("arctg"))
		{
			num = CalculatorCanvas.atan(parseGroup(true, true));
		}
		else if(funcName.equals("acot"))
		{
			// Computed as pi/2 minus atan, so acot(1) is pi/4.
			num = Math.PI / 2 - CalculatorCanvas.atan(parseGroup(true, true));
		}
		else if(funcName.equals("asind") || funcName.equals("arcsind"))
		{
			double param = parseGroup(true, true);
			if(param >= -1 && param <= 1)
			{
				// The radian result is scaled by 180/pi to give degrees.
				num = host.asin(param) * 180 / Math.PI;
			}
			else addError("Nesprávny argument funkcie asind (" + param + ").");
		}
		else if(funcName.equals("acosd") || funcName.equals("arccosd"))
		{
			double param = parseGroup(true, true);
			if(param >= -1 && param <= 1)
			{
				num = host.acos(param) * 180 / Math.PI;
			}
			else addError("Nesprávny argument funkcie acosd (" + param + ").");
		}
		else if(funcName.equals("atand") || funcName.equals("arctand") || funcName.equals("arctgd"))
		{
			num = CalculatorCanvas.atan(parseGroup(true, true)) * 180 / Math.PI;
		}
		else if(funcName.equals("acotd"))
		{
			num = (Math.PI / 2 - CalculatorCanvas.atan(parseGroup(true, true))) * 180 / Math.PI;
		}
		// Klavesnicove funkcie
		else if(funcName.equals("\u00BC")) num = 0.25;
		else if(funcName.equals("\u00BD")) num = 0.5;
		else if(funcName.equals("\u00BE")) num = 0.75;
		else if(funcName.equals("\u2154")) num = 0.66666666666666666666666666666667;
		else if(funcName.equals("\u215B")) num = 0.125;
		else if(funcName.equals("\u215C")) num = 0.375;
		else if(funcName.equals("\u215D")) num = 0.625;
		else if(funcName.equals("\u215E")) num = 0.875;
		else if(funcName.equals("\u2153")) num = 0.33333333333333333333333333333333;
		else
		{
			// In mode 2 names are looked up by title in the current sheet's data entries; other modes
			// report an unknown function.
			if(host.mode == CalculatorCanvas.SHEET)
			{
				boolean found = false;
				// The loop does not stop at a match, so when titles repeat, the last matching
				// entry sets num.
				for(int i = 0; i < host.getCurrentSheet().settings.length; i++)
				{
					if(funcName.equals(host.getCurrentSheet().settings[i].title))
					{
						found = true;
						// For the form's parser the flag is cleared first, so the check after
						// getValue reflects only this lookup.
						if(caller == 1) host.hasError = false;
						num = host.getValue(host.getCurrentSheet().settings[i].title);
						if(host.hasError && caller == 1) addError("Chýba hodnota: " + funcName);
					}
				}
				if(!found)
				{
					addError("Nedefinované: " + funcName);
					// Only the canvas's own solving also puts the undefined name in the status
					// line.
					if(caller == 0) host.statusText = "Nedefinované: " + funcName;
				}
			}
			else addError("Neznáma funkcia: " + funcName);
		}
		return num;
	}
	private boolean isOperator()
	{
		boolean retval = false;
		// '.', ',' and 'E' are not operators, so the name loop in parseFunction runs through them.
		if(expression.charAt(pos) == '(' || expression.charAt(pos) == ')' ||
			expression.charAt(pos) == '+' || expression.charAt(pos) == '-' ||
			expression.charAt(pos) == '*' || expression.charAt(pos) == '/' ||
			expression.charAt(pos) == '|' || expression.charAt(pos) == '^' ||
			expression.charAt(pos) == '%' || expression.charAt(pos) == 0x00B2 ||
			expression.charAt(pos) == 0x00B3 || expression.charAt(pos) == 0x2030 ||
			expression.charAt(pos) == 0x221A)
			retval = true;
		return retval;
	}
	private boolean isDigit()
	{
		boolean retval = false;
		// Only ASCII 0 to 9 count, so ".5" is not taken as a number and goes to parseFunction as a
		// name.
		if(expression.charAt(pos) == '0' || expression.charAt(pos) == '1' ||
			expression.charAt(pos) == '2' || expression.charAt(pos) == '3' ||
			expression.charAt(pos) == '4' || expression.charAt(pos) == '5' ||
			expression.charAt(pos) == '6' || expression.charAt(pos) == '7' ||
			expression.charAt(pos) == '8' || expression.charAt(pos) == '9')
			retval = true;
		return retval;
	}
}
