/*
 * Value source that can also run a query function, return a long from execute() and be closed.
 */
package app.coroutines2;

import C5.ValueSource;

import kotlin.jvm.functions.Function1;

public interface QueryExecutor extends ValueSource {
    Object query(Function1 function1);
    void close();
    long execute();
}
