package d0;

/** Base of function objects (no members are used). */
public abstract class d_2 {
}
