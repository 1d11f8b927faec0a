/*
 * Voice module contract: start and stop each return a boolean result.
 */
package com.evvito.utils;

public interface IVoiceManager {

    /**
     * 初始化语音模块
     */
    public boolean start();
    /**
     * 停止语音模块
     */
    public boolean stop();
}
