/*
 * Date helpers built on the default-zone Calendar: truncate to the start of a day, add one
 * calendar day, and format as yyyy-MM-dd text.
 */
package kd.scmc.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天零点，空日期返回空
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY is the 24-hour field, so an afternoon time such as 15:30 also drops to 00:00
        // of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 次日的同一时刻
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_MONTH rolls over, so the last day of a month moves to the first day of
        // the next month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * yyyy-MM-dd 格式的日期文本
     */
    public static String getDateString(Date date) {
        // A null date gives the empty string; a new formatter is built on each call.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
