/*
 * Holds a name and a value string together with an integer position.
 */
package unnamed;

public final class HistoryEntry
{
	public String name;
	public String value;
	public int position;
	
	public HistoryEntry(String n, String v,  String s, int p)
	{
		this.name = n;
		this.value = v;
		this.position = p;
	}
}
