/*
 * Pairs an integer value with a text label.
 */
package unnamed;

public final class NamedValue
{
	public int value;
	public String label;

	public NamedValue( int value, String label )
	{
		this.value = value;
		this.label = label;
	}
}
