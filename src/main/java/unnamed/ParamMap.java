package unnamed;

import java.util.Hashtable;

/**
 * Represents a set of name/value pairs.
 */
public final class ParamMap {
  private Hashtable values = new Hashtable();
  
  public ParamMap(int type, String tag, String ns, String[] pairs) {
    // pairs is a flat name, value, name, value array. An odd length throws on the last name. Pairs
    // with a null name or value are skipped. Later duplicates overwrite earlier ones, so
    // {"a","1","a","2"} stores a=2.
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i] == null) continue;
      if (pairs[i + 1] == null) continue;
      values.put(pairs[i], pairs[i + 1]);
    }
  }

  /**
   * Retrieves the value associated with a particular name/value pair.
   *
   * @param name         Name to match against
   * @param shortName    Short form of the name, matched if name does not match anything
   *
   * @return Value associated with the name or its short form, or <tt>null</tt> if both
   *         parameters are <tt>null</tt> or if neither name is present
   */
   public final String getValue(String name, String shortName) {
    if (name == null && shortName == null)
      return null;
    String value = null;

    if (name != null)
      value = (String)values.get(name);

    // shortName is consulted only when name is null or absent.
    if (shortName != null && value == null)
      value = (String)values.get(shortName);

    return value;
  }
}
