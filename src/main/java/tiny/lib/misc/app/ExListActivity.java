/*
 * Extends ListActivity with lifecycle bookkeeping, annotation-driven view binding and
 * null-tolerant shortcuts onto the launching Intent. onCreate fixes an instance id that survives
 * recreation, passes the activity to ExActivityStack and ExDialogs, runs the onBeforeApplyContent
 * hook, then applies the content layout annotation through ExActivityHelper. Every setContentView
 * overload then binds annotated fields once the new views exist. The destroyed and paused states
 * are kept in fields that the lifecycle callbacks update. When getIntent() is null, the Intent
 * getters return null, the caller's default, 0 or false instead of throwing.
 */
package tiny.lib.misc.app;

import android.app.ListActivity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.annotation.BindMisc;
import tiny.lib.misc.annotation.BindMiscType;
import tiny.lib.misc.app.helpers.ExActivityHelper;
import tiny.lib.misc.ui.IExActionBar;

public class ExListActivity extends ListActivity
        implements View.OnClickListener, IMiscActivity {

    /**
     * Set through the BindMisc annotation, not by code in this class, so it may be unset; setTitle
     * checks it for null.
     */
    @BindMisc(BindMiscType.ExActionBar)
    protected IExActionBar actionBar;

    @BindMisc(value = BindMiscType.ContentView)
    protected View contentView;


    /**
     * -1 means not yet assigned. onCreate replaces any negative value with a generated id, and
     * onSaveInstanceState stores the value under "__exInstId__" so a recreated activity keeps the
     * same id.
     */
    protected int activityInstanceId = -1;
    private boolean isDestroyed;
    /**
     * Starts true, so the activity reports paused from construction until its first onResume.
     */
    private boolean isPaused = true;



    /**
     * Casts to whatever view type the caller assigns to, so a wrong type fails with
     * ClassCastException at the call site. An id that is not in the layout gives null, as
     * findViewById does.
     */
    @NotNull
    public <T extends View> T findViewByIdEx(int id) {
        //noinspection ConstantConditions
        return findViewById(id);
    }

    @Nullable
    public <T extends View> T findViewByIdEx(@Nullable View parentView, int id) {
        // A null parent gives null instead of a NullPointerException.
        return parentView == null ? null : (T) parentView.findViewById(id);
    }

    public void setVisibility(@NotNull View view, boolean visible) {
        // false maps to GONE rather than INVISIBLE, so a hidden view also gives up its layout
        // space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // On first launch the bundle is null and the id stays -1. A bundle without the key also
        // gives -1. After recreation it holds the saved id, for example 7, which is kept.
        if ( savedInstanceState != null ) {
            activityInstanceId = savedInstanceState.getInt("__exInstId__", -1);
        }

        // Only a negative id, meaning nothing was restored, gets a newly generated one.
        if ( activityInstanceId < 0 )
            activityInstanceId = ExActivityHelper.genInstanceId();

        // Called before super.onCreate, so the activity is already pushed while the framework's
        // own creation work runs.
        ExActivityStack.push(this);

        super.onCreate(savedInstanceState);

        ExDialogs.setActivity(this);

        // Runs after super.onCreate and before the content layout annotation is applied, so
        // overrides can prepare state before that layout is set.
        onBeforeApplyContent(savedInstanceState);

        ExActivityHelper.applyContentLayoutAnn(this);
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written after super so the id sits alongside the framework's saved state; onCreate reads
        // it back with a default of -1.
        outState.putInt("__exInstId__", activityInstanceId);
    }

    @Override
    public int getActivityInstanceId() {
        return activityInstanceId;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so isDestroyed() already reports true to code that runs
        // during the framework's teardown.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        // Overrides Activity.isDestroyed(), so the answer comes from this class's own flag rather
        // than from the framework.
        return isDestroyed;
    }

    @Override
    public void finish() {
        // Removed from ExActivityStack before the framework finishes the activity. Of the
        // lifecycle methods here, only finish removes it.
        ExActivityStack.remove(this);
        super.finish();
    }

    /**
     * Empty by default; overrides need not call super.
     */
    protected void onBeforeApplyContent(Bundle savedInstanceState) {

    }


    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Binding runs after super.setContentView so annotated view fields can be resolved from
        // the new hierarchy, with ExListActivity.class as the class passed to the helper. All
        // three overloads do this, so binding repeats whenever the content is replaced.
        ExActivityHelper.applyBindViewAnn(this, null, ExListActivity.class);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        ExActivityHelper.applyBindViewAnn(this, null, ExListActivity.class);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        ExActivityHelper.applyBindViewAnn(this, null, ExListActivity.class);
    }

    // Listeners

    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, in the same order as onDestroy.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so isPaused() is already false during the framework's
        // resume work. ExDialogs then receives this activity again, so the most recently resumed
        // activity is the last one passed to it.
        isPaused = false;
        super.onResume();

        ExDialogs.setActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Skipped when the action bar field was never bound; the window title is set either way.
        if ( actionBar != null )
            actionBar.setTitle(title);
    }

    // Intent API

    @Nullable
    public String getAction() {

        // Every Intent getter below has this shape: it calls getIntent() twice, and a null Intent
        // gives null for objects and arrays and the caller's default for primitives.
        return getIntent() != null ? getIntent().getAction() : null;
    }

    @Nullable
    public boolean[] getBooleanArrayExtra(String name) {

        return getIntent() != null ? getIntent().getBooleanArrayExtra(name) : null;
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {

        return getIntent() != null ? getIntent().getBooleanExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Bundle getBundleExtra(String name) {

        return getIntent() != null ? getIntent().getBundleExtra(name) : null;
    }

    @Nullable
    public byte[] getByteArrayExtra(String name) {

        return getIntent() != null ? getIntent().getByteArrayExtra(name) : null;
    }

    public byte getByteExtra(String name, byte defaultValue) {

        return getIntent() != null ? getIntent().getByteExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Set<String> getCategories() {

        return getIntent() != null ? getIntent().getCategories() : null;
    }

    @Nullable
    public char[] getCharArrayExtra(String name) {

        return getIntent() != null ? getIntent().getCharArrayExtra(name) : null;
    }

    public char getCharExtra(String name, char defaultValue) {

        return getIntent() != null ? getIntent().getCharExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public CharSequence getCharSequenceExtra(String name) {

        return getIntent() != null ? getIntent().getCharSequenceExtra(name) : null;
    }

    @Nullable
    public Uri getData() {

        return getIntent() != null ? getIntent().getData() : null;
    }

    @Nullable
    public String getDataString() {

        return getIntent() != null ? getIntent().getDataString() : null;
    }

    @Nullable
    public double[] getDoubleArrayExtra(String name) {

        return getIntent() != null ? getIntent().getDoubleArrayExtra(name) : null;
    }

    public double getDoubleExtra(String name, double defaultValue) {

        return getIntent() != null ? getIntent().getDoubleExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Bundle getExtras() {

        return getIntent() != null ? getIntent().getExtras() : null;
    }

    public int getFlags() {

        // With no Intent this returns 0, the same as an Intent with no flags set.
        return getIntent() != null ? getIntent().getFlags() : 0;
    }

    @Nullable
    public float[] getFloatArrayExtra(String name) {

        return getIntent() != null ? getIntent().getFloatArrayExtra(name) : null;
    }

    public float getFloatExtra(String name, float defaultValue) {

        return getIntent() != null ? getIntent().getFloatExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public int[] getIntArrayExtra(String name) {

        return getIntent() != null ? getIntent().getIntArrayExtra(name) : null;
    }

    @Nullable
    public ArrayList<Integer> getIntegerArrayListExtra(String name) {

        return getIntent() != null ? getIntent().getIntegerArrayListExtra(name) : null;
    }

    public int getIntExtra(String name, int defaultValue) {

        return getIntent() != null ? getIntent().getIntExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public long[] getLongArrayExtra(String name) {

        return getIntent() != null ? getIntent().getLongArrayExtra(name) : null;
    }

    public long getLongExtra(String name, long defaultValue) {

        return getIntent() != null ? getIntent().getLongExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public String getPackage() {

        return getIntent() != null ? getIntent().getPackage() : null;
    }

    @Nullable
    public Parcelable[] getParcelableArrayExtra(String name) {

        return getIntent() != null ? getIntent().getParcelableArrayExtra(name) : null;
    }

    @Nullable
    public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String name) {

        //noinspection unchecked
        return getIntent() != null ? getIntent().<T> getParcelableArrayListExtra(name) : null;
    }

    @Nullable
    public <T extends Parcelable> T getParcelableExtra(String name) {

        return getIntent() != null ? getIntent().<T> getParcelableExtra(name) : null;
    }

    @Nullable
    public Serializable getSerializableExtra(String name) {

        return getIntent() != null ? getIntent().getSerializableExtra(name) : null;
    }

    @Nullable
    public short[] getShortArrayExtra(String name) {

        return getIntent() != null ? getIntent().getShortArrayExtra(name) : null;
    }

    public short getShortExtra(String name, short defaultValue) {

        return getIntent() != null ? getIntent().getShortExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public String[] getStringArrayExtra(String name) {

        return getIntent() != null ? getIntent().getStringArrayExtra(name) : null;
    }

    @Nullable
    public ArrayList<String> getStringArrayListExtra(String name) {

        return getIntent() != null ? getIntent().getStringArrayListExtra(name) : null;
    }

    @Nullable
    public String getStringExtra(String name) {

        return getIntent() != null ? getIntent().getStringExtra(name) : null;
    }

    public boolean hasExtra(String name) {

        // With no Intent there are no extras, so this returns false.
        return getIntent() != null ? getIntent().hasExtra(name) : false;
    }

    public boolean hasCategory(String category) {

        return getIntent() != null ? getIntent().hasCategory(category) : false;
    }
}
