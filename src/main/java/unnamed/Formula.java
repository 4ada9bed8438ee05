package unnamed;

/**
 * One formula of a sheet, shown as name=text: solving gives the data entry titled name the value
 * of text.
 */
public final class Formula
{
	public String name;
	public String text;
}
