package c0;

/** Marker of a function object (no members). */
public interface l_2 {
}
