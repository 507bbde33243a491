/*
 * A DialogPreference that lets its owner take part in binding the dialog's view. onBindDialogView
 * first runs the standard binding and then, if a listener is set, passes it this preference and
 * the bound view.
 */
package tiny.lib.misc.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class CustomDialogPreference extends DialogPreference {
    private OnBindPreferenceDialogView mOnBindPreferenceDialogView;

    /**
     * Passes defStyle 0, so no default style attribute is applied.
     */
    public CustomDialogPreference(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CustomDialogPreference(@NotNull Context context, @NotNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindDialogView(@NotNull View view) {
        super.onBindDialogView(view);
        if (mOnBindPreferenceDialogView != null) {
            mOnBindPreferenceDialogView.onBindPreferenceDialogView(this, view);
        }
    }

    public interface OnBindPreferenceDialogView {
        public void onBindPreferenceDialogView(Preference preference, View view);
    }

    /**
     * Passing null stops the callback; the listener is looked up on each bind.
     */
    public void setOnBindPreferenceDialogView(OnBindPreferenceDialogView handler) {
        mOnBindPreferenceDialogView = handler;
    }

    public OnBindPreferenceDialogView getOnBindPreferenceDialogView() {
        return mOnBindPreferenceDialogView;
    }
}
