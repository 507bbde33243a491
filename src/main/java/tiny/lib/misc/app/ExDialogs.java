/*
 * Static helpers build AlertDialog, ProgressDialog and TimePickerDialog instances on the activity
 * registered through setActivity, and resolve resource ids to strings through the context captured
 * when the class loads. wrapWithProgress runs a ProgressRunnable's run on a pooled worker thread
 * while a ProgressDialog lives on the UI thread. The private wrapper turns the worker's progress
 * calls into UI handler messages and reports start, cancel and completion back to the runnable.
 * Custom-view dialogs keep a static map from dialog to view so button clicks can hand that view to
 * ExDialogs.OnClickListener. The validating edit-text dialogs replace the button click handlers
 * once shown, so an invalid entry keeps the dialog open. ExAlertDialog builds its content lazily
 * on first show and forwards show, dismiss and cancel events to its listeners once per show cycle.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tiny.lib.log.L;
import tiny.lib.misc.ExFactory;
import tiny.lib.misc.ui.ExActionBarMenu;
import tiny.lib.misc.ui.ExActionBarMenuItem;
import tiny.lib.misc.utils.AIR;
import tiny.lib.misc.utils.ExExecutor;
import tiny.lib.misc.utils.ResourceUtils;
import tiny.lib.misc.utils.StrUtils;

public class ExDialogs {
    /**
     * Captured once at class initialisation and used only for string and resource lookups; every
     * dialog is built on getActivity() instead, so a missing activity does not affect string
     * resolution.
     */
    protected static Context mContext = ExFactory.getContext();

    /**
     * Shortcut with no show delay and a non-cancelable dialog.
     */
    public static void wrapWithProgress(
            int title, int message, boolean indeterminate, @NotNull final ProgressRunnable action) {
        wrapWithProgress(title, message, indeterminate, action, 0, false);
    }

    /**
     * Resource ids go through getStringNullable, so passing 0 for title or message leaves that
     * part of the dialog empty.
     */
    public static void wrapWithProgress(
            int title, int message, boolean indeterminate, @NotNull final ProgressRunnable action,
            long progressDelayMs, boolean isCancelable) {
        wrapWithProgress(getStringNullable(title), getStringNullable(message),
                indeterminate, action, progressDelayMs, isCancelable);
    }

    /**
     * The dialog is created on the calling thread, then a worker thread records itself, posts
     * onStart and the show to the UI thread, runs action.run and posts the dismiss and onDone. A
     * delay hides the dialog for short jobs: with progressDelayMs 500 and a run that ends after
     * 200 ms, the final UI step removes the pending show before it fires, so the dialog never
     * appears and only onStart and onDone reach the UI.
     */
    public static void wrapWithProgress(
            @Nullable CharSequence title,
            @Nullable CharSequence message,
            boolean indeterminate,
            @NotNull final ProgressRunnable action,
            final long progressDelayMs, boolean isCancelable) {
        final ProgressDialog progressDialog = createProgressDialog(
                title != null ? title.toString() : null,
                message != null ? message.toString() : null,
                indeterminate, isCancelable);
        // Only the horizontal style draws a bar that setMax and setProgress can change;
        // indeterminate dialogs keep the default spinner.
        if (!indeterminate) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // The wrapper is shared by both listeners below, the worker and the runnable callbacks;
        // its two flags decide whether a dialog closing counts as a cancellation.
        final StandartDialogWrapper mWrapper = new StandartDialogWrapper(progressDialog, action);

        // Fires on a back press or outside touch when the dialog is cancelable. The flag makes
        // sure onCancel is delivered at most once even though the platform follows a cancel with a
        // dismiss.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (!mWrapper.mCanceledNotified) {
                    mWrapper.mCanceledNotified = true;
                    action.onCancel(mWrapper);
                }
            }
        });
        // Covers dismissals that were not cancels, such as wrapper.dismiss() called while run is
        // still working. Such a dismissal is reported as a cancellation, and the default onCancel
        // then interrupts the worker thread.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (!mWrapper.mActionDone && !mWrapper.mCanceledNotified) {
                    mWrapper.mCanceledNotified = true;
                    action.onCancel(mWrapper);
                }
            }
        });
        // Everything inside this runnable runs on a thread from ExExecutor's cached pool, not on
        // the UI thread.
        ExExecutor.submitCached(new Runnable() {
            public void run() {
                // Recorded first so that a cancel arriving at any later point can interrupt this
                // thread and isInterrupted reports on it.
                mWrapper.setExecutionThread(Thread.currentThread());
                // onInitDialog and show each swallow their exceptions, so a failing init hook
                // still lets the dialog appear and a failed show does not stop the worker.
                final Runnable showDialogRunnable = new Runnable() {
                    public void run() {
                        try {
                            action.onInitDialog(progressDialog);
                        } catch (Exception ignore) {
                        }
                        try {
                            progressDialog.show();
                        } catch (Exception ignore) {
                        }
                    }
                };
                ExFactory.runOnUiThread(new Runnable() {
                    public void run() {
                        // onStart runs before the dialog is shown, so a button it sets is built
                        // with the dialog. With a delay, the show is queued separately below.
                        action.onStart(mWrapper);
                        // A delay of zero or less shows the dialog in the same UI step as onStart,
                        // so no separate show is queued and none has to be removed later.
                        if (progressDelayMs <= 0) {
                            showDialogRunnable.run();
                        }
                    }
                });
                // The delayed show is posted from the worker right after the onStart post, so it
                // cannot run before onStart. run starts at once and is not ordered against either
                // UI step.
                if (progressDelayMs > 0) {
                    ExFactory.runOnUiThreadDelayed(showDialogRunnable, progressDelayMs);
                }
                // success stays false when run throws; the exception is logged and not rethrown,
                // and the runnable learns of it only through onDone(wrapper, false).
                boolean success = false;
                try {
                    action.run(mWrapper);
                    success = true;
                } catch (Exception e) {
                    L.e("Utils.wrapWithProgress()", e);
                }
                // Set before the dismiss is posted, so the dismiss listener sees the job as
                // finished and does not report the final close as a cancellation.
                mWrapper.mActionDone = true;
                final boolean isSuccess = success;
                // Final UI step. It drops a still-pending delayed show, closes the dialog
                // (ignoring failures such as an already-gone window) and calls onDone. Only
                // BadTokenException from onDone is swallowed; any other exception surfaces on the
                // UI thread.
                ExFactory.runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDelayMs > 0) {
                            ExFactory.removeCallback(showDialogRunnable);
                        }
                        try {
                            progressDialog.dismiss();
                        } catch (Exception ignore) {
                        }
                        try {
                            action.onDone(mWrapper, isSuccess);
                        } catch (WindowManager.BadTokenException ignore) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Cached resource ids, where 0 means not yet resolved. A lookup that returns 0 is therefore
     * never cached and is repeated on each call.
     */
    private static int appNameResId = 0;
    private static int closeTextResId = 0;

    /**
     * Resolves the string resource named app_name by name on first use; it serves as the default
     * dialog title.
     */
    protected static int getAppNameResId() {
        if (appNameResId != 0) {
            return appNameResId;
        }
        appNameResId = ResourceUtils.getNamedResourceId(ExFactory.getContext(), "string", "app_name");
        return appNameResId;
    }

    /**
     * Resolves the string resource named close on first use; showError uses it as its only button
     * label.
     */
    protected static int getCloseTextResId() {
        if (closeTextResId != 0) {
            return closeTextResId;
        }
        closeTextResId = ResourceUtils.getNamedResourceId(ExFactory.getContext(), "string", "close");
        return closeTextResId;
    }

    /**
     * Lets callers pass 0 for any optional text: 0 becomes null instead of a resource lookup.
     */
    @Nullable
    protected static String getStringNullable(int resId) {
        return resId == 0 ? null : mContext.getString(resId);
    }

    protected static Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Weak, so this static field does not keep a finished activity alive; once the activity is
     * collected, getActivity returns null.
     */
    protected static Reference<Activity> mActivityRef;

    /**
     * Each call replaces the previous reference; dialogs built afterwards attach to this activity.
     */
    public static void setActivity(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns null when no activity was set or when it has been collected; the builders below pass
     * this value straight to AlertDialog.Builder.
     */
    public static Activity getActivity() {
        return mActivityRef != null ? mActivityRef.get() : null;
    }

    /**
     * Builds and shows at once a dialog titled with the app name, carrying one positive button
     * labelled with the close string.
     */
    public static void showError(@NotNull String message, @Nullable final DialogInterface.OnClickListener listener) {
        createAlertDialog(message, listener, getCloseTextResId()).show();
    }

    /**
     * The message is resolved through the activity, so this throws NullPointerException when
     * getActivity() returns null.
     */
    public static void showError(int messageResId, @Nullable final DialogInterface.OnClickListener listener) {
        showError(getActivity().getString(messageResId), listener);
    }

    /**
     * Builds a dialog with only title, message and cancelability; the custom-view overloads add
     * the view and buttons afterwards through setView and setButton.
     */
    @NotNull
    protected static AlertDialog prepareAlertDialog(
            String title, String message, boolean cancelable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message).setCancelable(cancelable);
        return builder.create();
    }

    /**
     * Title defaults to the app name and the dialog is cancelable.
     */
    @NotNull
    public static AlertDialog createAlertDialog(
            int message, @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        return createAlertDialog(getAppNameResId(), message, true, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String message, @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        return createAlertDialog(getStringNullable(getAppNameResId()), message, true, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            int title, int message, @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        return createAlertDialog(getStringNullable(title), getStringNullable(message), true, listener, buttons);
    }

    /**
     * Button labels map by position: index 0 is positive, 1 negative and 2 neutral, and extra
     * entries are ignored. For example {R.string.ok, R.string.cancel} gives an OK positive and a
     * Cancel negative button. All buttons share one listener, which tells them apart by the which
     * argument.
     */
    @NotNull
    public static AlertDialog.Builder createAlertDialogBuilder(
            String title, String message, boolean cancelable,
            @Nullable final DialogInterface.OnClickListener listener,
            @NotNull int... buttons) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).
                setCancelable(cancelable);
        if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        return builder;
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, boolean cancelable,
            @Nullable final DialogInterface.OnClickListener listener,
            @NotNull int... buttons) {
        // Same button mapping as the builder variant; the returned dialog is created but not
        // shown.
        return createAlertDialogBuilder(title, message, cancelable, listener, buttons).create();
    }

    @NotNull
    public static AlertDialog.Builder createAlertDialogBuilder(
            String title, String message, boolean cancelable,
            @Nullable final DialogInterface.OnClickListener listener,
            @NotNull String... buttons) {
        // Same positional mapping as the int overload, with literal labels instead of resource
        // ids.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).
                setCancelable(cancelable);
        if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        return builder;
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, boolean cancelable,
            @Nullable final DialogInterface.OnClickListener listener,
            @NotNull String... buttons) {
        return createAlertDialogBuilder(title, message, cancelable, listener, buttons).create();
    }


    /**
     * The custom-view overloads route clicks to ExDialogs.OnClickListener, which also receives the
     * view registered for the dialog.
     */
    @NotNull
    public static AlertDialog createAlertDialog(
            int message, View customView, @Nullable final ExDialogs.OnClickListener listener, int... buttons) {
        return createAlertDialog(getStringNullable(getAppNameResId()), getStringNullable(message), true, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            int title, int message, View customView, @Nullable final ExDialogs.OnClickListener listener, int... buttons) {
        return createAlertDialog(getStringNullable(title), getStringNullable(message), true, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String message, View customView, @Nullable final ExDialogs.OnClickListener listener, int... buttons) {
        return createAlertDialog(getStringNullable(getAppNameResId()), message, true, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, View customView, @Nullable final ExDialogs.OnClickListener listener, int... buttons) {
        return createAlertDialog(title, message, true, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, View customView, @Nullable final ExDialogs.OnClickListener listener, String... buttons) {
        return createAlertDialog(title, message, true, customView, listener, buttons);
    }

    /**
     * Shared by all custom-view dialogs. An entry is added when a dialog is configured, removed on
     * a button click or dismiss, and restored on a later show, so entries live only while the
     * dialog is in use.
     */
    private static HashMap<DialogInterface, View> customViews = new HashMap<DialogInterface, View>();

    /**
     * On dismiss the dialog's entry is removed and parked in a one-slot array; on the next show it
     * is put back, so a dialog shown again still hands its view to the click listener. On the
     * first show the slot is empty and the entry added by createAlertDialog stays as it is.
     */
    private static void releaseViewOnDismiss(@NotNull AlertDialog dialog) {
        final View[] released = new View[1];
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                released[0] = customViews.remove(d);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                if (released[0] != null) customViews.put(d, released[0]);
                released[0] = null;
            }
        });
    }

    /**
     * Configures an existing dialog: the view is set, up to three buttons are added with labels
     * from resource ids (0 gives a null label) and the view is registered in the map. Every button
     * goes through ownListener, so the caller's listener receives the view.
     */
    @NotNull
    public static AlertDialog createAlertDialog(
            @NotNull AlertDialog dialog,
            View customView, @Nullable final ExDialogs.OnClickListener listener, @NotNull int... buttons) {
        final DialogInterface.OnClickListener ownListener = new DialogInterface.OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int which) {
                // The entry is read and removed in one click, so the listener gets the view even
                // though the map no longer holds it afterwards.
                View cv = customViews.get(dialog);
                customViews.remove(dialog);
                if (listener != null) listener.onClick(dialog, which, cv);
            }
        };
        dialog.setView(customView);
        if (buttons.length > 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, getStringNullable(buttons[0]), ownListener);
        if (buttons.length > 1) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getStringNullable(buttons[1]), ownListener);
        if (buttons.length > 2) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getStringNullable(buttons[2]), ownListener);
        customViews.put(dialog, customView);
        return dialog;
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            @NotNull AlertDialog dialog,
            View customView, @Nullable final ExDialogs.OnClickListener listener, @NotNull String... buttons) {
        // Same as the int overload, with literal button labels.
        final DialogInterface.OnClickListener ownListener = new DialogInterface.OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int which) {
                View cv = customViews.get(dialog);
                customViews.remove(dialog);
                if (listener != null) listener.onClick(dialog, which, cv);
            }
        };
        dialog.setView(customView);
        if (buttons.length > 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttons[0], ownListener);
        if (buttons.length > 1) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, buttons[1], ownListener);
        if (buttons.length > 2) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttons[2], ownListener);
        customViews.put(dialog, customView);
        return dialog;
    }

    /**
     * Order matters: the dismiss and show listeners are attached before the view and buttons, and
     * the map entry is created by the call that follows.
     */
    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, boolean cancelable,
            View customView, @Nullable final ExDialogs.OnClickListener listener, int... buttons) {
        AlertDialog dialog = prepareAlertDialog(title, message, cancelable);
        releaseViewOnDismiss(dialog);
        return createAlertDialog(dialog, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            String title, String message, boolean cancelable,
            View customView, @Nullable final ExDialogs.OnClickListener listener, String... buttons) {
        AlertDialog dialog = prepareAlertDialog(title, message, cancelable);
        releaseViewOnDismiss(dialog);
        return createAlertDialog(dialog, customView, listener, buttons);
    }

    @NotNull
    public static AlertDialog createAlertDialog(
            int title, int message, boolean cancelable,
            @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        // Resolves title and message ids, then uses the plain listener path without a custom view.
        return createAlertDialog(getStringNullable(title), getStringNullable(message), cancelable, listener, buttons);
    }

    /**
     * Resource-id front ends of the simple edit-text dialog; unless stated otherwise it is
     * cancelable, and 0 for any text id means none.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            int title, int message, String defText, int hint,
            OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(
                getStringNullable(title), getStringNullable(message), defText, getStringNullable(hint), true, listener, buttons);
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            int title, int message, int defText, int hint, @Nullable OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(
                getStringNullable(title), getStringNullable(message), getStringNullable(defText),
                getStringNullable(hint), true, listener, buttons);
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            int title, int message, String defText, int hint,
            boolean cancelable, OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(
                getStringNullable(title), getStringNullable(message), defText, getStringNullable(hint), cancelable, listener, buttons);
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            int title, int message, int defText, int hint, boolean cancelable,
            @Nullable OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(
                getStringNullable(title), getStringNullable(message), getStringNullable(defText),
                getStringNullable(hint), cancelable, listener, buttons);
    }

    /**
     * Wraps one EditText in a padded LinearLayout and passes it as the custom view, so every
     * button hands the current text to the listener. No validation happens here: the dialog closes
     * on any button as a standard AlertDialog does.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            String title, @Nullable String message, @Nullable String defText, @Nullable String hint,
            boolean cancelable, @Nullable OnTextClickListener listener, int... buttons) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(7, 7, 7, 7);
        layout.setGravity(Gravity.CENTER);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        final OnTextClickListener mListener = listener;
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Empty or null default text and hint are skipped, leaving the field blank and without a
        // hint.
        if (!StrUtils.isNullOrEmpty(defText)) editText.setText(defText);
        if (!StrUtils.isNullOrEmpty(hint)) editText.setHint(hint);
        return createAlertDialog(title, message, cancelable, layout, new OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int buttonId, View customView) {
                if (mListener != null) {
                    // A null Editable gives the listener a null text instead of an exception.
                    mListener.onClick(dialog, buttonId, editText.getText() != null ? editText.getText().toString() : null);
                }
            }
        }, buttons);
    }

    /**
     * Delegates with no default text or hint and with clearTextOnInvalid set, so a rejected entry
     * is wiped.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message,
            @Nullable OnValidateListener validateListener, boolean isDigits, boolean cancelable,
            int editInputType,
            @Nullable OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(title, message, null, null, validateListener, true, isDigits, cancelable, editInputType, listener, buttons);
    }

    /**
     * Uses a text password input type by default; isDigits can still restrict input to digits.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message, OnValidateListener validateListener,
            boolean isDigits,
            boolean cancelable, @Nullable OnTextClickListener listener, int... buttons) {
        return createEditTextDialog(
                title, message, null, null, validateListener, true, isDigits, cancelable,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                listener, buttons);
    }

    /**
     * Variant without an extra view under the text field.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            @NotNull final AlertDialog alertDialog,
            @Nullable String defText, @Nullable String hint,
            boolean clearTextOnInvalid,
            boolean isDigits, int editInputType, boolean showKeyboard,
            @Nullable OnValidateListener validateListener, @Nullable OnTextClickListener listener) {
        return createEditTextDialog(
                alertDialog, defText, hint, clearTextOnInvalid,
                isDigits, editInputType, showKeyboard, null, validateListener, listener
        );
    }

    /**
     * Configures an existing dialog with a vertical layout holding the EditText and an optional
     * extra view below it. Clicks are not handled through AlertDialog listeners: once the dialog
     * is shown, each of the three buttons gets its own View.OnClickListener. The dialog closes
     * only when validation passes or no validator is given.
     */
    @NotNull
    public static AlertDialog createEditTextDialog(
            @NotNull final AlertDialog alertDialog,
            @Nullable String defText, @Nullable String hint,
            final boolean clearTextOnInvalid, boolean isDigits, int editInputType,
            boolean showKeyboard,
            @Nullable View customView,
            @Nullable final OnValidateListener validateListener, @Nullable final OnTextClickListener listener) {
        LinearLayout layout = new LinearLayout(alertDialog.getContext());
        layout.setPadding(7, 7, 7, 7);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(alertDialog.getContext());
        editText.setInputType(editInputType);
        // The digits key listener takes over key handling, so only digits can be typed whatever
        // editInputType says.
        if (isDigits) editText.setKeyListener(DigitsKeyListener.getInstance());
        final OnTextClickListener mListener = listener;
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (customView != null) {
            // Layout params already on the extra view are kept; otherwise it is added with
            // wrap-content size.
            layout.addView(customView,
                    customView.getLayoutParams() != null ? customView.getLayoutParams() :
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            );
        }
        if (!StrUtils.isNullOrEmpty(defText)) editText.setText(defText);
        if (!StrUtils.isNullOrEmpty(hint)) editText.setHint(hint);
        if (showKeyboard) {
            // Requests the keyboard as soon as the dialog window gets focus.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        alertDialog.setView(layout);
        // Button views exist only once the dialog has been created on show, so the handlers are
        // attached here. Replacing the button's own click handler stops the automatic dismiss an
        // AlertDialog button would perform.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The validator is given the field and dialog before each call, so its
                        // showError helpers work during onValidate. If it returns true, the text
                        // listener runs and the dialog closes. If it returns false, the dialog
                        // stays open and the text is cleared only when clearTextOnInvalid is set;
                        // for example, a validator rejecting empty input leaves the dialog open
                        // with any error it set.
                        if (validateListener != null) {
                            validateListener.mEditText = editText;
                            validateListener.mDialog = alertDialog;
                            boolean result = validateListener.onValidate(
                                    alertDialog, DialogInterface.BUTTON_POSITIVE, editText.getText() != null ? editText.getText().toString() : null);
                            if (result) {
                                if (mListener != null)
                                    mListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE,
                                            editText.getText() != null ? editText.getText().toString() : null);
                                alertDialog.dismiss();
                            } else if (clearTextOnInvalid) {
                                editText.getText().clear();
                            }
                        } else {
                            if (mListener != null) mListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE,
                                    editText.getText() != null ? editText.getText().toString() : null);
                            alertDialog.dismiss();
                        }
                    }
                });
                // Same flow as the positive button, reported with BUTTON_NEGATIVE, so a validator
                // can refuse a negative press too.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (validateListener != null) {
                            validateListener.mEditText = editText;
                            validateListener.mDialog = alertDialog;
                            boolean result = validateListener.onValidate(
                                    alertDialog, DialogInterface.BUTTON_NEGATIVE, editText.getText() != null ? editText.getText().toString() : null);
                            if (result) {
                                if (mListener != null)
                                    mListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE,
                                            editText.getText() != null ? editText.getText().toString() : null);
                                alertDialog.dismiss();
                            } else if (clearTextOnInvalid) {
                                editText.getText().clear();
                            }
                        } else {
                            if (mListener != null) mListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE,
                                    editText.getText() != null ? editText.getText().toString() : null);
                            alertDialog.dismiss();
                        }
                    }
                });
                // Same flow again for the neutral button.
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (validateListener != null) {
                            validateListener.mEditText = editText;
                            validateListener.mDialog = alertDialog;
                            boolean result = validateListener.onValidate(
                                    alertDialog, DialogInterface.BUTTON_NEUTRAL, editText.getText() != null ? editText.getText().toString() : null);
                            if (result) {
                                if (mListener != null)
                                    mListener.onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL,
                                            editText.getText() != null ? editText.getText().toString() : null);
                                alertDialog.dismiss();
                            } else if (clearTextOnInvalid) {
                                editText.getText().clear();
                            }
                        } else {
                            if (mListener != null) mListener.onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL,
                                    editText.getText() != null ? editText.getText().toString() : null);
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

    /**
     * Base class for validators used by the edit-text dialogs. The two fields are filled by the
     * dialog or by Validators just before onValidate, so the showError helpers throw
     * NullPointerException if called before the first validation.
     */
    public static abstract class OnValidateListener {
        EditText mEditText;
        AlertDialog mDialog;

        /**
         * Return true to accept the text and let the dialog close; false keeps it open.
         */
        protected abstract boolean onValidate(DialogInterface dialog, int button, String text);

        /**
         * Shows the error on the field and moves focus there so the message is visible.
         */
        public void showError(CharSequence errorText) {
            mEditText.setError(errorText);
            mEditText.requestFocus();
        }

        public void showError(CharSequence errorText, Drawable icon) {
            mEditText.setError(errorText, icon);
            mEditText.requestFocus();
        }

        /**
         * Resolves the resource through the dialog's context before showing it.
         */
        public void showError(int errorText) {
            showError(mDialog.getContext().getString(errorText));
        }

        public void showError(int errorText, Drawable icon) {
            showError(mDialog.getContext().getString(errorText), icon);
        }

        public EditText getEditText() {
            return mEditText;
        }
    }

    /**
     * Runs child validators in order and stops at the first false. mButtonId 0 validates every
     * button; any other value validates only that button and accepts the others unchecked.
     */
    public static class Validators extends OnValidateListener {
        private int mButtonId;
        List<OnValidateListener> mListeners;

        /**
         * With a null or empty array mListeners stays null, and every press is accepted. Example:
         * create(BUTTON_POSITIVE, notEmpty, isNumber) runs notEmpty and then isNumber on a
         * positive press, but accepts a negative press without running either; 0 works as the
         * wildcard because the BUTTON_* constants are negative.
         */
        @NotNull
        public static OnValidateListener create(int button, @Nullable OnValidateListener... listeners) {
            Validators validators = new Validators();
            if (listeners != null && listeners.length > 0) {
                // Arrays.asList gives a fixed-size list backed by the caller's array.
                validators.mListeners = Arrays.asList(listeners);
                validators.mButtonId = button;
            }
            return validators;
        }

        @NotNull
        public static OnValidateListener create(OnValidateListener... listeners) {
            // Button id 0 applies the children to every button.
            return create(0, listeners);
        }

        protected boolean onValidate(DialogInterface dialog, int button, String text) {
            boolean result = true;
            // When this validator does not apply to the pressed button, result stays true and the
            // press is accepted.
            if (mListeners != null && (mButtonId == 0 || mButtonId == button)) {
                // The result check in the loop condition ends the chain at the first false, so
                // later children run only after earlier ones passed.
                for (int idx = 0, size = mListeners.size(); result && idx < size; ) {
                    OnValidateListener listener = mListeners.get(idx++);
                    // Passes the injected field and dialog on to the child, so the child's
                    // showError calls reach the same EditText.
                    listener.mEditText = mEditText;
                    listener.mDialog = mDialog;
                    result = listener.onValidate(dialog, button, text);
                }
            }
            return result;
        }
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message,
            @Nullable String defText, @Nullable String hint,
            @Nullable OnValidateListener validateListener, boolean clearTextOnInvalid, boolean isDigits, boolean cancelable,
            int editInputType,
            @Nullable OnTextClickListener listener, int... buttons) {
        // The builder dialog is created with a null listener because the show-time handlers added
        // by the next call handle every button; the keyboard is always requested.
        return createEditTextDialog(
                createAlertDialog(title, message, cancelable, (DialogInterface.OnClickListener) null, buttons),
                defText, hint, clearTextOnInvalid, isDigits, editInputType, true, validateListener, listener
        );
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message,
            @Nullable String defText, @Nullable String hint,
            @Nullable OnValidateListener validateListener, boolean clearTextOnInvalid, boolean isDigits, boolean cancelable,
            int editInputType,
            @Nullable OnTextClickListener listener, String... buttons) {
        // String-label version; the keyboard is always requested.
        return createEditTextDialog(
                createAlertDialog(title, message, cancelable, (DialogInterface.OnClickListener) null, buttons),
                defText, hint, clearTextOnInvalid, isDigits, editInputType, true, validateListener, listener
        );
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message,
            @Nullable String defText, @Nullable String hint,
            @Nullable OnValidateListener validateListener, boolean clearTextOnInvalid, boolean isDigits, boolean cancelable,
            int editInputType, boolean showKeyboard,
            @Nullable OnTextClickListener listener, int... buttons) {
        // Like the overloads above, but the caller chooses whether to request the keyboard.
        return createEditTextDialog(
                createAlertDialog(title, message, cancelable, (DialogInterface.OnClickListener) null, buttons),
                defText, hint, clearTextOnInvalid, isDigits, editInputType, showKeyboard, validateListener, listener
        );
    }

    @NotNull
    public static AlertDialog createEditTextDialog(
            @Nullable String title, @Nullable String message,
            @Nullable String defText, @Nullable String hint,
            @Nullable OnValidateListener validateListener, boolean clearTextOnInvalid, boolean isDigits, boolean cancelable,
            int editInputType, boolean showKeyboard,
            @Nullable OnTextClickListener listener, String... buttons) {
        return createEditTextDialog(
                createAlertDialog(title, message, cancelable, (DialogInterface.OnClickListener) null, buttons),
                defText, hint, clearTextOnInvalid, isDigits, editInputType, showKeyboard, validateListener, listener
        );
    }

    /**
     * This resource-id front end always passes isDigits true, so the field accepts digits only;
     * createTextPasswordDialog is the variant that allows letters.
     */
    @NotNull
    public static AlertDialog createPasswordDialog(int title, int message,
                                                   @Nullable String defText, boolean cancelable, @Nullable OnTextClickListener listener,
                                                   int... buttons) {
        return createPasswordDialog(getStringNullable(title), getStringNullable(message), defText, true, cancelable, listener, buttons);
    }

    /**
     * Masked password field inside the custom-view path, so any button hands the current text to
     * the listener and closes the dialog. The keyboard is requested on show.
     */
    @NotNull
    public static AlertDialog createPasswordDialog(@Nullable String title, @Nullable String message,
                                                   @Nullable String defText, boolean isDigits, boolean cancelable,
                                                   @Nullable OnTextClickListener listener,
                                                   int... buttons) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(7, 7, 7, 7);
        layout.setGravity(Gravity.CENTER);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The digits key listener replaces key handling, restricting input to digits while the
        // password variation keeps the text masked.
        if (isDigits) editText.setKeyListener(DigitsKeyListener.getInstance());
        if (!StrUtils.isNullOrEmpty(defText)) editText.setText(defText);
        final OnTextClickListener mListener = listener;
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final AlertDialog alertDialog = createAlertDialog(title, message, cancelable, layout, new OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int buttonId, View customView) {
                if (mListener != null) {
                    mListener.onClick(dialog, buttonId, editText.getText() != null ? editText.getText().toString() : null);
                }
            }
        }, buttons);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return alertDialog;
    }

    @NotNull
    public static AlertDialog createTextPasswordDialog(int title, int message,
                                                       @Nullable String defText, boolean cancelable, @Nullable OnTextClickListener listener,
                                                       int... buttons) {
        // Same dialog as createPasswordDialog, with isDigits false so any characters may be typed.
        return createPasswordDialog(getStringNullable(title), getStringNullable(message), defText, false, cancelable, listener, buttons);
    }

    @NotNull
    public static AlertDialog createChoiceDialog(int title, int items, @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        // Items come from a string-array resource.
        return createChoiceDialog(getStringNullable(title), getResources().getStringArray(items), listener, buttons);
    }

    /**
     * One listener serves list taps and buttons: a tap passes the item index, a button passes its
     * negative BUTTON_* constant. Tapping the third item gives which 2, while the positive button
     * gives -1.
     */
    @NotNull
    public static AlertDialog createChoiceDialog(
            String title, String[] items, @Nullable final DialogInterface.OnClickListener listener,
            @Nullable int... buttons) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setItems(items, listener);
        if (buttons != null) {
            if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
            if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
            if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        }
        return builder.create();
    }

    @NotNull
    public static AlertDialog createChoiceDialog(
            String title, String message, CharSequence[] items, int checked, boolean cancellable,
            @Nullable final DialogInterface.OnClickListener listener,
            @Nullable String... buttons) {
        // Single-choice list with the entry at index checked preselected; the listener receives
        // both item taps and button presses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message).setSingleChoiceItems(items, checked, listener).setCancelable(cancellable);
        if (buttons != null) {
            if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
            if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
            if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        }
        return builder.create();
    }

    @NotNull
    public static <T> AlertDialog createChoiceDialog(
            String title, @NotNull T[] items, @Nullable final DialogInterface.OnClickListener listener, @Nullable int... buttons) {
        // Each element is shown through ArrayAdapter, which displays its toString() in
        // simple_list_item_1; which in the listener is the position in items.
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setAdapter(adapter, listener);
        if (buttons != null) {
            if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
            if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
            if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        }
        return builder.create();
    }

    @NotNull
    public static AlertDialog createSingleChoiceDialog(
            int title, int items, int selId, @Nullable final DialogInterface.OnClickListener listener, int... buttons) {
        final Resources res = getResources();
        // selId is the index of the item checked initially.
        return createSingleChoiceDialog(getStringNullable(title), res.getStringArray(items), selId, listener, buttons);
    }

    @NotNull
    public static AlertDialog createSingleChoiceDialog(
            String title, String[] items, int selId, @Nullable final DialogInterface.OnClickListener listener,
            @NotNull int... buttons) {
        // Item taps and buttons share the listener, distinguished by the sign of which.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setSingleChoiceItems(items, selId, listener);
        if (buttons.length > 0) builder.setPositiveButton(buttons[0], listener);
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], listener);
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], listener);
        return builder.create();
    }

    @NotNull
    public static AlertDialog createMultiChoiceDialog(
            String title, String[] items, boolean[] selIds,
            @Nullable final DialogInterface.OnMultiChoiceClickListener listener,
            @Nullable final DialogInterface.OnClickListener btnListener, @NotNull int... buttons) {
        // Checkbox toggles go to listener and buttons go to btnListener, so the two callbacks
        // never have to tell each other's events apart.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMultiChoiceItems(items, selIds, listener);
        if (buttons.length > 0) builder.setPositiveButton(buttons[0], btnListener);
        if (buttons.length > 1) builder.setNegativeButton(buttons[1], btnListener);
        if (buttons.length > 2) builder.setNeutralButton(buttons[2], btnListener);
        return builder.create();
    }

    /**
     * Receives the MenuItem picked from a menu dialog together with the caller's data object.
     */
    public interface OnMenuClickListener<T> {
        void onClick(@NotNull DialogInterface dialog, @NotNull MenuItem item, @Nullable T data);
    };

    /**
     * Only visible items with a non-empty title are listed, and menuItems is kept in step with
     * mItems so a list position maps back to its MenuItem. Example: a four-item menu with one
     * hidden and one untitled item gives cCnt 2; the array is cut to two titles, and tapping
     * position 1 delivers the second kept item. No listed item means null instead of a dialog.
     */
    @Nullable
    public static AlertDialog createMenuDialog(String title, @NotNull final ExActionBarMenu menu,
                                               @Nullable final OnMenuClickListener listener, @Nullable final Object userData) {
        final ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        String[] mItems = new String[menu.size()];
        int cCnt = 0;

        // Relies on ExActionBarMenu being iterable over its MenuItems.
        for (MenuItem item : menu) {
            if (!StrUtils.isNullOrEmpty(item.getTitle()) && item.isVisible()) {
                menuItems.add(item);
                mItems[cCnt++] = item.getTitle().toString();
            }
        }
        // drop the slots left empty by hidden or untitled items
        if (cCnt < mItems.length) {
            mItems = Arrays.copyOf(mItems, cCnt);
        }
        return mItems.length == 0 ? null : createChoiceDialog(title, mItems, new DialogInterface.OnClickListener() {
            public void onClick(@NotNull DialogInterface dialog, int which) {
                // The data passed in is handed back unchanged with each pick; no buttons are
                // added, so which is always a list position here.
                if (listener != null) listener.onClick(dialog, menuItems.get(which), userData);
            }
        });
    }

    @Nullable
    public static AlertDialog createMenuDialog(
            String title, int menuResId, OnMenuClickListener listener, @Nullable final Object userData) {
        // Inflates the resource into a fresh ExActionBarMenu bound to the current activity, then
        // builds the dialog from it.
        final ExActionBarMenu menu = new ExActionBarMenu(getActivity(), true);
        final MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(menuResId, menu);
        return createMenuDialog(title, menu, listener, userData);
    }

    @Nullable
    public static AlertDialog createMenuDialog(
            int menuResId, OnMenuClickListener listener, @Nullable final Object userData) {
        final ExActionBarMenu menu = new ExActionBarMenu(getActivity(), true);
        final MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(menuResId, menu);
        // An item with id android.R.id.title supplies the dialog title and is removed, so it does
        // not show up as a choice.
        ExActionBarMenuItem titleItem = (ExActionBarMenuItem) menu.findItem(android.R.id.title);
        CharSequence dTitle = null;
        if (titleItem != null) {
            dTitle = titleItem.getTitle();
            menu.removeItem(titleItem);
        }
        return createMenuDialog(dTitle != null ? dTitle.toString() : null, menu, listener, userData);
    }

    @Nullable
    public static AlertDialog createMenuDialog(
            @NotNull ExActionBarMenu menu, OnMenuClickListener listener, @Nullable Object userData) {
        // Same title extraction for a given menu; the title item is removed from the caller's menu
        // itself.
        ExActionBarMenuItem titleItem = (ExActionBarMenuItem) menu.findItem(android.R.id.title);
        CharSequence dTitle = null;
        if (titleItem != null) {
            dTitle = titleItem.getTitle();
            menu.removeItem(titleItem);
        }
        return createMenuDialog(dTitle != null ? dTitle.toString() : null, menu, listener, userData);
    }

    /**
     * Returns the dialog unshown and bound to the current activity; wrapWithProgress decides when
     * to show it.
     */
    @NotNull
    public static ProgressDialog createProgressDialog(String title, String message, boolean indeterminate, boolean cancelable) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setIndeterminate(indeterminate);
        return progressDialog;
    }

    @NotNull
    public static ProgressDialog createProgressDialog(int title, int message, boolean indeterminate, boolean cancelable) {
        return createProgressDialog(
                getStringNullable(title), getStringNullable(message), indeterminate, cancelable);
    }

    @NotNull
    public static TimePickerDialog createTimePickerDialog(int title, TimePickerDialog.OnTimeSetListener listener,
                                                          int hour, int minute) {
        // The last argument selects 24-hour mode.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, hour, minute, true);
        return dialog;
    }


    // ===================================================================
    //                              CallBacks
    // ===================================================================

    public static interface OnTextClickListener {
        /**
         * text is null only when the EditText has no Editable.
         */
        void onClick(@NotNull DialogInterface dialog, int buttonId, @Nullable String text);
    }

    /**
     * customView is whatever the shared map holds for the dialog at click time, and may be null.
     */
    public static interface OnClickListener {
        void onClick(@NotNull DialogInterface dialog, int buttonId, View customView);
    }

    /**
     * Handed to ProgressRunnable callbacks. The dialog mutators post messages to a UI handler, so
     * run can call them from the worker thread.
     */
    static public interface IProgressWrapper {
        void setMax(int value);

        void setProgress(int value);

        void incProgress(int value);

        void setIndeterminate(boolean value);

        void setMessage(String value);

        void show();

        void dismiss();

        void setCancelable(boolean value);

        void setButton(int button, CharSequence title);

        boolean isShowing();

        boolean isInterrupted();

        void post(Runnable runnable);

        void postDelayed(Runnable runnable, long delayMillis);

        Dialog getDialog();

        Thread getExecutionThread();

    }

    /**
     * Callback order: onStart and onInitDialog run on the UI thread, run on the worker, and onDone
     * on the UI thread after run returns or throws. onStart is posted just before run starts, so
     * the two can overlap. With a show delay, onInitDialog only runs if the delayed show fires
     * before the job ends.
     */
    public abstract static class ProgressRunnable {
        /**
         * An exception thrown here is logged and leads to onDone with success false.
         */
        public abstract void run(IProgressWrapper wrapper) throws Exception;

        /**
         * The default forwards to the one-argument form, so a subclass can override whichever it
         * needs.
         */
        public void onDone(IProgressWrapper wrapper, boolean success) {
            onDone(wrapper);
        }

        public void onDone(IProgressWrapper wrapper) {
        }

        public void onInitDialog(ProgressDialog dlg) {
        }

        public void onStart(IProgressWrapper wrapper) {
        }

        /**
         * Receives presses of buttons added through IProgressWrapper.setButton.
         */
        public void onClick(IProgressWrapper wrapper, int which) {
        }

        /**
         * Called on the UI thread when the dialog is cancelled, or dismissed before run finishes.
         * The default only interrupts the worker, so run must check isInterrupted or react to
         * InterruptedException to actually stop.
         */
        public void onCancel(@NotNull IProgressWrapper wrapper) {
            if (wrapper.getExecutionThread() != null) {
                wrapper.getExecutionThread().interrupt();
            }
        }
    }

    // ===================================================================
    //                            DialogWrapper
    // ===================================================================
    private static class StandartDialogWrapper implements IProgressWrapper, Handler.Callback, DialogInterface.OnClickListener {
        /**
         * The private wrapper links a ProgressDialog to its ProgressRunnable. Each mutator packs
         * its argument into a message with one of these codes, and the UI handler applies it in
         * handleMessage, so dialog changes happen on the UI thread whichever thread calls.
         */
        public static final int MSG_SET_MAX = 1;
        public static final int MSG_SET_PROGRESS = 2;
        public static final int MSG_SET_INDETERMINATE = 3;
        public static final int MSG_SET_MESSAGE = 4;
        public static final int MSG_SHOW = 5;
        public static final int MSG_HIDE = 6;
        public static final int MSG_SET_CANCELABLE = 7;
        public static final int MSG_INC_PROGRESS = 8;
        public static final int MSG_SET_BUTTON = 9;
        private ProgressDialog mDialog;
        private ProgressRunnable mAction;
        Handler mHandler;
        /**
         * Volatile because the worker writes it and the UI thread reads it in onCancel and
         * isInterrupted.
         */
        private volatile Thread ourThread;
        /**
         * Set by wrapWithProgress once run has returned; the dismiss listener uses it to tell a
         * normal close from an early one.
         */
        private boolean mActionDone;
        /**
         * Set the first time onCancel is delivered, so a cancel followed by its dismiss reports
         * only once.
         */
        private boolean mCanceledNotified;
        private boolean mUserControl;

        public StandartDialogWrapper(ProgressDialog dialog, ProgressRunnable action) {
            mDialog = dialog;
            // The handler calls back into handleMessage(Message) of this wrapper on the UI thread.
            mHandler = ExExecutor.obtainUiHandler(this);
            mAction = action;
        }

        public StandartDialogWrapper(ProgressDialog progressDialog, ProgressRunnable action, boolean userControl) {
            mUserControl = userControl;
            mDialog = progressDialog;
            mHandler = ExExecutor.obtainUiHandler(this);
            mAction = action;
        }

        /**
         * The value travels in arg1; arg2 is unused.
         */
        public void setMax(int value) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MAX, value, 0));
        }

        public void setProgress(int value) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_PROGRESS, value, 0));
        }

        public void incProgress(int by) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_INC_PROGRESS, by, 0));
        }

        public void setIndeterminate(boolean value) {
            // The boolean is encoded as 1 or 0 in arg1 and decoded in handleMessage.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_INDETERMINATE, value ? 1 : 0, 0));
        }

        public void setMessage(String value) {
            // The string travels as the message object and is cast back in handleMessage.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MESSAGE, value));
        }

        public void show() {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW));
        }

        public void dismiss() {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_HIDE));
        }

        /**
         * Reads the dialog directly instead of going through the handler, so it reports the state
         * at the moment of the call.
         */
        public boolean isShowing() {
            return mDialog.isShowing();
        }

        public void setCancelable(boolean bCancelable) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_CANCELABLE, bCancelable ? 1 : 0, 0));
        }

        /**
         * On the UI thread the button is set at once, which is what lets a button set in onStart
         * exist when the dialog is shown; from other threads it is posted like the other mutators.
         */
        public void setButton(int button, CharSequence title) {
            if (ExFactory.isOnUiThread()) {
                handleMessage(MSG_SET_BUTTON, button, 0, title);
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BUTTON, button, 0, title));
            }
        }

        public Thread getExecutionThread() {
            return ourThread;
        }

        public void post(Runnable runnable) {
            // Runs the runnable on the UI thread through the same handler as the dialog updates,
            // after the updates already queued.
            mHandler.post(runnable);
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            mHandler.postDelayed(runnable, delayMillis);
        }

        public Dialog getDialog() {
            return mDialog;
        }

        void setExecutionThread(Thread thread) {
            ourThread = thread;
        }

        public boolean isInterrupted() {
            // False until the worker thread has been recorded.
            return ourThread != null && ourThread.isInterrupted();
        }

        /**
         * Applies one update to the dialog. Each call is wrapped so that a failure, for instance
         * on a dialog already dismissed, is ignored. It always returns true, so every message
         * counts as handled.
         */
        private boolean handleMessage(int what, int arg1, int arg2, Object obj) {
            switch (what) {
                case MSG_SET_INDETERMINATE:
                    try {
                        if (arg1 != 0) {
                            mDialog.setIndeterminate(true);
                        } else {
                            mDialog.setIndeterminate(false);
                        }
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SET_MAX:
                    try {
                        mDialog.setMax(arg1);
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SET_PROGRESS:
                    try {
                        mDialog.setProgress(arg1);
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SET_MESSAGE:
                    try {
                        mDialog.setMessage((String) obj);
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SHOW:
                    try {
                        mDialog.show();
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_HIDE:
                    try {
                        mDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SET_CANCELABLE:
                    try {
                        mDialog.setCancelable(arg1 != 0);
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_INC_PROGRESS:
                    try {
                        mDialog.incrementProgressBy(arg1);
                    } catch (Exception ignore) {
                    }
                    break;
                case MSG_SET_BUTTON:
                    try {
                        // The wrapper itself becomes the button listener, and onClick passes the
                        // press on to the runnable.
                        mDialog.setButton(arg1, (CharSequence) obj, this);
                    } catch (Exception ignore) {
                    }
                    break;

                default:
            }
            return true;
        }

        public boolean handleMessage(@NotNull Message msg) {
            // Handler entry point; it unpacks the message and reuses the same dispatcher as the
            // direct path in setButton.
            return handleMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }

        public void onClick(DialogInterface dialog, int which) {
            // Forwards presses of buttons added through setButton to the runnable together with
            // this wrapper.
            mAction.onClick(this, which);
        }
    }

    // ===================================================================
    //                           Enterprice Dialogs
    // ===================================================================


    public static class ExAlertDialog extends AlertDialog implements
            DialogInterface.OnClickListener,
            DialogInterface.OnCancelListener,
            DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener {
        /**
         * Theme id obtained from AIR.r with an internal style name; it is only used as the
         * fallback on API levels below 11.
         */
        public static int themeAlertDialog = AIR.r("com.android.internal.R.style.Theme_Dialog_Alert");

        public static int defaultThemeDark;
        public static int defaultThemeLight;

        static {
            // Chooses the themes by API level: device-default themes from 14, holo themes from 11
            // to 13, and the internal alert theme below that for both light and dark.
            if (Build.VERSION.SDK_INT >= 14) {
                defaultThemeDark = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                defaultThemeLight = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
            } else if (Build.VERSION.SDK_INT >= 11) {
                defaultThemeDark = AlertDialog.THEME_HOLO_DARK;
                defaultThemeLight = AlertDialog.THEME_HOLO_LIGHT;
            } else {
                defaultThemeDark = 0;
                defaultThemeLight = 0;
                try {
                    defaultThemeLight = defaultThemeDark = themeAlertDialog;
                } catch (Exception ex) {
                    L.e("Can't resolve android internal ids", ex);
                }
            }
        }

        /**
         * One-shot flags per show cycle. onShow resets the dismiss and cancel flags; dismiss and
         * cancel reset the show flag, so each listener fires at most once between two shows.
         */
        private boolean onShowCalled;
        private boolean onDismissCalled;
        private boolean onCancelCalled;
        private boolean inited;
        private View contentView;

        /**
         * Falls back from a non-activity context to ExDialogs' activity and then to
         * ExActivityStack.getLastOpened(), so the result may be null when neither exists.
         */
        @Nullable
        private static Context getActivity(Context c) {
            if (!(c instanceof Activity)) {
                Activity activity = ExDialogs.getActivity();
                c = activity != null ? activity : ExActivityStack.getLastOpened();
            }
            return c;
        }

        public ExAlertDialog(Context context) {
            // Defaults to the dark theme.
            this(context, true);
        }

        /**
         * Uses the default dialog theme.
         *
         * @param faked only distinguishes this constructor's signature
         */
        public ExAlertDialog(Context context, Object faked) {
            // The context is resolved again for init because the super call must come first in the
            // constructor.
            super(getActivity(context));
            init(getActivity(context));
        }

        public ExAlertDialog(Context context, boolean isDarkDialog) {
            // The theme is chosen from the static defaults resolved by API level.
            super(getActivity(context), isDarkDialog ? defaultThemeDark : defaultThemeLight);
            init(getActivity(context));
        }

        protected ExAlertDialog(Context context, int theme) {
            super(getActivity(context), theme);
            init(getActivity(context));
        }

        /**
         * Caller listeners are stored here because the setters below are overridden; the dialog
         * registers itself with the platform and relays the events.
         */
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private OnShowListener mOnShowListener;

        @Override
        public void setOnCancelListener(OnCancelListener listener) {
            mOnCancelListener = listener;
        }

        @Override
        public void setOnDismissListener(OnDismissListener listener) {
            mOnDismissListener = listener;
        }

        @Override
        public void setOnShowListener(OnShowListener listener) {
            mOnShowListener = listener;
        }

        /**
         * Called by every constructor. It registers this dialog as its own cancel, dismiss and
         * show listener, and sets the owner activity only when the resolved context is an
         * Activity.
         */
        private void init(Context context) {
            super.setOnCancelListener(this);
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            if (context instanceof Activity) {
                setOwnerActivity((Activity) context);
            }
        }

        /**
         * Changes the window's keyboard mode and, when the view is attached to a window, also
         * hides the keyboard already showing; for a detached view only the mode changes.
         */
        protected void hideSoftInput(@Nullable View v) {
            Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (v != null) {
                    final IBinder tok = v.getWindowToken();
                    if (tok != null) {
                        final InputMethodManager imm = (InputMethodManager) ExFactory.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(tok, 0);
                    }
                }
            }
        }

        /**
         * Mirror of hideSoftInput: the mode always changes, and showSoftInput is asked only when
         * the view has a window token.
         */
        protected void showSoftInput(@Nullable View v) {
            Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                if (v != null) {
                    final IBinder tok = v.getWindowToken();
                    if (tok != null) {
                        final InputMethodManager imm = (InputMethodManager)
                                ExFactory.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(v, 0);
                    }
                }
            }
        }

        /**
         * Hook run once, on the first show, after any view from onCreateDialogView has been set.
         */
        protected void onInitDialog() {
        }

        /**
         * Hook for a content view built on the first show; returning null leaves the dialog
         * without a custom view.
         */
        @Nullable
        protected View onCreateDialogView(@NotNull Context context) {
            return null;
        }

        /**
         * Lazy set-up on the first show only: build the view, then run onInitDialog. Later shows
         * skip both and reuse what was built.
         */
        @Override
        public void show() {
            if (!inited) {
                inited = true;
                View customView = onCreateDialogView(getContext());
                if (customView != null) {
                    setView(customView);
                }
                onInitDialog();
            }
            super.show();
        }

        /**
         * The view is remembered so that findViewByIdEx can search it; both setView overloads
         * record it.
         */
        @Override
        public void setView(View view) {
            contentView = view;
            super.setView(view);
        }

        @Override
        public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
            contentView = view;
            super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
        }

        /**
         * Returns null when no view has been set. The cast is unchecked, so a wrong type only
         * fails when the caller uses the result.
         */
        @Nullable
        protected <T extends View> T findViewByIdEx(int resId) {
            return contentView == null ? null : (T) contentView.findViewById(resId);
        }

        /**
         * Routes this button's clicks to the dialog's own onClick, which subclasses can override.
         */
        public void setButton(int whichButton, CharSequence text) {
            setButton(whichButton, text, this);
        }

        public void setButton(int whichButton, int resId) {
            // A resource id of 0 gives a null label.
            setButton(whichButton, resId != 0 ? getContext().getString(resId) : null, this);
        }

        /**
         * Default no-op for button clicks set through the two setButton overloads above.
         */
        public void onClick(DialogInterface dialog, int which) {
        }

        /**
         * A repeat show event is ignored until a dismiss or cancel has ended the cycle.
         */
        public void onShow(DialogInterface dialog) {
            if (!onShowCalled) {
                onShowCalled = true;
                onDismissCalled = false;
                onCancelCalled = false;
                if (mOnShowListener != null) {
                    mOnShowListener.onShow(dialog);
                }
            }
        }

        /**
         * A back press cancels and then dismisses, so each of those listeners runs once; a further
         * dismiss event before the next show is ignored.
         */
        public void onDismiss(DialogInterface dialog) {
            if (!onDismissCalled) {
                onDismissCalled = true;
                onShowCalled = false;
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dialog);
                }
            }
        }

        /**
         * Resets the show flag just as onDismiss does, so the next show is forwarded whichever of
         * the two events arrives.
         */
        public void onCancel(DialogInterface dialog) {
            if (!onCancelCalled) {
                onCancelCalled = true;
                onShowCalled = false;
                if (mOnCancelListener != null) {
                    mOnCancelListener.onCancel(dialog);
                }
            }
        }
    }


}
