package unnamed;

public final class Settings {
  /**
   * One data entry of a sheet. Value and expression start empty, title and description start
   * null, and both flags start false: given marks what the user entered, computed what solving
   * gave.
   */
  public String value = "";
  public String expression = "";
  public String title;
  public String description;
  public boolean given = false;
  public boolean computed = false;
}
