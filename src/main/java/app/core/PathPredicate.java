/*
 * Tests a path string; the test may throw IOException.
 */
package app.core;

import java.io.IOException;

public interface PathPredicate {
    boolean matches(String path) throws IOException;
}
