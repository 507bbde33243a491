/*
 * A plain Preference that hides its title after the standard binding, so that only the rest of the
 * row, such as the summary, shows. Binding runs each time the row's view is bound.
 */
package tiny.lib.misc.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class SummaryPreference extends Preference {

    public SummaryPreference(@NotNull Context context, @NotNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SummaryPreference(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryPreference(@NotNull Context context) {
        super(context);
    }

    @Override
    protected void onBindView(@NotNull View view) {
        super.onBindView(view);
        // A layout with no android.R.id.title view is left unchanged.
        final View v = view.findViewById(android.R.id.title);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }
}
