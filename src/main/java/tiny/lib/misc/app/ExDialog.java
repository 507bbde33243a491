/*
 * Extends the platform dialog so that content layout and annotated views are applied through
 * ExActivityHelper, and so that the dialog itself is the registered dismiss, cancel, key and show
 * listener. onCreate registers it through the super setters, while the overridden public setters
 * only store the caller's listener in a field. Each callback then forwards to the stored listener
 * if there is one. Subclasses can prepare state in onBeforeApplyContent, which runs before the
 * content layout is applied.
 */
package tiny.lib.misc.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.misc.annotation.BindMisc;
import tiny.lib.misc.annotation.BindMiscType;
import tiny.lib.misc.app.helpers.ExActivityHelper;

public class ExDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, DialogInterface.OnKeyListener, DialogInterface.OnShowListener
{
    private static final boolean DEBUG = false;
    @BindMisc(BindMiscType.ContentView)
    protected View contentView;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private DialogInterface.OnKeyListener mOnKeyListener;
    private DialogInterface.OnShowListener mOnShowListener;

    public ExDialog(@NotNull Context context)
    {
        super(context);
    }

    public ExDialog(@NotNull Context context, int theme)
    {
        super(context, theme);
    }

    protected ExDialog(@NotNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @NotNull
    public <T extends View> T findViewByIdEx(int id)
    {
        // Unchecked cast to the type the caller expects; a mismatch throws ClassCastException at
        // the call site. findViewById returns null for an id not in the content.
        return (T)findViewById(id);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewByIdEx(@Nullable View rootView, int id)
    {
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    public void setVisibility(@NotNull View view, boolean visibility)
    {
        // False maps to GONE, not INVISIBLE, so the hidden view also gives up its layout space.
        view.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The hook runs before the helper applies the content layout.
        onBeforeApplyContent(savedInstanceState);
        ExActivityHelper.applyContentLayoutAnn(this);
        // The super setters are required here because the overrides below only store a field.
        // Going through them would leave this dialog unregistered, and no callback would be
        // forwarded.
        super.setOnDismissListener(this);
        super.setOnCancelListener(this);
        super.setOnKeyListener(this);
        super.setOnShowListener(this);
    }

    protected void onBeforeApplyContent(Bundle savedInstanceState)
    {
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Runs the helper's view binding after every content change; all three overloads do the
        // same.
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        ExActivityHelper.applyBindViewAnn(this, null, ExActivity.class);
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(mOnDismissListener != null)
            mOnDismissListener.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(mOnCancelListener != null)
            mOnCancelListener.onCancel(dialog);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, @NotNull KeyEvent event)
    {
        // With no stored listener, the key is reported as unhandled, so the dialog's default key
        // handling continues.
        return mOnKeyListener != null && mOnKeyListener.onKey(dialog, keyCode, event);
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        if(mOnShowListener != null)
            mOnShowListener.onShow(dialog);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        // Only stores the listener. onCancel, registered in onCreate, calls it, so a listener set
        // before or after creation is forwarded the same way.
        mOnCancelListener = listener;
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        mOnDismissListener = listener;
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener)
    {
        mOnShowListener = listener;
    }

    @Override
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
    {
        mOnKeyListener = onKeyListener;
    }
}
