/*
 * Returns the part of a string after its last dot, or the whole string when it has none. For
 * example, "a.b.c" gives "c" and "a." gives an empty string.
 */
package j0;

import kotlin.jvm.internal.Intrinsics;

public abstract class g_2 extends f_2 {
  public static String r(String str) {
    Intrinsics.checkNotNullParameter(str, "<this>");
    Intrinsics.checkNotNullParameter(str, "missingDelimiterValue");
    int index = str.lastIndexOf('.', str.length() - 1);
    if (index == -1) {
      return str;
    }
    String substring = str.substring(index + 1, str.length());
    Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
    return substring;
  }
}
