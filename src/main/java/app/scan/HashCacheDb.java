/*
 * Keeps a SQLite cache of per-file MD5, SHA-1 and SHA-256 hashes keyed by path, with size,
 * modified time, revision and last-touched time. touchEntry refreshes entries and pruneOldEntries
 * ages them out. totalDatabaseSize reads the files on disk without opening the helper. A schema
 * version change discards every cached row.
 */
package app.scan;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class HashCacheDb extends SQLiteOpenHelper {
   public final String revisionTag;

   public HashCacheDb(Context context, String revisionTag) {
      // Uses the application context so the helper does not keep a shorter-lived context; version
      // 2 is compared with the stored version to decide whether onUpgrade runs.
      super(context.getApplicationContext(), "shield_hash_cache.db", null, 2);
      this.revisionTag = revisionTag;
   }

   /**
    * Returns 0 for missing files and directories, so absent journal or WAL files add nothing to
    * the total.
    */
   public static long fileSize(File file) {
      long size;
      if (file.exists() && file.isFile()) {
         size = Math.max(0L, file.length());
      } else {
         size = 0L;
      }

      return size;
   }

   // Size of the database together with its journal, WAL and shared-memory files.
   public static long totalDatabaseSize(Context context) {
      // Any RuntimeException while resolving or reading the files reports a size of 0.
      try {
         File databasePath = context.getApplicationContext().getDatabasePath("shield_hash_cache.db");
         String absolutePath = databasePath.getAbsolutePath();
         long size = fileSize(databasePath)
            + fileSize(new File(absolutePath + "-journal"))
            + fileSize(new File(absolutePath + "-wal"));
         return size + fileSize(new File(absolutePath + "-shm"));
      } catch (RuntimeException e) {
         return 0L;
      }
   }

   // Drops entries not touched for 45 days.
   public final void pruneOldEntries() {
      try {
         long cutoff = System.currentTimeMillis() - 3888000000L;
         SQLiteDatabase database = this.getWritableDatabase();
         String cutoffText = Long.toString(cutoff);
         // The cutoff is bound as text; the column's INTEGER affinity makes SQLite compare it as a
         // number. Failures are ignored, leaving rows in place.
         database.delete("hash_cache", "touched<?", new String[]{cutoffText});
      } catch (RuntimeException e) {
      }
   }

   public final void touchEntry(String path) {
      try {
         ContentValues values = new ContentValues();
         values.put("touched", System.currentTimeMillis());
         SQLiteDatabase database = this.getWritableDatabase();
         // A path with no row updates nothing; this never inserts a row.
         database.update("hash_cache", values, "path=?", new String[]{path});
      } catch (RuntimeException e) {
      }
   }

   public final void onCreate(SQLiteDatabase database) {
      database.execSQL("CREATE TABLE hash_cache (path TEXT PRIMARY KEY, size INTEGER NOT NULL, modified INTEGER NOT NULL, revision TEXT NOT NULL, md5 TEXT NOT NULL, sha1 TEXT NOT NULL, sha256 TEXT NOT NULL, touched INTEGER NOT NULL)");
      database.execSQL("CREATE INDEX hash_cache_touched ON hash_cache(touched)");
   }

   public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      // Cached hashes are not migrated: the table is rebuilt empty, so every stored row is lost.
      database.execSQL("DROP TABLE IF EXISTS hash_cache");
      this.onCreate(database);
   }
}
