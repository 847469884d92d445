/*
 * Maps a value by kind. Kind 0 turns a File into its name, and any other kind casts the input to
 * String and returns a new empty Object.
 */
package app.core;

import java.io.File;
import java.util.function.Function;

public final class MappingFunction implements Function {
  public final int kind;

  public MappingFunction(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object obj) {
    switch (this.kind) {
      case 0:
        return ((File) obj).getName();
      default:
        String str = (String) obj;
        return new Object();
    }
  }
}
