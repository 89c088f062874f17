/*
 * Empty marker posted through EventBus to signal that a full-screen ad step has ended.
 */
package com.almefen.to.text.ads;

public class AdCloseEvent {
    // 无需其他信息，只需一个空事件
}
