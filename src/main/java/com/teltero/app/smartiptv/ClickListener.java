/*
 * Callbacks taking the pressed item view and its adapter position.
 */
package com.teltero.app.smartiptv;

import android.view.View;

public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);
}
