package functions;

/** A function of no arguments and no result (a callback such as BackCallback.onEnabledChanged). */
public interface Action {
    void invoke();
}
