/*
 * Pairs a key string with a value string in public, mutable fields.
 */
package unnamed;

public final class KeyValue {

  public String key;
  public String value;
  
  public KeyValue(String key, String value){
    this.key = key;
    this.value = value;
  }
}
