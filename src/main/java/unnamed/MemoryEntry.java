package unnamed;

/**
 * A saved number: name is the number's text, value says where it came from and expression is
 * what gave it.
 */
public final class MemoryEntry
{
	public String name;
	public String value;
	public String expression;

	public MemoryEntry(String name, String value, String expression)
	{
		this.name = name;
		this.value = value;
		this.expression = expression;
	}
}
