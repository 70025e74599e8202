package resources;

/** Closes, shuts down or releases whatever it is given, by its type. */
public interface Closer {
  void close(Object o);
}
