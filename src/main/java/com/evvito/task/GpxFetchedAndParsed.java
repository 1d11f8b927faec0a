package com.evvito.task;

import com.evvito.domain.Gpx;

/**
 * 监听类
 */
public interface GpxFetchedAndParsed {
   /**
    * background线程异步回调函数接口
    */
   void onGpxFetchedAndParsed(Gpx gpx);
}
