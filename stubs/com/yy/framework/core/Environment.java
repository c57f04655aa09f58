// Replacement: app environment handed to the voice module, small working version written for this module.
package com.yy.framework.core;

import android.content.Context;

import androidx.annotation.NonNull;

/** What the app gives to VoiceManager: its context. */
public interface Environment {
    @NonNull
    Context getContext();
}
