package i0;

import c0.l_2;

import d0.d_2;

/**
 * Declares no members of its own; everything comes from d_2 and l_2.
 */
public final class e_2 extends d_2 implements l_2 {}
