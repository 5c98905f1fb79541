/*
 * A no-argument click callback; CenterDialog takes one for each of its two buttons.
 */
package com.velberia.xgoversea.android.listener;

/**
 * description: dialog左右button监听
 */

public interface ViewOnClickListener {
    void onClick();
}
