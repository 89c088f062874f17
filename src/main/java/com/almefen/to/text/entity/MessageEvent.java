/*
 * Each factory builds an event with exactly one kind flag set, so a subscriber tells the kinds
 * apart by which getter returns true.
 */
package com.almefen.to.text.entity;

/** EventBus message: user changed, storage permission result for the 文件 tab, or a new recording saved. */
public class MessageEvent {
    private boolean refreshUser;
    private boolean refreshMain2;
    /**
     * Meaningful only alongside refreshMain2; false in every other event.
     */
    private boolean hasPermissions;
    private boolean soundRecordTurn;

    public static MessageEvent refreshUserEvent() {
        MessageEvent event = new MessageEvent();
        event.refreshUser = true;
        return event;
    }

    /**
     * A false hasPermissions still sets refreshMain2, so subscribers must read both flags.
     */
    public static MessageEvent refreshMain2Event(boolean hasPermissions) {
        MessageEvent event = new MessageEvent();
        event.refreshMain2 = true;
        event.hasPermissions = hasPermissions;
        return event;
    }

    public static MessageEvent soundRecordTurnEvent() {
        MessageEvent event = new MessageEvent();
        event.soundRecordTurn = true;
        return event;
    }

    public boolean isRefreshUser() {
        return refreshUser;
    }

    public boolean isRefreshMain2() {
        return refreshMain2;
    }

    public boolean isHasPermissions() {
        return hasPermissions;
    }

    public boolean isSoundRecordTurn() {
        return soundRecordTurn;
    }
}
