/**
 * Mutable holder for two untyped values, read and written directly.
 */
public final class Pair {
    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object first;
    public Object second;
}
