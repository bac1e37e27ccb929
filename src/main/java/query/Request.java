package query;

/**
 * A request that a RangeTask processes.
 */
public class Request {
}
