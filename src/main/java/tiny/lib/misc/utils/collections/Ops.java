package tiny.lib.misc.utils.collections;

/** The operations that the Ex collections apply to their items. */
public final class Ops {
    private Ops() {
    }

    public interface Search<E> {
        boolean op(E item);
    }

    public interface Op<E> {
        void op(E item);
    }

    public interface Map<E, S> {
        S op(E item);
    }

    public interface Acc<E> {
        E op(E acc, E item);
    }
}
