package unnamed;

public final class Settings {
  /**
   * Summary and extra start empty, title and path start null, and both flags start false.
   */
  public String summary = "";
  public String extra = "";
  public String title;
  public String path;
  public boolean modified = false;
  public boolean readOnly = false;
}
