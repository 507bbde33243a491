/*
 * Builds a list screen of other apps from resource arrays and opens a market page when a row is
 * tapped. loadApps parses "suffix|package" entries, filters them against hide and show arrays, and
 * wraps each survivor in an AppDetails that looks up its icon, name and description by resource
 * name. MyAdapter feeds those rows to the list and doubles as the click listener.
 * AppDetailsRenderer inflates and fills each row through ViewHolder. The entry whose package is
 * "market" is a virtual row that opens the developer's page instead of one app's page.
 */
package com.lanlelin.cardgames.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import tiny.lib.log.L;
import tiny.lib.misc.app.ExArrayAdapter;
import tiny.lib.misc.app.ExListActivity;
import tiny.lib.misc.app.ExViewHolder;
import tiny.lib.misc.app.IExAdapter;
import tiny.lib.misc.app.renderers.Renderers;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.StrUtils;

public class MoreAppsActivity extends ExListActivity {
    /**
     * Intent extra key; a non-empty value replaces DEVELOPER_NAME_HB as the developer name used by
     * the virtual row's click.
     */
    public static final String EXTRA_DEVELOPER_NAME = "developer_name";

    /**
     * Change name of your developer.
     */
    public static String DEVELOPER_NAME_HB = "Example Developer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_apps_activity);
        setTitle(R.string.more_apps_title);

        // A missing or empty extra falls back to the static default, so the adapter never gets an
        // empty name here.
        String developerName = getStringExtra(EXTRA_DEVELOPER_NAME);
        if (StrUtils.isNullOrEmpty(developerName)) {
            developerName = DEVELOPER_NAME_HB;
        }

