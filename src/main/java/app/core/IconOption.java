package app.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class IconOption {
  /**
   * The eight allowed icon keys. The set is read-only, and the constructor doesn't check a key
   * against it.
   */
  public static final Set ICON_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"whale", "terminal", "spark", "book", "compass", "layers", "shield", "globe"})));
  public final String color;
  public final String hint;
  public final String key;
  public final String label;

  public IconOption(String key, String label, String hint, String color) {
    this.key = key;
    this.label = label;
    this.hint = hint;
    this.color = color;
  }
}
