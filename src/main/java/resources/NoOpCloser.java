/*
 * Closer that ignores its argument; instance is the shared object.
 */
package resources;

public final class NoOpCloser implements Closer {
  public static final NoOpCloser instance = new NoOpCloser();

  @Override
  public final void close(Object o) {}
}
