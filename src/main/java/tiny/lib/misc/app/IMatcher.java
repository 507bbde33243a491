package tiny.lib.misc.app;

/** Tells whether an item matches a search text. */
public interface IMatcher<T> {
    enum MatchKind {
        ANY
    }

    boolean matches(T item, String what, MatchKind kind);
}
