package j0;

/** Base of the string helpers in g_2 (no members of its own). */
public abstract class f_2 {
}
