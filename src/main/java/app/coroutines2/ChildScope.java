/*
 * Pairs a Scope with a parent QueryBase; because a ChildScope is itself a QueryBase, it can serve
 * as another one's parent.
 */
package app.coroutines2;

import A5.QueryBase;

public final class ChildScope extends QueryBase {
    public final Scope scope;
    public final QueryBase parent;

    public ChildScope(Scope scope, QueryBase queryBase) {
        this.scope = scope;
        this.parent = queryBase;
    }
}
