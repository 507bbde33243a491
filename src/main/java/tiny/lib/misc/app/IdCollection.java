package tiny.lib.misc.app;

import java.util.Collection;

/** A collection whose items have stable int ids; 0 is no id. */
public interface IdCollection<T> extends Collection<T> {
    int getIdOfObject(Object object);

    T getObjectById(int id);
}
