/*
 * Callback contract that computes an int value from a given Context.
 */
package app.callbacks;

import android.content.Context;

public interface ContextValueProvider {
    int provideValue(Context context);
}
