/*
 * Callback contract that receives a single View for the caller to handle.
 */
package app.callbacks;

import android.view.View;

public interface ViewConsumer {
    void consumeView(View view);
}
