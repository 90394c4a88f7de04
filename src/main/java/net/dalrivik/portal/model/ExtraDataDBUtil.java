/*
 * SQLite helper for the single ExtraData table in the database file exdata.db, shared as one
 * process-wide instance. The COLUMNS enum is the one source of the schema: its order, names and
 * types drive both the CREATE TABLE text and the SELECT strings. A column added to the enum
 * appears in newly created tables but reaches existing databases only through onUpgrade. The
 * static select builders only return SQL text, and running it is left to the caller.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.dalrivik.portal.util.Logger;

/**
 * Dbアクセス用Util
 */

public class ExtraDataDBUtil extends SQLiteOpenHelper {

    /** テーブル名　*/
    private static final String EXTRA_DATA_TABLE = "ExtraData";

    /** テーブルカラムデータタイプ */
    private enum DATA_TYPE {
        TEXT("TEXT"),
        INTEGER("INTEGER"),
        BOOLEAN("BOOLEAN");

        /**
         * Type name written as-is into CREATE TABLE and ALTER TABLE statements.
         */
        String sqlName;

        DATA_TYPE(String sqlName) {
            this.sqlName = sqlName;
        }
    }

    /** DBの設計でカラムを構成する列定義 */
    enum COLUMNS {
        /**
         * Declaration order is the column order of the created table. Only APP_ID uses the
         * three-argument constructor, so it is the sole primary key.
         */
        APP_ID("appid", DATA_TYPE.TEXT, true),
        PACKAGE_NAME("packageName", DATA_TYPE.TEXT),
        VERSION("version", DATA_TYPE.INTEGER),
        GPU("gpu", DATA_TYPE.TEXT),
        BASE_URL("baseUrl", DATA_TYPE.TEXT),
        TITLE("title", DATA_TYPE.TEXT),
        TITLE_KANA("title_kana", DATA_TYPE.TEXT),
        SIZE("size", DATA_TYPE.INTEGER),
        IS_SMALL("isSmall", DATA_TYPE.INTEGER),
        COMPLETED("completed", DATA_TYPE.INTEGER),
        IS_SAVED_EXTERNAL("isSavedExternal", DATA_TYPE.INTEGER),
        EXTERNAL_URI("externalUri", DATA_TYPE.TEXT);


        String columnName;
        /**
         * Stays false unless the three-argument constructor sets it.
         */
        boolean primaryKey;
        DATA_TYPE dataType;

        COLUMNS(String columnName, DATA_TYPE dataType) {
            this.columnName = columnName;
            this.dataType = dataType;

        }

        COLUMNS(String columnName, DATA_TYPE dataType, boolean primaryKey) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.primaryKey = primaryKey;
        }

