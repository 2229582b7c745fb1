/**
 * Moves a position through consecutive segments whose lengths sum to total, forward or back, at
 * rate units per unit of delta. index is the current segment. lowBound is where that segment was
 * entered and limit is where it will be left, so which one is larger follows direction; offset is
 * the position above the segment's lower edge. advance reports 1 to the listener at each boundary
 * crossed and 0 on entering the next segment, and at the last segment it either wraps or stops
 * with rate 0. setSegments calls setSpeed, which calls reset, which calls recalc, so lengths must
 * be set before advance or reset is used.
 */
public final class Scroller {
    public int position;
    public int direction;
    public int rate;
    public int count;
    public int index;
    public int offset;
    public int segmentLength;
    public int total;
    public int lowBound;
    public int limit;
    public int[] lengths;
    public boolean looping;

    public BaseScreen listener;

    public Scroller(int[] lengths, int rate, boolean looping, BaseScreen listener) {
        if (lengths != null) {
            setSegments(lengths, rate, looping);
        }

        this.listener = listener;
    }

    public final void setSegments(int[] lengths, int rate, boolean looping) {
        this.count = lengths.length;
        this.total = 0;

        for(int i = 0; i < this.count; ++i) {
            this.total += lengths[i];
        }

        this.lengths = lengths;
        this.looping = looping;
        this.setSpeed(rate);
    }

    public final void reset(int hint, int direction, int rate) {
        this.direction = direction;
        this.rate = rate;
        // Hint 1 starts at the first segment and -1 at the end of the last one; any other hint
        // keeps the current place and only sets direction and rate.
        if (hint == 1 || hint == -1) {
            if (hint == 1) {
                this.index = 0;
                this.lowBound = 0;
                this.limit = this.lengths[0];
            } else {
                this.index = this.count - 1;
                this.lowBound = this.total;
                this.limit = this.total - this.lengths[this.count - 1];
            }

            this.position = this.lowBound;
            // When direction differs from the hint, direction is negated first so that reverse
            // flips it back and swaps the bounds. Hint 1 with direction -1 ends at position 0 with
            // lowBound lengths[0], limit 0 and direction -1. setSpeed always passes matching
            // values, so this happens only on direct calls.
            if (direction != hint) {
                this.direction = -direction;
                this.reverse(this.rate);
            }
        }

        this.recalc();
    }

    public final void setSpeed(int speed) {
        int hint;
        int direction;
        int rate;
        if (speed > 0) {
            hint = 1;
            direction = 1;
            rate = speed;
        } else if (speed < 0) {
            hint = -1;
            direction = -1;
            rate = -speed;
        } else {
            rate = 0;
            direction = 1;
            hint = 1;
        }

        this.reset(hint, direction, rate);
    }

    private void recalc() {
        // Moving forward, lowBound is the lower edge; moving back, limit is, so offset is measured
        // from the lower edge either way.
        this.offset = this.direction > 0 ? this.position - this.lowBound : this.position - this.limit;
        this.segmentLength = this.lengths[this.index];
    }

    public final void reverse(int rate) {
        this.rate = rate;
        int swap = this.lowBound;
        this.lowBound = this.limit;
        this.limit = swap;
        this.direction = -this.direction;
    }

    public final void advance(int delta) {
        int step;
        // A zero product, from zero delta, rate or direction, leaves everything untouched.
        if ((step = delta * (this.direction * this.rate)) != 0) {
            this.position += step;
            int lastIndex = this.direction > 0 ? this.count - 1 : 0;

            while(true) {
                // Reaching the limit exactly counts as crossing it.
                if((this.direction <= 0 || this.position < this.limit) && (this.direction >= 0 || this.position > this.limit)) {
                    this.recalc();
                    return;
                }

                if (this.listener != null) {
                    this.listener.onSelectionChanged(this, 1);
                }

                // One large step can cross several boundaries, passing through here once per
                // crossing. With lengths 10 and 20, position 8 and step 5 reaches 13, passes limit
                // 10 and enters segment 1 with bounds 10 and 30, leaving offset 3.
                if (this.index != lastIndex) {
                    this.index += this.direction;
                    this.lowBound = this.limit;
                    this.limit += this.direction * this.lengths[this.index];
                    if (this.listener != null) {
                        this.listener.onSelectionChanged(this, 0);
                    }
                } else {
                    // Without looping, the position is pinned to the chain end and rate becomes 0,
                    // so later advance calls do nothing until a new rate is set.
                    if (!this.looping) {
                        if (this.direction <= 0) {
                            this.position = 0;
                        } else {
                            this.position = this.total;
                        }

                        this.rate = 0;
                        break;
                    }

                    // Looping wraps by total and restarts at the opposite end: position 32 with
                    // total 30 becomes 2 in segment 0.
                    this.position -= this.direction * this.total;
                    this.index = this.count - 1 - lastIndex;
                    if (this.direction > 0) {
                        this.lowBound = 0;
                        this.limit = this.lengths[0];
                    } else if (this.direction < 0) {
                        this.lowBound = this.total;
                        this.limit = this.total - this.lengths[this.count - 1];
                    }

                    if (this.listener != null) {
                        this.listener.onSelectionChanged(this, 0);
                    }
                }
            }

            this.recalc();
        }

    }
}
