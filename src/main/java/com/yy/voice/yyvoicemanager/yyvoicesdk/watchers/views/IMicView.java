package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views;

import android.view.View;

/**
 * One seat of the multi-video layout (type 0: video tile, type 1: round seat).
 * Java so that MicViewContainer can read {@code view} while implementations override getView().
 */
public interface IMicView {
    View getView();

    /**
     * RoundMicView ignores -1 and keeps its current icon.
     */
    void updateMicStatus(int status);

    void updateSpeaking(boolean speak);

    void showBg(boolean showBg);

    void showUserInfo();

    void hideUserInfo();
}
