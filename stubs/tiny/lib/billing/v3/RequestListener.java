// Stand-in for the app store's billing client (not the real library): see Billing.
package tiny.lib.billing.v3;

import org.jetbrains.annotations.NotNull;

public interface RequestListener<R> {
    void onSuccess(@NotNull R result);

    void onError(int response, @NotNull Exception e);
}
