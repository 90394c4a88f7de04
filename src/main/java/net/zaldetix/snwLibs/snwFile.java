package net.zaldetix.snwLibs;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * setContext must be called first. Each descriptor handed out stays open and referenced in
 * openDescriptors until closeFileDescriptor is called with its number.
 */
public class snwFile
{
    // Context
    private static Context context = null;

    // 開いているファイル記述子一覧
    private static SparseArray<ParcelFileDescriptor> openDescriptors = new SparseArray<ParcelFileDescriptor>();

    /**
     * 指定したパスに対するdocumentUriを取得する
     * @param _relativePath 相対パス
     * @param _parentUri 親uri
     * @param _parentPath 親のdocument ID
     * @return 指定したパスに対するdocumentUri
     */
    @TargetApi(21)
    private static Uri resolveDocumentUri(String _relativePath, Uri _parentUri, String _parentPath)
    {
        // contentResolver
        ContentResolver resolver = context.getContentResolver();

        // _parentUriからchildren用のuriを生成
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(_parentUri, _parentPath);

        // 相対パスより最上位ディレクトリ名と残りのパスを、"/"区切りで取り出す
        String[] segments = _relativePath.split("/", 2);
        // The split is limited to two parts; "dir/sub/a.bin" gives "dir" and "sub/a.bin".
        String topdirSegment = segments[0];
        String remainSegment = null;
        if (segments.length >= 2)
        {
            remainSegment = segments[1];
        }

        // childrenUriより最上位ディレクトリ名に一致するdocumentを探す
        Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
        String documentId = null;
        while (c.moveToNext())
        {
            String childId = c.getString(0);
            // The child whose ID ends with the segment as a whole path segment ("/" + name, or
            // ":" + name at a volume root) is taken. With no match, documentId stays null.
            if (childId.endsWith("/" + topdirSegment) || childId.endsWith(":" + topdirSegment))
            {
                // 最上位ディレクトリ名に一致するdocumentが見つかったらループを抜ける
                documentId = childId;
                break;
            }
        }

        // カーソルを閉じる
        c.close();
        if (documentId == null)
        {
            return null;
        }

        // 残りのパスがあれば更に再帰する。無ければdocumentIdに一致するUriを作成して返す
        if (remainSegment != null)
        {
            // 再帰処理へ
            return resolveDocumentUri(remainSegment, _parentUri, documentId);
        }
        else
        {
            // 見つけたdocumentのUriを作成して返す
            return DocumentsContract.buildDocumentUriUsingTree(_parentUri, documentId);
        }
    }

    /**
     * external storageのファイルをRead Onlyで開き、ファイル記述子を返す
     * @param _path "external:"付きのパス
     * @return ファイル記述子
     */
    @TargetApi(21)
    private static int openExternalFileDescriptor(String _path)
    {
        // パスの最初が"external:"ではないものについては-1を返す
        if (!_path.toLowerCase(Locale.ENGLISH).startsWith("external:"))
        {
            return -1;
        }

        // "external:"を抜き出してパスを得る
        String actualPath = _path.substring(9);

        // 許可されたuriを取得し、ディレクトリ名・ファイル名も連結して、全体パスに変換する
        Uri permittedUri = snwExternalStorageManager.getPermittedUri();
        if (permittedUri == null)
        {
            // 許可されたuriが無い
            return -1;
        }
        String permittedPath = DocumentsContract.getTreeDocumentId(permittedUri);
        Uri targetUri = resolveDocumentUri(actualPath, permittedUri, permittedPath);
        if (targetUri == null)
        {
            // 該当するファイルが無い
            return -1;
        }

        // external storageのファイルをRead Onlyで開く
        ParcelFileDescriptor fd = null;
        try
        {
            fd = context.getContentResolver().openFileDescriptor(targetUri, "r");
        }
        catch (FileNotFoundException e)
        {
            // NOP
        }

        // ファイル記述子が取得できたかチェック
        int intFD = -1;
        if (fd != null)
        {
            // The raw number goes to the caller, while the ParcelFileDescriptor is kept so it can
            // be closed by that number later.
            intFD = fd.getFd();

            // SparseArrayへ登録
            openDescriptors.put(intFD, fd);
        }

        return intFD;
    }

    /**
     * ファイル記述子を閉じる
     * @param fd ファイル記述子
     */
    public static void closeFileDescriptor(int fd)
    {
        // Negative or unknown numbers are ignored, so closing the same number twice does nothing.
        if (fd >= 0 && openDescriptors.get(fd) != null)
        {
            ParcelFileDescriptor pfd = openDescriptors.get(fd);
            try
            {
                pfd.close();
            }
            catch (Throwable e)
            {
                // NOP
            }

            // 閉じたファイル記述子を一覧から消す
            openDescriptors.remove(fd);
        }
    }

    /**
     * external storageのファイル(Read Only)のファイル記述子を返す。
     * @param _path "external:"付きのパス
     * @return ファイル記述子。開けなければ-1
     */
    public static int getNativeFileDescriptor(String _path)
    {
        return openExternalFileDescriptor(_path);
    }

    /**
     * Set the context
     * @param _context context
     */
    public static void setContext(Context _context)
    {
        context = _context;
    }

}
