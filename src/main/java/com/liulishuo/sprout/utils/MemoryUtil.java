/*
 * Reports total device memory in megabytes from the first line of /proc/meminfo.
 */
package com.liulishuo.sprout.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryUtil {

    /**
     * 获取总内存
     */
    public static int getTotalMemoryMb(Context context) {
        //系统内存信息文件
        String path = "/proc/meminfo";
        //系统内存大小
        String totalMemorySize = null;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // Takes the second whitespace-separated token of the first line, the size in kB.
            totalMemorySize = bufferedReader.readLine().split("\\s+")[1];
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Divides kB by 1024 and rounds up, e.g. 3932161 kB gives 3841; a failure while reading
        // leaves the size null and yields 0.
        return totalMemorySize != null ? (int) Math.ceil(Float.valueOf(totalMemorySize) / 1024) : 0;
    }
}
