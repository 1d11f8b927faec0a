/*
 * Holds process-wide static state for the app: the current user, live ride readings such as speed,
 * cadence, power, heart, slope and obs, device connection flags, and shared handles such as the
 * socket, service intent and image loader. Other classes read and write these public statics
 * directly. onCreate keeps the application instance, starts JodaTime, and configures the Universal
 * Image Loader singleton with a 50 MB disk cache, MD5 file names, LIFO task order and a single
 * cached size per image.
 */
package com.evvito.context;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.evvito.Entity.User;
import com.evvito.U3dServer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.Socket;

import net.danlew.android.joda.JodaTimeAndroid;

public class AppContext extends Application {
    private static AppContext instance;
    private static User user;

    /**
     * Returns null until setUser has been called. The route adapter relies on this to decide
     * between opening the route book and opening login.
     */
    public static User getCurrentUser() {
        return user;
    }

    public static void setUser(User user) {
        AppContext.user = user;
    }

    public static TextView heartIcontxt, heartAddresstxt;

    public static int speed = 0;
    public static int cadence = 0;
    public static double power = 0;
    public static String url = "http://203.0.113.10/evvito/index.php";
    public static int heart = 0;
    public static int obs = 0;
    public static int obsPrecise = 0;
    public static boolean isChangingObs = false;
    public static float slope = 0;
    public static boolean isConnectPC = false;
    public static boolean isConnectHeart = false;
    public static boolean isConnectPower = false;
    public static boolean isConnectDonggan = false;
    public static boolean isConnectMS = false;
    public static boolean isConnectMC = false;
    public static boolean isConnectBlueDevice = false;
    public static boolean isConnectLine = false;//是否连接互联，true代表连接了互联
    public static boolean canChangeOBSByHand = true;
    public static String xzCode = "";
    public static String deleteposition = "";
    public static int tag = 0;
    public static int actiontag = 0;
    public static U3dServer u3dServer;
    public static Intent intent;
    public static Socket socket;

    /**
     * This is evaluated once, when the class loads, from the external storage root plus "/ZhiQi/".
     */
    public static String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ZhiQi/";

    public static boolean qingxingtai_connected_flag = false;

    public static String musictag = "0";

    /**
     * min is boxed as a Long starting at 0L, so unboxing it stays safe until something assigns
     * null.
     */
    public static Long min = 0L;

    public static double mileage2d = 0;

    public static ImageLoader imageLoader;
    public static String qxType;
    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        //初始化JodaTime
        JodaTimeAndroid.init(this);
        //初始化加载图片配置
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 自定义图片的名字
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // ImageLoader must be initialised before it can display images, and Application.onCreate
        // runs before any activity, so the singleton is ready for adapters.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    public static AppContext getInstance() {
        return instance;
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        // This stops the service described by the static intent field, which other code assigns.
        stopService(intent);
    }
}
