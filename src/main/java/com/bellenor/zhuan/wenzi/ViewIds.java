/*
 * Re-exports layout view ids from R.id under the same names, so screens can look them up through
 * one holder class. Each field only copies its R.id value, and the class keeps no state. topBar
 * and top_bar are two separate ids, not aliases of each other, and the same goes for the other
 * near-duplicate names.
 */
package com.bellenor.zhuan.wenzi;

/**
 * The view ids the screens look up, under the names of their layouts.
 */
public final class ViewIds {
    public static final int bt_sound_record_start = R.id.bt_sound_record_start;
    public static final int camera_focus_view = R.id.camera_focus_view;
    public static final int fl_camera = R.id.fl_camera;
    public static final int fl_container = R.id.fl_container;
    public static final int frameContainer = R.id.frameContainer;
    public static final int ibPlay = R.id.ibPlay;
    public static final int qib_flash = R.id.qib_flash;
    public static final int qib_photograph = R.id.qib_photograph;
    public static final int qib_switch = R.id.qib_switch;
    public static final int qtv_album = R.id.qtv_album;
    public static final int qtv_close = R.id.qtv_close;
    public static final int rbVideoToAudioMp3 = R.id.rbVideoToAudioMp3;
    public static final int recycler_view = R.id.recycler_view;
    public static final int topBar = R.id.topBar;
    public static final int top_bar = R.id.top_bar;
    public static final int tvVideoToAudio1 = R.id.tvVideoToAudio1;
    public static final int tvVideoToAudio2 = R.id.tvVideoToAudio2;
    public static final int tv_sound_record = R.id.tv_sound_record;
    public static final int tv_sound_record_duration = R.id.tv_sound_record_duration;
    public static final int videoView = R.id.videoView;
    public static final int wave_view_read_time = R.id.wave_view_read_time;

    /**
     * The class holds only constants, and the private constructor keeps other code from creating
     * an instance of it.
     */
    private ViewIds() {
    }
}
