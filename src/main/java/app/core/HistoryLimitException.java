/*
 * Signals an import read past its size limit, as IOException.
 */
package app.core;

import java.io.IOException;

public final class HistoryLimitException extends IOException {
    public HistoryLimitException(String message) { super(message); }
}
