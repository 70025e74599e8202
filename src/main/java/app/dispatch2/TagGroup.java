/*
 * Named group with a list created empty for each instance; name starts null.
 */
package app.dispatch2;

import java.util.ArrayList;

public final class TagGroup {
    public String name;

    public final ArrayList items = new ArrayList<>();
}
