/**
 * Keeps a chain of bounded counters, and create builds one of three nodes. Each node before the
 * tail holds up to its max minus the next node's max; the tail only sets that bound. assign fills
 * nodes front to back, clamping each to its share and passing the rest on, so create(10, 6,
 * 2).assign(7) gives 4 and 3. take sends a step of one to the tail, and on the way back the
 * deepest node not at its bound absorbs it; other deltas are returned unchanged.
 */
public final class CounterChain {
    public int max;
    public int value;
    public CounterChain next;
    public boolean atMin;
    public boolean atMax;
    public int total;
    public int depth;

    public static final CounterChain create(int maxActions, int maxCrew, int maxHull) {
        return new CounterChain(maxActions, new CounterChain(maxCrew, new CounterChain(maxHull, null)));
    }

    public final int take(int delta) {
        if (this.next != null) {
            int remainder;
            if ((remainder = this.next.take(delta)) == -1 && !this.atMin || remainder == 1 && !this.atMax) {
                this.value += remainder;
                remainder = 0;
                this.updateFlags();
            }

            this.total = this.value + this.next.value;
            return remainder;
        } else {
            return delta;
        }
    }

    public final void assign(int value) {
        if (this.next != null) {
            this.value = value > this.max - this.next.max ? this.max - this.next.max : value;
            this.updateFlags();
            this.next.assign(value - this.value);
            this.total = this.value + this.next.value;
        }

    }

    private void updateFlags() {
        this.atMin = this.value == 0;
        this.atMax = this.value == this.max - this.next.max;
    }

    private CounterChain(int m, CounterChain n) {
        this.max = m;
        this.next = n;
        if (n != null) {
            this.updateFlags();
            this.depth = 1 + n.depth;
        }

    }

}
