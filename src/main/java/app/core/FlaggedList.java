package app.core;

import java.util.ArrayList;

/**
 * Holds resolved addresses and whether they came from the cache; the list is stored as given.
 */
public final class FlaggedList {
  public final boolean fromCache;
  public final ArrayList items;

  public FlaggedList(ArrayList arrayList, boolean fromCache) {
    this.items = arrayList;
    this.fromCache = fromCache;
  }
}
