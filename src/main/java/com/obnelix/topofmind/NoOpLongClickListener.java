/*
 * A single shared, stateless long-click listener that always returns false, so the long press is
 * reported as not consumed.
 */
package com.obnelix.topofmind;

import android.view.View;

public final class NoOpLongClickListener implements View.OnLongClickListener {
    public static final NoOpLongClickListener INSTANCE = new NoOpLongClickListener();
    private NoOpLongClickListener() {
    }

    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
}
