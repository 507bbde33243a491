/*
 * Base Activity that gives each instance an integer id, keeps it across recreation in the
 * saved-state bundle, and registers itself in ExActivityStack, whose records are matched by that
 * id and the activity class. onCreate settles the id before pushing, so a recreated instance takes
 * over its earlier record instead of adding a new one, and finish takes the record out again.
 * Paused and destroyed flags are kept here and read by the stack through IMiscActivity. Every
 * setContentView overload runs the helper's view binding after the content is set. The many intent
 * accessors forward to getIntent() and fall back to null, the given default, zero or false when
 * there is no intent.
 */
package tiny.lib.misc.app;

import android.app.Activity;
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

public class ExActivity extends Activity implements View.OnClickListener , IMiscActivity {
    /**
     * -1 means no id yet; onCreate replaces any negative value with a generated one.
     */
    protected int activityInstanceId = -1;
    private boolean isDestroyed;
    /**
     * Starts true, so isPaused reports paused from construction until the first onResume.
     */
    private boolean isPaused = true;
    /**
     * Can stay null; setTitle only mirrors the title here when it is set.
     */
    @BindMisc(BindMiscType.ExActionBar)
    protected IExActionBar actionBar;
    @BindMisc(BindMiscType.ContentView)
    protected View contentView;

    @NotNull
    public <T extends View> T findViewByIdEx(int id) {
        // Unchecked cast: T is inferred from the caller's assignment, so asking for the wrong view
        // type fails with a ClassCastException at the call site.
        return (T) findViewById(id);
    }

    @Nullable
    public <T extends View> T findViewByIdEx(@Nullable View parent, int id) {
        // A null parent yields null instead of throwing.
        return parent == null ? null : (T) parent.findViewById(id);
    }

    public void setVisibility(@NotNull View v, boolean isShow) {
        // Hiding uses GONE rather than INVISIBLE, so the view also gives up its layout space.
        v.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A missing key returns -1, which sends control into the generation branch below, just as
        // a first launch with a null bundle does.
        if (savedInstanceState != null)
            this.activityInstanceId = savedInstanceState.getInt("__exInstId__", -1);

        // Example: an instance recreated with stored id 7 keeps 7, so push finds the record with
        // id 7 and the same class and rebinds it, keeping its data map.
        if (this.activityInstanceId < 0)
            this.activityInstanceId = ExActivityHelper.genInstanceId();

        // Must come after the id is settled, because push matches existing records by id and
        // class.
        ExActivityStack.push(this);
        super.onCreate(savedInstanceState);
        // Repeated in onResume, so the instance last created or resumed is the one handed over.
        ExDialogs.setActivity(this);

        onBeforeApplyContent(savedInstanceState);
        ExActivityHelper.applyContentLayoutAnn(this);
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads; renaming one side alone loses the id across recreation.
        outState.putInt("__exInstId__", activityInstanceId);
    }

    @Override
    public int getActivityInstanceId() {
        return activityInstanceId;
    }

    @Override
    protected void onDestroy() {
        // Set before super, so isDestroyed already reports true while the rest of teardown runs;
        // it reflects this flag, not the framework's own state.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public void finish() {
        // Removal happens only on finish; an instance destroyed without finish keeps its record,
        // which a recreated instance with the same id and class then rebinds.
        ExActivityStack.remove(this);
        super.finish();
    }

