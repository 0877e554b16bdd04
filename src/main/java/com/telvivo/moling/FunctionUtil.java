/*
 * Static helpers that build a list of dates one minute apart, turn a byte count into a readable
 * size with two decimals, and read an activity's display size.
 */
package com.telvivo.moling;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FunctionUtil {
    // 生成时间对象数列
    public static List<Date> findDates(Date begin_date, int size)
    {
        List<Date> list = new ArrayList<>();

        // The start date is the first element, so the list holds size + 1 dates; e.g. 10:00 with
        // size 2 gives 10:00, 10:01, 10:02, and a size of zero or less gives just the start.
        list.add(begin_date);

        Date d = null;
        Calendar cal = Calendar.getInstance();	//转换时间所用
        cal.setTime(begin_date);

        for (int i=0;i< size;i++)
        {
            cal.add(Calendar.MINUTE, 1);	//把时间往后增加一分钟
            d = cal.getTime();
            list.add(d);
        }
        return list;
    }

    public static String formatFileSize(long fileS) {  //这里传入的是byte
        DecimalFormat df = new DecimalFormat("#.00");//控制小数点后面的位数
        String fileSizeString = "";

        // Zero is handled separately because the pattern #.00 would format it as ".00".
        if (fileS == 0) {
            return "0B";
        }
        else if (fileS < 1024) {  //少于1kb
            // Negative counts also fall into this branch, e.g. -5 gives "-5.00B".
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) { //少于1M
            // Each branch divides by the unit it switches to; e.g. 1536 bytes is under 1048576, so
            // 1536 / 1024 gives "1.50KB".
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {//少于1G

            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * @Title: getWinSize
     * @Description: 获取当前设备屏幕尺寸
     *
     * @return Point
     */
    public static Point getWinSize(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point safeSize = new Point();
        // getSize fills the Point with the display's width and height in pixels for the current
        // rotation.
        display.getSize(safeSize);
        return safeSize;
    }
}
