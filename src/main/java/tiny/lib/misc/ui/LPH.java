/*
 * Builds Android layout params through chained calls: a static factory creates the wrapper with
 * width and height, each setter changes the wrapped params object and returns the wrapper typed as
 * C, and get() hands out the params for addView or setLayoutParams. The type parameter C is the
 * concrete subclass, so a chain keeps access to subclass methods after a base setter. LPHMargin
 * adds margin setters for MarginLayoutParams, and LPHRelative, LPHLinear and LPHFrame add the
 * rules, weight and gravity that each layout reads. The object get() returns is the wrapped one,
 * so setter calls made after get() still change params already handed out.
 */
package tiny.lib.misc.ui;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LPH<C extends LPH, T extends ViewGroup.LayoutParams> {

    /**
     * FILL_PARENT and MATCH_PARENT have the same value in Android, so the FP and MP factories
     * build identical params.
     */
    public static int FP = ViewGroup.LayoutParams.FILL_PARENT;
    public static int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    public static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Created once by the subclass constructor and never replaced; every setter writes into this
     * same instance.
     */
    private T mParams;

    @NotNull
    public static LPHFrame frame(int width, int height) {
        return new LPHFrame(width, height);
    }

    @NotNull
    public static LPHFrame frameFP() {
        // Both dimensions get the same value; for mixed sizes use frame(width, height), for
        // example frame(MP, WC).
        return new LPHFrame(FP, FP);
    }

    @NotNull
    public static LPHFrame frameMP() {
        return new LPHFrame(MP, MP);
    }

    @NotNull
    public static LPHFrame frameWC() {
        return new LPHFrame(WC, WC);
    }

    @NotNull
    public static LPHLinear linear(int width, int height) {
        return new LPHLinear(width, height);
    }

    @NotNull
    public static LPHLinear linearFP() {
        return new LPHLinear(FP, FP);
    }

    @NotNull
    public static LPHLinear linearMP() {
        return new LPHLinear(MP, MP);
    }

    @NotNull
    public static LPHLinear linearWC() {
        return new LPHLinear(WC, WC);
    }

    @NotNull
    public static LPHRelative relative(int width, int height) {
        return new LPHRelative(width, height);
    }

    @NotNull
    public static LPHRelative relativeFP() {
        return new LPHRelative(FP, FP);
    }

    @NotNull
    public static LPHRelative relativeMP() {
        return new LPHRelative(MP, MP);
    }

    @NotNull
    public static LPHRelative relativeWC() {
        return new LPHRelative(WC, WC);
    }

    public LPH(T params) {
        mParams = params;
    }



    /**
     * Returns the live params object rather than a copy.
     */
    @NotNull
    public T get() {
        return mParams;
    }

    @NotNull
    public C setHeight(int height) {
        mParams.height = height;
        // The unchecked cast holds because each subclass passes itself as C, so
        // linearWC().setHeight(40).setWeight(1f) still reaches LPHLinear's setWeight after the
        // base setter.
        return (C)this;
    }

    @NotNull
    public C setWidth(int width) {
        mParams.width = width;
        return (C)this;
    }

    @SuppressWarnings("unused")
    public static class LPHWManager extends LPH<LPHWManager, WindowManager.LayoutParams> {
        public LPHWManager(android.view.WindowManager.LayoutParams params) {
            super(params);
        }
    }

    public abstract static class LPHMargin<C extends LPH, T extends ViewGroup.MarginLayoutParams> extends LPH<C,T> {

        public LPHMargin(ViewGroup.MarginLayoutParams params) {
            // Unchecked cast to T; each subclass passes a new params object of exactly the class
            // it names as T.
            super((T)params);
        }

        @NotNull
        public C setMargins(int left, int top, int right, int bottom) {
            get().leftMargin = left;
            get().topMargin = top;
            get().rightMargin = right;
            get().bottomMargin = bottom;
            // For example setMargins(8, 0, 8, 0) sets left and right to 8 and top and bottom to 0;
            // like all LayoutParams margins these are pixels.
            return (C)this;
        }

        @NotNull
        public C setBottomMargin(int margin) {
            get().bottomMargin = margin;
            return (C)this;
        }

        @NotNull
        public C setLeftMargin(int margin) {
            get().leftMargin = margin;
            return (C)this;
        }

        @NotNull
        public C setRightMargin(int margin) {
            get().rightMargin = margin;
            return (C)this;
        }

        @NotNull
        public C setTopMargin(int margin) {
            get().topMargin = margin;
            return (C)this;
        }
    }

    public static class LPHRelative extends LPHMargin<LPHRelative, RelativeLayout.LayoutParams> {
        public LPHRelative(int width, int height) {
            super(new RelativeLayout.LayoutParams(width, height));
        }

        /**
         * The anchorless form is for rules that need no sibling, such as
         * RelativeLayout.CENTER_IN_PARENT.
         */
        @NotNull
        public LPHRelative addRule(int verb) {
            get().addRule(verb);
            return this;
        }

        /**
         * anchor is the id of the sibling view the rule is measured against.
         */
        @NotNull
        public LPHRelative addRule(int verb, int anchor) {
            get().addRule(verb, anchor);
            return this;
        }

        /**
         * verb is always added; each extra verb is then added as an anchorless rule, and null or
         * empty varargs add only the first.
         */
        @NotNull
        public LPHRelative addRules(int verb, @Nullable int...verbs) {
            get().addRule(verb);
            if (verbs != null && verbs.length > 0) {
                for ( int v : verbs) {
                    get().addRule(v);
                }
            }
            return this;
        }

        /**
         * When true, RelativeLayout uses the parent as the anchor if the anchor view is GONE.
         */
        @NotNull
        public LPHRelative alignWithParent(boolean value) {
            get().alignWithParent = value;
            return this;
        }
    }

    public static class LPHLinear extends LPHMargin<LPHLinear, LinearLayout.LayoutParams> {
        public LPHLinear(int width, int height) {
            super(new LinearLayout.LayoutParams(width, height));
        }

        /**
         * Sets where the child sits within the LinearLayout, not the gravity of the child's own
         * content.
         */
        @NotNull
        public LPHLinear setGravity(int gravity) {
            get().gravity = gravity;
            return this;
        }

        /**
         * Leftover space is split by weight: two children with weights 1 and 2 receive one third
         * and two thirds of it.
         */
        @NotNull
        public LPHLinear setWeight(float weight) {
            get().weight = weight;
            return this;
        }

    }

    public static class LPHFrame extends LPHMargin<LPHFrame, FrameLayout.LayoutParams> {
        public LPHFrame(int width, int height) {
            super(new FrameLayout.LayoutParams(width, height));
        }

        /**
         * Positions the child inside the frame, for example Gravity.CENTER centres it; several
         * children can overlap.
         */
        @NotNull
        public LPHFrame setGravity(int gravity) {
            get().gravity = gravity;
            return this;
        }

    }



}
