package tr.brirovex.zero;

/**
 * The side of the screen a flying view starts from or leaves by. RANDOM picks one of the four
 * sides each time it is used.
 */
public enum Direction {
    TOP, BOTTOM, LEFT, RIGHT, RANDOM
}
