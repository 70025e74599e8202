package base;

/** Something that holds resources to let go of when done. */
public interface Disposable {}
