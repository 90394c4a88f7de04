/*
 * Gathers memory figures for the device and the current process and passes them to native code as
 * an array of six strings. SetContext must be called first: it creates the reused arrays.
 * GetMemoryInfo then fills them from ActivityManager, Debug.MemoryInfo and /proc/meminfo before
 * calling SetMemoryInfo.
 */
package net.zaldetix.snwLibs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class snwSystem
{
    // メモリ使用情報配列
    private static String[] memoryInfoValues; // 0: Total, 1: Available, 2: Threshold, 3: Dalvik, 4: Native, 5: Other

    // MemoryInfoに渡すパラメータ配列
    private static int[] pidArray;

    // contextオブジェクト
    private static Context context;

    // プライベートコンストラクタ
    private snwSystem()
    {
    }

    /**
     * ネイティブメソッド。取得したメモリ情報をネイティブ側へ渡す。
     */
    public native static void SetMemoryInfo(String[] _memoryInfoValues);

    /**
     * メモリ情報を取得し、ネイティブ側へ渡す
     */
    public static void GetMemoryInfo()
    {
        // contextがnullか判定
        if (context != null)
        {
            // Runs only when a context is set; otherwise the native side receives the array
            // unchanged, which is null if SetContext never ran.
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            memoryInfoValues[0] = String.valueOf(readTotalMemory());
            // availMem and threshold are in bytes and are divided by 1024 to match the kB used for
            // MemTotal and the PSS fields. Example: 2147483648 bytes becomes "2097152".
            memoryInfoValues[1] = String.valueOf(memInfo.availMem / 1024);
            memoryInfoValues[2] = String.valueOf(memInfo.threshold / 1024);

            // getProcessMemoryInfo takes an array of pids, so the reused one-slot array is
            // refreshed with this process's id.
            pidArray[0] = android.os.Process.myPid();
            Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pidArray);
            memoryInfoValues[3] = String.valueOf(memoryInfoArray[0].dalvikPss);
            memoryInfoValues[4] = String.valueOf(memoryInfoArray[0].nativePss);
            memoryInfoValues[5] = String.valueOf(memoryInfoArray[0].otherPss);
        }

        // ネイティブメソッド呼び出し
        SetMemoryInfo(memoryInfoValues);
    }

    /**
     * 内部で使用されるコンテキストをセット。
     *
     * @param _context コンテキスト
     */
    public static void SetContext(Context _context)
    {
        // 違うコンテキストで呼ばれたら、内部オブジェクトを初期化する
        if (context != _context)
        {
            // 配列定義
            pidArray = new int[1];
            // The arrays are rebuilt only when the context changes; repeated calls with the same
            // context keep the last values.
            pidArray[0] = -1;
            memoryInfoValues = new String[6];

            context = _context;
        }
    }

    /**
     * Returns MemTotal from /proc/meminfo in kB, or 0 when no such line is found or the file
     * cannot be read. Example: "MemTotal:  3882084 kB" matches with key MemTotal and value
     * 3882084.
     */
    private static long readTotalMemory()
    {
        Pattern DIGIT_PATTERN = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
        long memSize = 0;

        try
        {
            RandomAccessFile raf = new RandomAccessFile("/proc/meminfo", "r");

            String line;
            while ((line = raf.readLine()) != null)
            {
                Matcher m = DIGIT_PATTERN.matcher(line);

                if (!m.find())
                {
                    continue;
                }

                String key = m.group(1);
                String value = m.group(2);

                if (key.equalsIgnoreCase("MemTotal"))
                {
                    memSize = Long.parseLong(value);
                    // Stops at the first MemTotal line; the file is still closed below.
                    break;
                }
            }

            raf.close();

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return memSize;
    }
}
