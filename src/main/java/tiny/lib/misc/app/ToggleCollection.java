package tiny.lib.misc.app;

import java.util.Collection;

/** The toggled (selected) part of a collection of objects. */
public interface ToggleCollection<T> extends Collection<T> {
    void setObjects(Collection<?> objects);

    void toggleAll(boolean toggle);

    boolean isAllToggled();
}
