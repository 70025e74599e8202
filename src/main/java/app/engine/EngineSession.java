/*
 * Transacter subclass that only supplies a driver and a fixed 0 to its parent.
 */
package app.engine;

import app.db.query.Transacter;

import app.values.SqlDriver;

public final class EngineSession extends Transacter {
    public EngineSession(SqlDriver driver) {
        super(driver, 0);
    }
}
