package com.bellenor.zhuan.wenzi.util;

import com.bellenor.zhuan.wenzi.entity.MediaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the media picker returned: success, the request's type and the chosen items (never null,
 * empty unless successful).
 */
public class MediaPickResult {
    private final boolean success;
    private final int type;
    private final List<MediaModel> list;

    public MediaPickResult(boolean success, int type, List<MediaModel> list) {
        this.success = success;
        this.type = type;
        // A null list becomes an empty one, so getList never returns null. Any other list is
        // stored as passed, not copied, so later changes by the caller show through.
        this.list = list == null ? new ArrayList<>() : list;
    }

    public static MediaPickResult failed() {
        return new MediaPickResult(false, 0, new ArrayList<>());
    }

    public boolean isSuccess() {
        return success;
    }

    public int getType() {
        return type;
    }

    public List<MediaModel> getList() {
        return list;
    }
}
