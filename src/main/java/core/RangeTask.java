package core;

import query.Request;

/**
 * A task that covers a range given by a start offset and a length.
 */
public abstract class RangeTask {
    /**
     * Offset for the first element in the range.
     */
    public final int startOffset;
    /**
     * The length of the range.
     */
    public final int length;

    /**
     * Creates a task for the given range.
     */
    public RangeTask(int startOffset, int length) {
        // Neither value is checked here: a negative offset or length is stored as given.
        this.startOffset = startOffset;
        this.length = length;
    }

    /**
     * Processes this task for the given request.
     */
    public abstract void process(Request param);
}
