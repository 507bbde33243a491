package tiny.lib.misc.annotation;

/** ContentView: the first child of android.R.id.content; ExActionBar: the first IExActionBar in the view tree. */
public enum BindMiscType {
    ContentView, ExActionBar
}
