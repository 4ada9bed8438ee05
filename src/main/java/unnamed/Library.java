package unnamed;

/**
 * One sheet: its name, its category and theory, its data entries (settings), formulas and
 * drawing (figures).
 */
public final class Library
{
	public boolean enabled;
	public String name, category, theory;
	public Settings[] settings;
	public Formula[] formulas;
	public ButtonLayout[] figures;
}
