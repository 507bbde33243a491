/*
 * Edge glow effect that also tracks whether its current animation came from onAbsorb, as when a
 * fling hits the edge, rather than from a pull; pulls, releases and finish clear the flag.
 */
package tiny.lib.misc.widget;

import android.content.Context;
import android.widget.EdgeEffect;

import org.jetbrains.annotations.NotNull;

class EdgeEffectIcs extends EdgeEffect {

    private boolean absorbAnim;

    public EdgeEffectIcs(@NotNull Context context) {
        super(context);
    }

    @Override
    public void onAbsorb(int velocity) {
        absorbAnim = true;
        super.onAbsorb(velocity);
    }

    @Override
    public void finish() {
        absorbAnim = false;
        super.finish();
    }

    @Override
    public void onPull(float deltaDistance) {
        absorbAnim = false;
        super.onPull(deltaDistance);
    }

    @Override
    public void onRelease() {
        absorbAnim = false;
        super.onRelease();
    }

    public boolean isAbsorbAnim() {
        // The flag is cleared lazily here once the effect reports finished, since no callback
        // marks the end of the absorb animation.
        if (absorbAnim) {
            if (isFinished()) {
                absorbAnim = false;
            }
        }
        return absorbAnim;
    }

}
