package unnamed;

/**
 * Groups functions, constants and units under a name, file name, description and enabled flag.
 */
public final class Library
{
	public boolean enabled;
	public String name, fileName, description;
	public Settings[] functions;
	public Formula[] constants;
	public ButtonLayout[] units;
}
