/*
 * Extends PreferenceActivity with the same lifecycle bookkeeping, saved instance id and
 * null-tolerant Intent getters as the list variant, and adds preference handling. onCreate goes on
 * past the content layout annotation: it loads preferences through
 * ExActivityHelper.applyPreferencesXml and then calls onAfterApplyPreferencesXml, and
 * reloadPreferencesXml repeats that pair after clearing the screen. Both addPreferences overrides
 * bind annotated preference fields right after the framework adds the preferences. setContentView
 * calls the onBeforeApplyBindView hook and then binds annotated views. Helpers cast preference
 * lookups, attach click or change listeners in bulk, and remove a preference from wherever it is
 * nested.
 */
package tiny.lib.misc.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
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

public class ExPreferenceActivity extends PreferenceActivity
        implements View.OnClickListener, Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, IMiscActivity {

    @BindMisc(BindMiscType.ExActionBar)
    protected IExActionBar actionBar;

    @BindMisc(value = BindMiscType.ContentView)
    protected View contentView;


    /**
     * -1 means unassigned. onCreate replaces any negative value with a generated id, and
     * onSaveInstanceState stores it under "__exInstId__" so recreation keeps it.
     */
    protected int activityInstanceId = -1;
    private boolean isDestroyed;
    /**
     * True until the first onResume, so a newly created activity reports paused.
     */
    private boolean isPaused = true;

    @NotNull
    public <T extends View> T findViewByIdEx(int id) {
        //noinspection ConstantConditions
        return findViewById(id);
    }

    @Nullable
    public <T extends View> T findViewByIdEx(@Nullable View parentView, int id) {
        // A null parent gives null rather than throwing; otherwise the found view is cast to the
        // caller's type.
        return parentView == null ? null : (T) parentView.findViewById(id);
    }

    public void setVisibility(@NotNull View view, boolean visible) {
        // false hides the view with GONE, so it also stops taking layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        if ( savedInstanceState != null ) {
            // A null bundle on first launch, or a bundle without the key, leaves -1. A restored id
            // such as 7 is kept.
            activityInstanceId = savedInstanceState.getInt("__exInstId__", -1);
        }

        if ( activityInstanceId < 0 )
            activityInstanceId = ExActivityHelper.genInstanceId();

        // Pushed before super.onCreate; finish removes it again.
        ExActivityStack.push(this);

        super.onCreate(savedInstanceState);

        ExDialogs.setActivity(this);

        // The steps run in this order: onBeforeApplyContent, the content layout annotation,
        // applyPreferencesXml, then onAfterApplyPreferencesXml. An override of the last one runs
        // only after applyPreferencesXml has returned.
        onBeforeApplyContent(savedInstanceState);

        ExActivityHelper.applyContentLayoutAnn(this);

        ExActivityHelper.applyPreferencesXml(this);

        onAfterApplyPreferencesXml();
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("__exInstId__", activityInstanceId);
    }

    @Override
    public int getActivityInstanceId() {
        return activityInstanceId;
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so the overriding isDestroyed() answers true from this flag
        // during teardown.
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public void finish() {
        ExActivityStack.remove(this);

        super.finish();
    }

    protected void reloadPreferencesXml() {

        // Existing preferences are cleared first. If no screen is set yet there is nothing to
        // clear, and the XML is applied straight away.
        PreferenceScreen prefScreen = getPreferenceScreen();
        if ( prefScreen != null ) prefScreen.removeAll();

        ExActivityHelper.applyPreferencesXml(this);

        // This hook runs after every reload as well as after onCreate, so overrides must allow for
        // being called more than once.
        onAfterApplyPreferencesXml();
    }

    /**
     * Empty hook that each setContentView overload calls after the new content is set and before
     * annotated views are bound.
     */
    protected void onBeforeApplyBindView() { }

    protected void onBeforeApplyContent(Bundle savedInstanceState) {

    }

    protected void onAfterApplyPreferencesXml() {

    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // The order matters: the framework sets the content, the hook runs, then fields are bound
        // from the new view hierarchy, with ExPreferenceActivity.class as the class passed.
        onBeforeApplyBindView();
        ExActivityHelper.applyBindViewAnn(this, null, ExPreferenceActivity.class);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        onBeforeApplyBindView();
        ExActivityHelper.applyBindViewAnn(this, null, ExPreferenceActivity.class);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        onBeforeApplyBindView();
        ExActivityHelper.applyBindViewAnn(this, null, ExPreferenceActivity.class);
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();

        // Passed to ExDialogs again on each resume, after super.onResume, so the activity resumed
        // last is the one it holds.
        ExDialogs.setActivity(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Forwarded only when the action bar field has been bound.
        if ( actionBar != null )
            actionBar.setTitle(title);
    }

    // Preference helpers

    @SuppressWarnings("unchecked")
    @NotNull
    public <T extends Preference> T findPreference(@NotNull String key) {
        // Unchecked cast to the caller's type. A key that is not on the screen gives null from the
        // framework lookup, and a wrong type fails with ClassCastException at the assignment.
        return (T) super.findPreference(key);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public <T extends Preference> T findPreference(int keyId) {
        // Resolves the string resource first, so keyId must be a string resource whose text is the
        // preference key.
        return (T) super.findPreference(getString(keyId));
    }


    public void setOnPreferenceClickListener(
            @NotNull PreferenceGroup cat, @NotNull Preference.OnPreferenceClickListener listener) {

        // Only the group's direct children get the listener; the group itself and any deeper
        // levels are left alone.
        int c = cat.getPreferenceCount();
        for ( int i = 0; i < c; ++i )
            cat.getPreference(i).setOnPreferenceClickListener(listener);
    }

    public void setOnPreferenceClickListenerForAll(
            @NotNull Preference.OnPreferenceClickListener listener) {

        // Requires a preference screen to be set, because the result is used without a null check.
        PreferenceScreen scr = getPreferenceScreen();

        int c = scr.getPreferenceCount();
        // Reaches two levels: each top-level item, plus the direct children of each group. For
        // example, screen → category → pref A gets the listener, but screen → category → subscreen
        // → pref B does not.
        for ( int i = 0; i < c; ++i ) {
            final Preference pref = scr.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                setOnPreferenceClickListener((PreferenceGroup) pref, listener);
            }

            // A group gets the listener itself too, after its children.
            pref.setOnPreferenceClickListener(listener);
        }
    }

    public void removePreference(Preference preference) {

        // Requires a preference screen to be set.
        PreferenceScreen scr = getPreferenceScreen();

        int c = scr.getPreferenceCount();
        for (int i = 0; i < c; ++i) {
            // Groups are searched recursively before the item itself is compared, so a match at
            // any depth is removed. After a nested removal the outer loop continues over the
            // remaining top-level items.
            final Preference pref = scr.getPreference(i);

            if ( pref instanceof PreferenceGroup )
                removePreference(preference, (PreferenceGroup) pref);

            // Stops right after a removal, because c was read before the loop and the indexes
            // shift once an item is gone.
            if ( pref == preference ) {
                scr.removePreference(pref);
                break;
            }
        }
    }

    public void removePreference(
            Preference preference, @NotNull PreferenceGroup preferenceGroup) {

        // Same walk as the screen version, inside one group: nested groups are searched first at
        // every depth, and at this level only the first match is removed before the loop ends.
        int c = preferenceGroup.getPreferenceCount();
        for ( int i = 0; i < c; ++i ) {
            final Preference pref = preferenceGroup.getPreference(i);

            if ( pref instanceof PreferenceGroup )
                removePreference(preference, (PreferenceGroup) pref);

            if (pref == preference) {
                preferenceGroup.removePreference(pref);
                break;
            }
        }
    }

    public void setOnPreferenceChangeListener(
            @NotNull PreferenceGroup cat, @NotNull Preference.OnPreferenceChangeListener listener) {

        // Direct children only, as in the click-listener variant.
        int c = cat.getPreferenceCount();
        for ( int i = 0; i < c; ++i ) {
            cat.getPreference(i).setOnPreferenceChangeListener(listener);
        }
    }

    public void setOnPreferenceChangeListenerForAll(
            @NotNull Preference.OnPreferenceChangeListener listener) {

        PreferenceScreen scr = getPreferenceScreen();

        int c = scr.getPreferenceCount();
        // Same reach as setOnPreferenceClickListenerForAll: every top-level item, groups included,
        // plus the direct children of each group.
        for ( int i = 0; i < c; ++i ) {
            final Preference pref = scr.getPreference(i);
            if ( pref instanceof PreferenceGroup ) {
                setOnPreferenceChangeListener((PreferenceGroup) pref, listener);
            }

            pref.setOnPreferenceChangeListener(listener);
        }
    }


    @Override
    public void onClick(View view) {

    }

    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        // Annotated preference fields are bound only after super has added the preferences, so
        // lookups by key can find them. Each call binds again.
        super.addPreferencesFromResource(preferencesResId);

        ExActivityHelper.applyBindPreferenceAnn(this, ExPreferenceActivity.class);
    }

    @Override
    public void addPreferencesFromIntent(Intent intent) {
        // The same binding step, for preferences added from an Intent.
        super.addPreferencesFromIntent(intent);

        ExActivityHelper.applyBindPreferenceAnn(this, ExPreferenceActivity.class);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the framework not to store the new value. A preference whose
        // change listener is this activity therefore keeps its old value unless a subclass
        // overrides this.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // false marks the click as not handled, so the framework goes on with its own handling,
        // such as starting the preference's Intent.
        return false;
    }

    // Intent API

    @Nullable
    public String getAction() {

        // The Intent getters below return null for objects and arrays, and the caller's default
        // for primitives, when getIntent() is null.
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

        // Returns 0 without an Intent, the same as an Intent with no flags set.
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

    @SuppressWarnings("RedundantIfStatement")
    public boolean hasExtra(String name) {

        // With no Intent there are no extras, so the answer is false.
        if ( getIntent() == null )
            return false;

        return getIntent().hasExtra(name);
    }

    @SuppressWarnings("RedundantIfStatement")
    public boolean hasCategory(String category) {

        // With no Intent, no category matches.
        if ( getIntent() == null )
            return false;

        return getIntent().hasCategory(category);
    }
}
