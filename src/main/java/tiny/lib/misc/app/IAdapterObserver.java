package tiny.lib.misc.app;

/** An adapter whose views follow its data. */
public interface IAdapterObserver {
    void notifyDataSetChanged();
}
