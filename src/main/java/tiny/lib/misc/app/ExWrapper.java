package tiny.lib.misc.app;

/** Wraps an object of the same kind. */
public interface ExWrapper<T> {
    T getBase();
}