    protected void onBeforeApplyContent(Bundle savedInstanceState) {
        /*
            If a content layout is declared by annotation, it is
            applied AFTER this call
         */
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding runs after super so the views of the new content already exist when it runs.
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void onClick(View v) {
        /*
            Override to handle clicks
         */
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onPause() {
        // Flag flips before super, so code reached from the framework callback already sees the
        // new state.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // Re-set on every resume, so returning to this screen makes it current again after another
        // activity had taken its place.
        ExDialogs.setActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if(this.actionBar != null)
            this.actionBar.setTitle(title);
    }

    @Nullable
    public String getAction() {
        // Each accessor below checks getIntent() before using it and returns null, the caller's
        // default, zero or false when there is no intent.
        return (getIntent() != null) ? getIntent().getAction() : null;
    }

    @Nullable
    public boolean[] getBooleanArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getBooleanArrayExtra(name) : null;
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        return (getIntent() != null) ? getIntent().getBooleanExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Bundle getBundleExtra(String name) {
        return (getIntent() != null) ? getIntent().getBundleExtra(name) : null;
    }

    @Nullable
    public byte[] getByteArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getByteArrayExtra(name) : null;
    }

    public byte getByteExtra(String name, byte defaultValue) {
        return (getIntent() != null) ? getIntent().getByteExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Set<String> getCategories() {
        return (getIntent() != null) ? getIntent().getCategories() : null;
    }

    @Nullable
    public char[] getCharArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getCharArrayExtra(name) : null;
    }

    public char getCharExtra(String name, char defaultValue) {
        return (getIntent() != null) ? getIntent().getCharExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public CharSequence getCharSequenceExtra(String name) {
        return (getIntent() != null) ? getIntent().getCharSequenceExtra(name) : null;
    }

    @Nullable
    public Uri getData() {
        return (getIntent() != null) ? getIntent().getData() : null;
    }

    @Nullable
    public String getDataString() {
        return (getIntent() != null) ? getIntent().getDataString() : null;
    }

    @Nullable
    public double[] getDoubleArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getDoubleArrayExtra(name) : null;
    }

    public double getDoubleExtra(String name, double defaultValue) {
        return (getIntent() != null) ? getIntent().getDoubleExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public Bundle getExtras() {
        return (getIntent() != null) ? getIntent().getExtras() : null;
    }

    public int getFlags() {
        // Zero, meaning no flags set, when there is no intent.
        return (getIntent() != null) ? getIntent().getFlags() : 0;
    }

    @Nullable
    public float[] getFloatArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getFloatArrayExtra(name) : null;
    }

    public float getFloatExtra(String name, float defaultValue) {
        return (getIntent() != null) ? getIntent().getFloatExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public int[] getIntArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getIntArrayExtra(name) : null;
    }

    @Nullable
    public ArrayList<Integer> getIntegerArrayListExtra(String name) {
        return (getIntent() != null) ? getIntent().getIntegerArrayListExtra(name) : null;
    }

    public int getIntExtra(String name, int defaultValue) {
        return (getIntent() != null) ? getIntent().getIntExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public long[] getLongArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getLongArrayExtra(name) : null;
    }

    public long getLongExtra(String name, long defaultValue) {
        return (getIntent() != null) ? getIntent().getLongExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public String getPackage() {
        return (getIntent() != null) ? getIntent().getPackage() : null;
    }

    @Nullable
    public Parcelable[] getParcelableArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getParcelableArrayExtra(name) : null;
    }

    @Nullable
    public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String name) {
        return (getIntent() != null) ? getIntent().getParcelableArrayListExtra(name) : null;
    }

    @Nullable
    public <T extends Parcelable> T getParcelableExtra(String name) {
        // Unchecked cast to the caller's type; a mismatch surfaces as a ClassCastException where
        // the result is assigned.
        return (getIntent() != null) ? (T) getIntent().getParcelableExtra(name) : null;
    }

    @Nullable
    public Serializable getSerializableExtra(String name) {
        return (getIntent() != null) ? getIntent().getSerializableExtra(name) : null;
    }

    @Nullable
    public short[] getShortArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getShortArrayExtra(name) : null;
    }

    public short getShortExtra(String name, short defaultValue) {
        return (getIntent() != null) ? getIntent().getShortExtra(name, defaultValue) : defaultValue;
    }

    @Nullable
    public String[] getStringArrayExtra(String name) {
        return (getIntent() != null) ? getIntent().getStringArrayExtra(name) : null;
    }

    @Nullable
    public ArrayList<String> getStringArrayListExtra(String name) {
        return (getIntent() != null) ? getIntent().getStringArrayListExtra(name) : null;
    }

    @Nullable
    public String getStringExtra(String name) {
        return (getIntent() != null) ? getIntent().getStringExtra(name) : null;
    }

    public boolean hasExtra(String name) {
        // False when there is no intent, so absent intents and absent keys look the same.
        return getIntent() != null && getIntent().hasExtra(name);
    }

    public boolean hasCategory(String category) {
        return getIntent() != null && getIntent().hasCategory(category);
    }
}
