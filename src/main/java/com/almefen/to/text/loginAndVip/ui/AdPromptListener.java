package com.almefen.to.text.loginAndVip.ui;

/** The user's answer to AdPromptDialog. */
public interface AdPromptListener {
    void onSkip();

    void onWatchAd();
}
