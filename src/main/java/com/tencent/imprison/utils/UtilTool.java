/*
 * Formats download status text. getPrintSize turns a byte count into a size with a B, K, M or G
 * suffix using steps of 1024. getdownloadingText picks a loading label by progress, with dots that
 * change each second.
 */
package com.tencent.imprison.utils;

public class UtilTool {
    /**
     * Bytes and KB are shown as whole numbers, MB and GB with two decimals: 712206184 gives
     * "679.21M", 1536 MB gives "1.50G".
     */
    public static String getPrintSize(long size) {
        // The original count is kept because size is divided down below, while the M and G
        // branches need full precision for their two decimals.
        long bytes = size;
        //如果字节数少于1024，则直接以B为单位，否则先除于1024，后3位因太少无意义
        if (size < 1024) {
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        //如果原字节数除于1024之后，少于1024，则可以直接以KB作为单位
        //因为还没有到达要使用另一个单位的时候
        //接下来以此类推
        if (size < 1024) {
            return String.valueOf(size) + "K";
        } else {
            size = size / 1024;
        }
        if (size < 1024) {
            //以MB为单位，字节数乘以100再换算之后分别取整数部分和两位余数
            size = bytes * 100 / 1024 / 1024;
            return String.valueOf((size / 100)) + "."
                    + String.format("%02d", size % 100) + "M";
        } else {
            //否则如果要以GB为单位的，字节数乘以100再换算作同样的处理
            size = bytes * 100 / 1024 / 1024 / 1024;
            return String.valueOf((size / 100)) + "."
                    + String.format("%02d", size % 100) + "G";
        }
    }
    public static String getdownloadingText(long progress,long startTime){
        long nowTime=System.currentTimeMillis();
        String text;
        // Whole seconds since startTime; the suffix cycles through one, two, three and two dots,
        // repeating every four seconds.
        long time=(nowTime-startTime)/1000;
        String last=".";
        if (time % 4 == 1) {
            last="..";
        } else if (time % 4 == 2) {
            last="...";
        }else if (time % 4 == 3) {
            last="..";
        }

         // Progress above 35 gives the video label, 16 to 35 the image label, and 15 or less the
         // audio label; for example, progress 50 leaves 50 remaining, which is below 65.
         if ((100-progress)<65){
            text="正在下载视频资源"+last;
        }else if ((100-progress)<85){
            text="正在下载图片资源"+last;
        }else {
            text="正在下载音频资源"+last;
        }

        return text;

    }
}
