// Stand-in part: reads the calls that the game's native library stand-in (stubs/native/game.c)
// received, for a test or a run.
package com.sylelor.nativestub;

public class NativeCalls {
    /** The calls received since the last take, one "Class.method(args)" line each, in order. */
    public static native String takeCalls();
}
