package com.evvito.Entity;

/**
 * One sent voice clip of the voice chat list.
 */
public class Recorder {
    public int time;//时长，毫秒
    public String filePath;//文件路径

    /**
     * ChatListAdapter shows time rounded to whole seconds.
     */
    public Recorder(int time, String filePath) {
        this.time = time;
        this.filePath = filePath;
    }
}