        /**
         * Position in the enum, which buildCreateTableSql uses to leave the comma off the last
         * column, so reordering constants changes it.
         */
        int getIndex() {
            return this.ordinal();
        }

    }

    private ExtraDataDBUtil(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private static ExtraDataDBUtil instance;

    /** Dbアクセス用Utilを取得 */
    public static synchronized ExtraDataDBUtil getInstance(Context context) {
        // The first call creates the helper with its Context and version 9. Later calls return the
        // same instance and ignore their argument. SQLiteOpenHelper calls onCreate or onUpgrade
        // when the database is opened.
        if (instance == null) {
            instance = new ExtraDataDBUtil(context, "exdata.db", null, 9);
        }

        return instance;
    }

    /** DB新規作成SQL文字列を構築 */
    private static String buildCreateTableSql() {
        // Produces for example "CREATE TABLE ExtraData (appid TEXT PRIMARY KEY,packageName
        // TEXT,...,externalUri TEXT);", with a comma after every column except the last.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(EXTRA_DATA_TABLE).append(" (");
        for (COLUMNS column : COLUMNS.values()) {
            sb.append(column.columnName).append(" ").append(column.dataType.sqlName);

            if (column.primaryKey) sb.append(" PRIMARY KEY");

            if (column.getIndex() < COLUMNS.values().length - 1) {
                sb.append(",");
            }

        }

        sb.append(");");
        return sb.toString();
    }

    /** DB既存テーブル削除SQL文字列を構築*/
    private static String buildDropTableSql() {
        return "DROP TABLE IF EXISTS " + EXTRA_DATA_TABLE;
    }

    /**
     * 指定したアプリIDでColumnを検索を行うSQLを構築
     *
     * @param targetAppId アプリID
     * @param targetColumns 対象カラム(可変長引数)
     */
    public static String selectByAppId(String targetAppId, COLUMNS... targetColumns) {

        // A null id drops the WHERE clause, so the SQL selects every row. Passing no columns gives
        // SELECT *.
        if (targetAppId == null) {
            return buildSelectSql(targetColumns, null, null, null);
        }

        return buildSelectSql(targetColumns, new COLUMNS[]{COLUMNS.APP_ID},
                new String[]{targetAppId}, null);
    }

    /**
     * 指定したアプリIDでColumnを検索を行うSQLを構築
     *
     * @param targetAppId アプリID
     * @param targetColumns 対象カラム(可変長引数)
     * @param targetColumn ORDER BYを行う時に指定
     */
    public static String selectOrderedByAppId(COLUMNS targetColumn,
                                              String targetAppId, COLUMNS... targetColumns) {

        // targetColumn names the ORDER BY column and may be null. Otherwise this behaves like
        // selectByAppId.
        if (targetAppId == null) {
            return buildSelectSql(targetColumns, null, null, targetColumn);
        }

        return buildSelectSql(targetColumns, new COLUMNS[]{COLUMNS.APP_ID},
                new String[]{targetAppId}, targetColumn);
    }

    /**
     * SQL構築<br>
     * conditionColumnsとconditionValuesの要素の大きい方で不足がある場合は
     * 足りているほうのみ有効とする
     *
     * @param targetColumns 対象カラム
     * @param conditionColumns 検索条件のカラム
     * @param conditionValues 検索条件のカラムValue
     * @param targetColumn 指定するとこのカラムをORDER BYする
     */
    public static String buildSelectSql(COLUMNS[] targetColumns,
                                        COLUMNS[] conditionColumns, String[] conditionValues, COLUMNS targetColumn) {
        StringBuilder sb = new StringBuilder();
        String values = "";

        // Null or empty targetColumns selects all columns. Otherwise names are joined with ", "
        // and end in a space before FROM, so APP_ID, TITLE gives "SELECT appid, title FROM
        // ExtraData".
        if (targetColumns == null || targetColumns.length < 1) {
            values = "* ";
        } else {
            StringBuilder sbValues = new StringBuilder();
            for (COLUMNS value : targetColumns) {
                sbValues.append(sbValues.length() > 0 ? ", " : "").append(value.columnName);
            }

            values = sbValues.append(" ").toString();
        }

        sb.append("SELECT ").append(values).append("FROM ").append(EXTRA_DATA_TABLE);

        // WHERE is added only when values are given, and conditionColumns must then be non-null.
        // Pairs beyond the shorter array's length are left out.
        if (conditionValues != null && conditionValues.length > 0) {
            //WHERE
            sb.append(" WHERE ");

            int length = (conditionColumns.length > conditionValues.length)
                    ? conditionValues.length : conditionColumns.length;

            for (int i = 0; i < length; i++) {
                // シングルクォートをエスケープしてリテラルに埋め込む
                sb.append(conditionColumns[i].columnName).append(" = '")
                        .append(conditionValues[i].trim().replace("'", "''")).append("'");

                if (i != (length - 1)) sb.append(" AND ");
            }
        }


        if (targetColumn != null) {
            sb.append(" ORDER BY ").append(targetColumn.columnName);
        }

        return sb.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(buildCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("database upgrade!");

        // Only the step from 8 to 9 keeps existing rows. It adds isSavedExternal with DEFAULT 1,
        // so old rows read as 1. It also adds externalUri, which stays NULL for those rows.
        if (oldVersion == 8 && newVersion == 9) {
            COLUMNS column_new = COLUMNS.IS_SAVED_EXTERNAL;

            String newSql1 = "ALTER TABLE " + EXTRA_DATA_TABLE + " ADD COLUMN " + column_new.columnName +
                    " " + column_new.dataType.sqlName + " DEFAULT 1;";
            db.execSQL(newSql1);

            COLUMNS column_new2 = COLUMNS.EXTERNAL_URI;
            String newSql2 = "ALTER TABLE " + EXTRA_DATA_TABLE + " ADD COLUMN " + column_new2.columnName +
                    " " + column_new2.dataType.sqlName + ";";
            db.execSQL(newSql2);

        } else {
            // Any other upgrade drops the table and rebuilds it from COLUMNS, discarding every
            // stored row.
            db.execSQL(buildDropTableSql());
            onCreate(db);
        }
    }
}
