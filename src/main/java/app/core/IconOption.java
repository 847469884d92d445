package app.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class IconOption {
  /**
   * The eight allowed icon presets. The set is read-only, and the constructor doesn't check a preset
   * against it.
   */
  public static final Set ICON_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[]{"whale", "terminal", "spark", "book", "compass", "layers", "shield", "globe"})));
  public final String color;
  public final String preset;
  public final String kind;
  public final String dataUrl;

  public IconOption(String kind, String dataUrl, String preset, String color) {
    this.kind = kind;
    this.dataUrl = dataUrl;
    this.preset = preset;
    this.color = color;
  }
}