        // true keeps the virtual "market" entry unless the hide array itself lists it.
        MyAdapter adapter = createAdapter(this, true);
        adapter.setDeveloperName(developerName);
        setListAdapter(adapter);
        // The same adapter object serves rows and handles taps, so its item order and its click
        // lookup always agree.
        getListView().setOnItemClickListener(adapter);
    }

    private static MyAdapter createAdapter(Context context, boolean addMoreApps) {
        return new MyAdapter(context, loadApps(context, addMoreApps));
    }

    /**
     * Returns the entries in the order of R.array.more_apps_list, dropping hidden ones and, when a
     * show list exists, any package not on it.
     */
    private static ArrayList<AppDetails> loadApps(Context context, boolean addMoreApps) {
        final ArrayList<AppDetails> list = new ArrayList<AppDetails>();
        Resources res = context.getResources();

        HashSet<CharSequence> hidePackages = new HashSet<CharSequence>();
        HashSet<CharSequence> showPackages = new HashSet<CharSequence>();

        Collections.addAll(hidePackages, res.getTextArray(R.array.more_apps_hide_packages));
        Collections.addAll(showPackages, res.getTextArray(R.array.more_apps_show_packages));

        // Passing false hides the virtual row by adding its package name to the hide set.
        if (!addMoreApps) {
            hidePackages.add("market");
        }

        String resPackageName = context.getPackageName();

        final CharSequence[] packages = res.getTextArray(R.array.more_apps_list);

        // Each entry is "resourceSuffix|packageName"
        for (CharSequence pkgDescr : packages) {
            String s = pkgDescr.toString();
            // Every entry must contain '|': with none, indexOf gives -1 and substring(0, -1)
            // throws. For "cards|com.example.cards", suffix is "cards" and pkg is
            // "com.example.cards".
            int pos = s.indexOf('|');
            String suffix = s.substring(0, pos);
            String pkg = s.substring(pos + 1);

            // The hide check runs first, so a package listed in both arrays is still dropped.
            if (hidePackages.contains(pkg)) {
                continue;
            }

            // An empty show array means no filter; a non-empty one works as an allow list.
            if (!showPackages.isEmpty() && !showPackages.contains(pkg)) {
                continue;
            }

            list.add(new AppDetails(res, resPackageName, suffix, pkg));
        }

        return list;
    }

    private static class MyAdapter extends ExArrayAdapter<AppDetails> implements
            AdapterView.OnItemClickListener {

        private String developerName = DEVELOPER_NAME_HB;

        public MyAdapter(Context context, List<AppDetails> objects) {
            super(context, objects, 1, new AppDetailsRenderer());
        }

        public void setDeveloperName(String developerName) {
            this.developerName = developerName;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 for the virtual row and 0 for the others, matching the two layouts the
            // renderer picks and staying inside the count of 2 above.
            return getItem(position).isVirtualApp ? 1 : 0;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppDetails app = getItem(position);
            if (app != null) {
                // If the adapter's context is not an Activity, null is what gets passed to
                // IntentUtils.
                Activity baseActivity = null;
                if (getContext() instanceof Activity) {
                    baseActivity = (Activity) getContext();
                }

                // Virtual rows open the developer listing by name; real rows open the page for
                // their own package.
                if (app.isVirtualApp) {
                    IntentUtils.showMarketDeveloperNC(baseActivity, developerName);
                } else {
                    IntentUtils.showMarketAppNC(baseActivity, app.packageName);
                }
            }
        }
    }

    private static class ViewHolder extends ExViewHolder {
        public final TextView appName = findViewByIdEx(R.id.app_name);
        public final TextView devName = findViewByIdEx(R.id.dev_name);
        public final TextView descr = findViewByIdEx(R.id.app_descr);
        public final ImageView icon = findViewByIdEx(R.id.app_icon);

        public ViewHolder(View root) {
            super(root);
        }

        public void fill(AppDetails app) {
            setText(appName, app.name);
            setText(descr, app.descr);
            // Guards rows whose layout has no icon view.
            if (icon != null) {
                icon.setImageResource(app.appIcon);
            }
        }
    }

    private static class AppDetailsRenderer extends Renderers.GenericRenderer<AppDetails> {

        @Override
        public View inflateView(IExAdapter<AppDetails> adapter, AppDetails item, ViewGroup root,
                                int type) {
            int layout;
            // This choice must match getItemViewType so recycled views are only reused for rows of
            // the same layout.
            if (item.isVirtualApp) {
                layout = R.layout.more_apps_list_item_virtual;
            } else {
                layout = R.layout.more_apps_list_item;
            }

            View row = adapter.getLayoutInflater(root).inflate(layout, root, false);

            return new ViewHolder(row).root;
        }

        @Override
        public void fillView(IExAdapter<AppDetails> adapter, AppDetails item, int position,
                             View view, int state, int type) {
            ViewHolder vh = (ViewHolder) ViewHolder.obtain(view);
            vh.fill(item);
        }
    }

    public static class AppDetails {
        private static final String prefix_icon = "more_apps_";
        private static final String prefix_name = "more_apps_names_";
        private static final String prefix_descr = "more_apps_descr_";

        private final Resources res;
        private final String resPackageName;
        private final String resNameSuffix;

        public final String packageName;
        public final int appIcon;
        public final CharSequence name;
        public final CharSequence descr;
        public final boolean isVirtualApp;

        /**
         * With suffix "cards", the lookups use drawable "more_apps_cards" and strings
         * "more_apps_names_cards" and "more_apps_descr_cards", all in resPackageName.
         */
        public AppDetails(Resources res, String resPackageName, String resNameSuffix,
                          String packageName) {
            this.res = res;
            this.resPackageName = resPackageName;
            this.resNameSuffix = resNameSuffix;
            this.packageName = packageName;

            appIcon = getDrawableResId(prefix_icon);
            name = getString(prefix_name);
            descr = getString(prefix_descr);

            // Only the exact package "market" marks the virtual row.
            isVirtualApp = "market".equals(packageName);
        }

        private CharSequence getString(String prefix) {
            try {
                // getIdentifier returns 0 for an unknown name, so a missing string yields null
                // rather than an exception; any other failure is logged and also yields null.
                int resId = res.getIdentifier(prefix + resNameSuffix, "string", resPackageName);
                if (resId != 0) {
                    return res.getString(resId);
                }
            } catch (Exception ex) {
                L.e("AppDetails.getString()", ex);
            }

            return null;
        }

        private int getDrawableResId(String prefix) {
            try {
                // A missing drawable gives 0 here, and that 0 is what ViewHolder passes to
                // setImageResource.
                return res.getIdentifier(prefix + resNameSuffix, "drawable", resPackageName);
            } catch (Exception ex) {
                L.e("AppDetails.getString()", ex);
            }

            return 0;
        }
    }
}
