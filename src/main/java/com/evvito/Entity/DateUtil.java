package com.evvito.Entity;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a server time ("yyyy-MM-dd HH:mm:ss") into a friendly text: 刚刚, N分钟前, N小时前, 昨天 or the date.
 */
public class DateUtil {

    public DateUtil(Context context) {
    }

    /** Text that cannot be parsed is returned unchanged. */
    public String friendly_time(String sdate) {
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(sdate);
        } catch (ParseException e) {
            return sdate;
        }
        // A time in the future gives a negative diff and reads as 刚刚.
        long diff = System.currentTimeMillis() - time.getTime();
        if (diff < 60 * 1000L) return "刚刚";
        // Whole units, rounded down. 90 minutes ago gives 1小时前, and 59.9 minutes gives 59分钟前.
        if (diff < 60 * 60 * 1000L) return diff / (60 * 1000L) + "分钟前";
        if (diff < 24 * 60 * 60 * 1000L) return diff / (60 * 60 * 1000L) + "小时前";
        Calendar yesterday = Calendar.getInstance();//昨天零点
        yesterday.set(Calendar.HOUR_OF_DAY, 0);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Older than 24 hours but on or after yesterday's midnight.
        if (!time.before(yesterday.getTime())) return "昨天";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(time);
    }
}
