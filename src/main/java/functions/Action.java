package functions;

/** A function of no arguments and no result (a callback such as ActivityHost.backCallback). */
public interface Action {
    void invoke();
}
