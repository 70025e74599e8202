/*
 * Abstract base type that is both Disposable and AutoCloseable, adding nothing.
 */
package resources;

import base.Disposable;

public abstract class AbstractResource implements Disposable, AutoCloseable {}
