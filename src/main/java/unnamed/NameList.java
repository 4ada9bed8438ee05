/*
 * Pairs a name with an array of item strings.
 */
package unnamed;

public final class NameList
{
	public String name;
	public String[] items;
	
	public NameList(String name, String[] items)
	{
		this.name = name;
		this.items = items;
	}
}
