/*
 * Empty marker posted through EventBus once an interstitial request finishes, whether or not an ad
 * was shown.
 */
package com.almefen.to.text.ads;

public class AdDialogCloseEvent {
    // 无需其他信息，只需一个空事件
}
