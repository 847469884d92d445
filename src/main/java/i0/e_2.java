package i0;

import d0.d_2;

import kotlin.Function;

/**
 * Declares no members of its own; everything comes from d_2 and Function.
 */
public final class e_2 extends d_2 implements Function<Object> {}
