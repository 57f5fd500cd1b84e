package com.bellenor.zhuan.wenzi.entity;

/**
 * An EventBus event, told apart by its code.
 */
public class MessageEvent {
    /** A recording was confirmed on the record screen. */
    public static final int SOUND_RECORD_TURN = 1;

    private final int code;

    public MessageEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Shortcut for new MessageEvent(SOUND_RECORD_TURN), code 1, which LauncherActivity reacts to.
     */
    public static MessageEvent soundRecordTurnEvent() {
        return new MessageEvent(SOUND_RECORD_TURN);
    }
}
