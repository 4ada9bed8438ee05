package unnamed;

/**
 * One figure of a sheet's drawing. type is the index of showFigureForm's type list; the points
 * are x1/y1, x2/y2 and x3/y3, drawn in the colour, or in the highlight colour while the data
 * entry titled entryTitle is highlighted. A new figure has no text.
 */
public final class ButtonLayout
{
	public int type, x1, y1, x2, y2, colorRed, colorGreen, colorBlue;
	public int highlightRed, highlightGreen, highlightBlue, lineStyle;
	public int width, height, startAngle, endAngle, x3, y3;
	public String name, entryTitle, text = "", imagePath, imageHighlight;
}
