/*
 * Reads the first line of a text file from either the app's private files or its bundled assets,
 * checks whether such a file can be opened, and writes a string to a private file. Each public
 * method resolves its key to a real file name through DateConfig.fileNames and hands off to a
 * private helper. The two static ints tell the helpers which storage to open. Read and existence
 * problems come back as null or false, while write problems are thrown.
 */
package app.files;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException;
import config.DateConfig;

/**
 * ファイルアクセス用
 */
public final class FileStore{
    /**
     * Any value other than sourceAssets makes the helpers open the private files directory.
     */
    private static int sourceAssets = 1;
    private static int sourceFiles = 2;

    /**
     * ファイル読み込み共用
     * @param context コンテキスト
     * @param key DateConfig.fileNames に登録したファイル名
     * @return 先頭行、読み込めない場合は null
     */
    public static final String readFile(Context context,String key){
        return readFirstLine(context, key,sourceFiles);
    }

    /**
     * アセット読み込み共用
     * @param context コンテキスト
     * @param key DateConfig.fileNames に登録したアセット名
     * @return 先頭行、読み込めない場合は null
     */
    public static final String readAsset(Context context,String key){
        return readFirstLine(context, key,sourceAssets);
    }

    /**
     * Wraps the opened stream in an InputStreamReader (platform default charset) and a
     * BufferedReader, then reads one line without its terminator. The rest of the file is ignored.
     * An empty file yields null, because readLine returns null at end of stream.
     */
    private static String readFirstLine(Context context,String key,final int where){
        InputStreamReader inputStreamReader = null;
        InputStream is = null;
        BufferedReader br = null;
        String readLine = null;
        try{
            if(where == sourceAssets){
                is = context.getAssets().open(DateConfig.fileNames.get(key));
            }else{
                is = context.openFileInput(DateConfig.fileNames.get(key));
            }

            inputStreamReader = new InputStreamReader(is);
            br = new BufferedReader(inputStreamReader);
            readLine = br.readLine();

        }catch(Exception excepiton){
            // 読み込み失敗時は null を返す
        }finally{
            // Closes from the outermost reader inward. If any close throws, the method returns
            // null from here and drops a line that had already been read.
            if(br != null){
                try {
                    br.close();
                } catch (IOException ex) {
                    return null;
                }
            }
            if(inputStreamReader != null){
                try {
                    inputStreamReader.close();
                } catch (IOException ex) {
                    return null;
                }
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException ex) {
                    return null;
                }
            }
        }
        return readLine;
    }

    /**
     * File lookups go through the application context, while existsInAssets passes on the caller's
     * context as given.
     */
    public static final boolean existsInFile(Context context, String key){
        return streamExists(context.getApplicationContext(), key, sourceFiles);
    }

    public static final boolean existsInAssets(Context context, String key){
        return streamExists(context,key,sourceAssets);
    }

    /**
     * Tests existence by opening the stream and closing it again at once. Only IOException is
     * caught, which covers FileNotFoundException for a missing file, so any other exception
     * reaches the caller. A failed close also counts as false.
     */
    private static final boolean streamExists(Context context, String key,final int where){
        InputStream is = null;
        try {
            if (where == sourceAssets) {
                is = context.getAssets().open(DateConfig.fileNames.get(key));
            } else {
                is = context.openFileInput(DateConfig.fileNames.get(key));
            }
        }catch(IOException e){
            return false;
        }
        if(is != null){
            try {
                is.close();
            } catch (IOException ex) {
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * ファイル保存
     * @param context コンテキスト
     * @param key DateConfig.fileNames に登録したファイル名
     * @param value 格納データ
     */
    public static final void writeFile(Context context,String key,String value)
            throws ApplicationFileWriteException {
        writeToFile(context, key, value);
    }

    /**
     * MODE_PRIVATE replaces any earlier content. No line break is added, and readFile returns only
     * the first line, so writing "a\nb" and reading it back gives "a".
     */
    private static void writeToFile(Context context,String key,String value)
            throws ApplicationFileWriteException {

        FileOutputStream fos = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bw= null;

        try{
            fos = context.openFileOutput(DateConfig.fileNames.get(key),Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(fos);
            bw = new BufferedWriter(outputStreamWriter);
            bw.write(value);
        }catch(Exception excepiton){
            throw new ApplicationFileWriteException();
        }finally{
            // Closing the BufferedWriter flushes its buffered text, so a close failure is reported
            // the same way as a write failure.
            if(bw != null){
                try {
                    bw.close();
                } catch (IOException ex) {
                    throw new ApplicationFileWriteException();
                }
            }
            if(outputStreamWriter != null){
                try {
                    outputStreamWriter.close();
                } catch (IOException ex) {
                    throw new ApplicationFileWriteException();
                }
            }
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException ex) {
                    throw new ApplicationFileWriteException();
                }
            }
        }
        return;
    }

}
