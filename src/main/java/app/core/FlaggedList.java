package app.core;

import java.util.ArrayList;

/**
 * Holds an ArrayList and a boolean; the list is stored as given.
 */
public final class FlaggedList {
  public final boolean flag;
  public final ArrayList items;

  public FlaggedList(ArrayList arrayList, boolean flag) {
    this.items = arrayList;
    this.flag = flag;
  }
}
