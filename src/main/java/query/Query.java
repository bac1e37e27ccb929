/*
 * Pairs SQL text with positional arguments; the varargs array is kept as passed and bound in order
 * to the ? placeholders.
 */
package query;

/**
 * SQL text and the values bound to its parameters.
 */
public class Query {
    public final String sql;
    public final String[] args;

    public Query(String sql, String... args) {
        this.sql = sql;
        this.args = args;
    }
}
