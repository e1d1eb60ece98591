package ba.optimus.helpers.SqliteAsset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * Opens a database whose first contents come from the app's assets. A database that does not
 * exist yet (version 0) is built by running the SQL script assets/databases/&lt;name&gt;.sql; the
 * script sets its own version with PRAGMA user_version. When the stored version is then below
 * the version given here, onUpgrade runs from it, inside one transaction, and the new version is
 * stored. The open connection is kept, so every later call returns the same object.
 */
public abstract class SQLiteAssetHelper {
    private static final String ASSET_DB_PATH = "databases";

    private final Context mContext;
    private final String mName;
    private final CursorFactory mFactory;
    private final int mNewVersion;

    private SQLiteDatabase mDatabase;

    public SQLiteAssetHelper(Context context, String name, CursorFactory factory, int version) {
        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    /**
     * Called when the stored version is below the version given to the constructor.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase_2() {
        if (mDatabase != null)
            return mDatabase;

        android.database.sqlite.SQLiteDatabase framework = mContext.openOrCreateDatabase(mName, Context.MODE_PRIVATE, mFactory);
        SQLiteDatabase db = new SQLiteDatabase(framework);

        if (framework.getVersion() == 0)
            createFromAsset(db);

        int version = framework.getVersion();
        if (version < mNewVersion) {
            db.beginTransaction();
            try {
                onUpgrade(db, version, mNewVersion);
                framework.setVersion(mNewVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        mDatabase = db;
        return db;
    }

    /**
     * The same connection as getWritableDatabase_2.
     */
    public SQLiteDatabase getReadableDatabase_2() {
        return getWritableDatabase_2();
    }

    /**
     * Runs the asset script in one transaction. Statements end with a semicolon at the end of a
     * line; lines starting with -- are comments.
     */
    private void createFromAsset(SQLiteDatabase db) {
        String script;
        try (InputStream in = mContext.getAssets().open(ASSET_DB_PATH + "/" + mName + ".sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            script = out.toString("UTF-8");
        } catch (IOException ex) {
            throw new IllegalStateException("Missing asset database " + mName, ex);
        }

        StringBuilder text = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().startsWith("--"))
                text.append(line).append('\n');
        }

        db.beginTransaction();
        try {
            for (String statement : text.toString().split(";[ \t]*\n")) {
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
