/*
 * Interface combining Disposable and AutoCloseable without adding members.
 */
package resources;

import base.Disposable;

public interface Resource extends Disposable, AutoCloseable {}
