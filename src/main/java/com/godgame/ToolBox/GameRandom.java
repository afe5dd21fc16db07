package com.godgame.ToolBox;

import java.util.Random;

public class GameRandom {

    private static final Random RANDOM = new Random();

    /** A random int from 0 to max, both included. */
    public static int getIntRandomZeroTo(int max) {
        return RANDOM.nextInt(max + 1);
    }
}
