/*
 * Stores favourite blog posts with their categories and tags in a local SQLite database, reached
 * through one shared helper from getInstance. Each read or write has a blocking form and an Async
 * form; the Async form cancels the task held in future, runs the blocking form on the app executor
 * and reports the result or exception to every listener in the two static slots. Posts link to
 * categories and tags through two relation tables whose foreign keys cascade from posts, and
 * triggers remove a category or tag once no relation row points at it. A cached post count is
 * loaded lazily and kept in step by the add and delete methods, and whole database files can be
 * copied between streams with progress reports.
 */
package bririrel.blogspot.com.visionsender;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class dataBaseHelper extends SQLiteOpenHelper {
    /**
     * Any change to this number makes onUpgrade or onDowngrade drop every table and rebuild an
     * empty schema, so stored favourites are lost.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "application.sqlite3";
    public static final String posts = "posts";
    private static final String categories = "categories";
    private static final String tags = "tags";
    private static final String postCategoryRelation = "post_category_relationship";
    private static final String postTagRelation = "post_tag_relationship";
    private static final String postCategoryRelationIndex = "post_category_relationship_index";
    private static final String postTagRelationIndex = "post_tag_relationship_index";
    private static final String postCategoryRelationTrigger = "post_category_relationship_trigger";
    private static final String postTagRelationTrigger = "post_tag_relationship_trigger";
    /**
     * Fires after each relation row is deleted, including rows removed by the cascade from posts;
     * when no remaining row has the same id, the category goes too. Example: category 5 linked to
     * posts 1 and 2 survives deleting post 1 and is removed once post 2 is deleted.
     */
    private static final String postCategoryRelationCreateTriggerQuery =
            "CREATE TRIGGER IF NOT EXISTS " + postCategoryRelationTrigger + " AFTER DELETE ON " + postCategoryRelation + " WHEN (NOT EXISTS(SELECT 1 FROM " + postCategoryRelation + " WHERE id=OLD.id)) BEGIN DELETE FROM categories WHERE id=OLD.id; END";
    /**
     * Same rule as the category trigger, applied to tags through their own relation table.
     */
    private static final String postTagRelationCreateTriggerQuery =
            "CREATE TRIGGER IF NOT EXISTS " + postTagRelationTrigger + " AFTER DELETE ON " + postTagRelation + " WHEN (NOT EXISTS(SELECT 1 FROM " + postTagRelation + " WHERE id=OLD.id)) BEGIN DELETE FROM tags WHERE id=OLD.id; END";
    /**
     * The order in which onUpgrade drops the tables.
     */
    private static final String[] tables = {posts, categories, tags, postCategoryRelation, postTagRelation};
    /**
     * Process-wide helper created by getInstance and cleared by closeInstance.
     */
    private static dataBaseHelper instance;
    /**
     * Holds only the most recently submitted task; each Async method cancels it with interruption
     * when unfinished before replacing it, so a newer request aborts an older one.
     */
    private Future<?> future;
    /**
     * Static, so the two slots survive closeInstance and are shared by every helper; callbacks run
     * on the executor thread, not on the caller's thread.
     */
    private static final dataBaseListener[] listeners = new dataBaseListener[2];
    /**
     * -1 means not loaded yet; getPostsCount fills it, addFavouritePost raises it, and
     * deleteFavouritePost and deleteAllPosts lower it.
     */
    private int postsCount = -1;

    public dataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; later calls return that helper
     * even when given a different Context.
     */
    public static synchronized dataBaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new dataBaseHelper(context);
        }
        return instance;
    }

    private void execSQL(SQLiteDatabase database, String query) {
        logQueryPlan(database, query);
        database.execSQL(query);
    }

    private Cursor rawQuery(SQLiteDatabase database, String query, String[] selectionArgs, boolean logQueryPlan) {
        if (logQueryPlan) {
            logQueryPlan(database, query);
        }
        return database.rawQuery(query, selectionArgs);
    }

    private Cursor rawQuery(SQLiteDatabase database, String query, String[] selectionArgs) {
        return rawQuery(database, query, selectionArgs, true);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // SQLite leaves foreign key enforcement off for each new connection, so it is switched on
        // at every open; without it the ON DELETE CASCADE clauses, and through them the orphan
        // triggers, would not run when a post is deleted.
        execSQL(database, "PRAGMA foreign_keys=ON");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // ROWID is declared as the primary key so inserts can set it explicitly, while UNIQUE(id)
        // makes a second insert of the same post id fail.
        execSQL(database, "CREATE TABLE IF NOT EXISTS " + posts + " (ROWID INTEGER,id INTEGER,name TEXT,date TEXT,author TEXT,content TEXT,url TEXT,PRIMARY KEY(ROWID),UNIQUE(id))");
        execSQL(database, "CREATE TABLE IF NOT EXISTS " + categories + " (ROWID INTEGER PRIMARY KEY,id INTEGER UNIQUE,name TEXT,description TEXT,author TEXT)");
        execSQL(database, "CREATE TABLE IF NOT EXISTS " + tags + " (ROWID INTEGER PRIMARY KEY,id INTEGER UNIQUE,name TEXT,description TEXT,author TEXT)");
        // Each (post_id, id) pair can appear once; rows vanish when their post or category is
        // deleted and follow id changes through ON UPDATE CASCADE.
        execSQL(database, "CREATE TABLE IF NOT EXISTS " + postCategoryRelation + "(post_id INTEGER,id INTEGER,PRIMARY KEY(post_id,id),FOREIGN KEY(post_id) REFERENCES " + posts + "(id) ON DELETE CASCADE ON UPDATE CASCADE,FOREIGN KEY(id) REFERENCES " + categories + "(id) ON DELETE CASCADE ON UPDATE CASCADE)");
        execSQL(database, "CREATE TABLE IF NOT EXISTS " + postTagRelation + "(post_id INTEGER,id INTEGER,PRIMARY KEY(post_id,id),FOREIGN KEY(post_id) REFERENCES " + posts + "(id) ON DELETE CASCADE ON UPDATE CASCADE,FOREIGN KEY(id) REFERENCES " + tags + "(id) ON DELETE CASCADE ON UPDATE CASCADE)");
        // The primary key already serves lookups by post_id; these indexes on id serve the
        // triggers' NOT EXISTS checks and the cascades from categories and tags.
        execSQL(database, "CREATE INDEX IF NOT EXISTS " + postCategoryRelationIndex + " ON " + postCategoryRelation + "(id)");
        execSQL(database, "CREATE INDEX IF NOT EXISTS " + postTagRelationIndex + " ON " + postTagRelation + "(id)");
        execSQL(database, postCategoryRelationCreateTriggerQuery);
        execSQL(database, postTagRelationCreateTriggerQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops everything and rebuilds through onCreate, so no data is carried across a version
        // change.
        for (String table : tables) {
            execSQL(database, "DROP TABLE IF EXISTS " + table);
        }
        execSQL(database, "DROP INDEX IF EXISTS " + postCategoryRelationIndex);
        execSQL(database, "DROP INDEX IF EXISTS " + postTagRelationIndex);
        execSQL(database, "DROP TRIGGER IF EXISTS " + postCategoryRelationTrigger);
        execSQL(database, "DROP TRIGGER IF EXISTS " + postTagRelationTrigger);
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A downgrade is handled the same way, by wiping and recreating the schema.
        onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public synchronized void close() {
        // An unfinished task is interrupted first, then app.shutdownExecutor() runs, and only then
        // are the database connections closed.
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
        app.shutdownExecutor();
        super.close();
    }

    /**
     * After this the next getInstance call builds a new helper and opens the file again;
     * registered listeners stay because the array is static.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public int getPostsCount() {
        // Counts rows only on the first call; later calls return the cached value, which stays
        // correct only while every add and delete goes through this class.
        if (postsCount < 0) {
            SQLiteDatabase database = getReadableDatabase();
            postsCount = (int) DatabaseUtils.queryNumEntries(database, posts);
            logQueryPlan(database, "SELECT COUNT(*) FROM " + posts);
        }
        return postsCount;
    }

    /**
     * The cursor must include the id, name and date columns; the fourth argument is always null
     * here.
     */
    private ModelNew getPostFromCursorColumns(Cursor cursor) {
        return new ModelNew(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("date")),
                null);
    }

    /**
     * Needs id, name and description in the cursor; ct is passed through unchanged to mark a
     * category (0) or a tag.
     */
    private ModelCategory getCategoryFromCursorColumns(Cursor cursor, byte ct) {
        return new ModelCategory(cursor.getLong(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("description")),
                ct);
    }

    /**
     * Returns true for a null or empty cursor and closes the empty one; on false the cursor sits
     * on its first row and the caller must close it.
     */
    private boolean noResultsFromCursor(Cursor cursor) {
        if (cursor == null) {
            return true;
        } else if (!cursor.moveToFirst()) {
            closeCursor(cursor);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ids other than 0 and 1 are ignored, and passing null clears the slot.
     */
    public void setDatabaseListener(int id, dataBaseListener listener) {
        if (id >= 0 && id < listeners.length) {
            listeners[id] = listener;
        }
    }

    /**
     * True only while the latest submitted task is unfinished; earlier tasks are not tracked.
     */
    public boolean isBusy() {
        return future != null && !future.isDone();
    }

    /**
     * Appends to the caller's list and leaves it unchanged when there are no rows; the query must
     * select id, name and date.
     */
    public void getFavouritePosts(String query, List posts) {
        Cursor cursor = rawQuery(getReadableDatabase(), query, null);
        if (noResultsFromCursor(cursor)) {
            return;
        }
        do {
            posts.add(getPostFromCursorColumns(cursor));
        } while (cursor.moveToNext());
        closeCursor(cursor);
    }

    /**
     * The list is filled on the executor thread, and listeners receive null on success or the
     * exception on failure.
     */
    public void getFavouritePostsAsync(String query, List posts) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            // An exception from submit, such as a RejectedExecutionException from a shut-down
            // executor, is swallowed and no listener is called.
            future = app.getExecutorService().submit(() -> {
                try {
                    getFavouritePosts(query, posts);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostsLoadedOrFailed(null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostsLoadedOrFailed(e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * stringForQuery returns the first column of the first row and throws when the id has no row,
     * which the Async form reports through onColumnLoadFailed. Example: field url for id 42 builds
     * SELECT url FROM posts WHERE id=42.
     */
    public String getPostField(ModelNew model, String field) {
        String query = "SELECT " + field + " FROM " + posts + " WHERE id=" + model.getId();
        SQLiteDatabase database = getReadableDatabase();
        logQueryPlan(database, query);
        return DatabaseUtils.stringForQuery(database, query, null);
    }

    public void getPostFieldAsync(ModelNew model, String field) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                try {
                    String columnText = getPostField(model, field);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onColumnLoaded(columnText);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onColumnLoadFailed(e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for null fields or a missing post; otherwise the keys are the column names the
     * cursor reports. Example: fields content and url give SELECT content,url FROM posts WHERE
     * id=42 and a map with keys content and url.
     */
    public HashMap<String, String> getPostFields(ModelNew model, String... fields) {
        if (fields == null) {
            return null;
        }
        String columns = TextUtils.join(",", fields);
        HashMap<String, String> columnsHashMap = new HashMap<>(fields.length);
        Cursor cursor = rawQuery(getReadableDatabase(), "SELECT " + columns + " FROM " + posts + " WHERE id=" + model.getId(), null);
        if (noResultsFromCursor(cursor)) {
            return null;
        }
        for (int i = 0, count = cursor.getColumnCount(); i < count; ++i) {
            columnsHashMap.put(cursor.getColumnName(i), cursor.getString(i));
        }
        closeCursor(cursor);
        return columnsHashMap;
    }

    public void getPostFieldsAsync(ModelNew model, String[] columns) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                try {
                    // text is null when the post is missing, and onColumnsLoaded still receives
                    // it.
                    HashMap<String, String> text = getPostFields(model, columns);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onColumnsLoaded(model, text);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onColumnsLoadFailed(e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the first row of the result is used; null means no row matched.
     */
    public ModelNew getPost(String query) {
        Cursor cursor = rawQuery(getReadableDatabase(), query, null);
        if (noResultsFromCursor(cursor)) {
            return null;
        }
        ModelNew model = getPostFromCursorColumns(cursor);
        closeCursor(cursor);
        return model;
    }

    public ModelNew getPost(final int id) {
        return getPost("SELECT * from " + posts + " WHERE id=" + id);
    }

    public void getPostAsync(final int id) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                try {
                    // model is null when no post has this id, and onPostLoaded is still called
                    // with it.
                    ModelNew model = getPost(id);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostLoaded(model, null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostLoadFailed(e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null rather than an empty list when the query yields no rows; the cursor must
     * include id, name and description.
     */
    public List<ModelCategory> getPostCategoriesOrTags(String query, byte ct) {
        Cursor cursor = rawQuery(getWritableDatabase(), query, null);
        if (noResultsFromCursor(cursor)) {
            return null;
        }
        List<ModelCategory> categories = new ArrayList<>(cursor.getCount());
        do {
            categories.add(getCategoryFromCursorColumns(cursor, ct));
        } while (cursor.moveToNext());
        closeCursor(cursor);
        return categories;
    }

    public List<ModelCategory> getPostCategoriesOrTags(ModelNew model, byte ct) {
        // Picks the tables by ct and keeps only rows whose id appears in the relation table for
        // this post.
        return getPostCategoriesOrTags("SELECT id,name,description from " + getTableNameForCategoryOrTag(ct) + " WHERE id IN (SELECT id FROM " + getRelationTableNameForCategoryOrTag(ct) + " WHERE post_id=" + model.getId() + ")", ct);
    }

    public void getPostCategoriesOrTagsAsync(ModelNew model, byte ct) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                try {
                    List<ModelCategory> categories = getPostCategoriesOrTags(model, ct);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            // categories is null both when the post has none and when loading
                            // failed; e tells the two apart.
                            listener.onPostCategoriesOrTagsLoadedOrFailed(model, categories, ct, null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostCategoriesOrTagsLoadedOrFailed(model, null, ct, e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Text values go through sqlEscapeString; the seven values must follow the posts column order
     * ROWID, id, name, date, author, content, url.
     */
    private String getSqlQueryForPost(ModelNew model, long rowId) {
        return "INSERT INTO " + posts + " VALUES(" + rowId + "," + model.getId() + "," + DatabaseUtils.sqlEscapeString(model.getName()) + "," + DatabaseUtils.sqlEscapeString(model.getDate()) + "," + DatabaseUtils.sqlEscapeString(model.getAuthor()) + "," + DatabaseUtils.sqlEscapeString(model.getContent()) + "," + DatabaseUtils.sqlEscapeString(model.getUrl()) + ")";
    }

    private String getSqlQueryForCategory(byte ct) {
        // OR IGNORE skips a category or tag whose id already exists, so shared entries are stored
        // once while the relation row is still added.
        return "INSERT OR IGNORE INTO " + getTableNameForCategoryOrTag(ct) + " VALUES(?,?,?,?,?)";
    }

    private void bindSqliteStatementForCategory(ModelCategory model, SQLiteStatement statement, long rowId) {
        statement.bindLong(1, rowId);
        statement.bindLong(2, model.getId());
        // bindString rejects null, so the name must be set; a null description is bound with
        // bindNull instead.
        statement.bindString(3, model.getName());
        if (model.getDescription() != null) {
            statement.bindString(4, model.getDescription());
        } else {
            statement.bindNull(4);
        }
        // The author column of categories and tags is always left null.
        statement.bindNull(5);
    }

    private void bindSqliteStatementForRelationShip(ModelNew post, ModelCategory category, SQLiteStatement statement) {
        statement.bindLong(1, post.getId());
        statement.bindLong(2, category.getId());
    }

    private String getSqlQueryForRelationShip(byte ct) {
        // Plain INSERT, so a pair already present makes executeInsert throw, which rolls back the
        // whole addFavouritePost transaction.
        return "INSERT INTO " + getRelationTableNameForCategoryOrTag(ct) + " VALUES(?,?)";
    }

    private void closeStatement(SQLiteStatement statement) {
        if (statement != null) {
            statement.close();
        }
    }

    /**
     * Null entries are skipped, so statements that were never compiled can be passed.
     */
    private void closeStatements(SQLiteStatement... statements) {
        for (SQLiteStatement statement : statements) {
            closeStatement(statement);
        }
    }

    private void beginTransaction(SQLiteDatabase database) {
        // Pairs with endTransaction; work between them is rolled back unless
        // setTransactionSuccessful is called first.
        database.beginTransaction();
        database.setLockingEnabled(false);
    }

    private void endTransaction(SQLiteDatabase database) {
        // Commits only when setTransactionSuccessful was called after beginTransaction, and rolls
        // back otherwise.
        database.endTransaction();
        database.setLockingEnabled(true);
    }

    private String explainQueryPlan(SQLiteDatabase database, String query) {
        Cursor cursor = rawQuery(database, "EXPLAIN QUERY PLAN " + query, null, false);
        if (noResultsFromCursor(cursor)) {
            return null;
        }
        int position, columnCount;
        StringBuilder queryPlan = new StringBuilder();
        queryPlan.append(query).append("\n");
        do {
            columnCount = cursor.getColumnCount();
            position = cursor.getCount();
            for (int i = 0; i < columnCount; i++) {
                queryPlan.append(cursor.getString(i)).append(i != columnCount - 1 ? "\t" : "");
            }
            if (cursor.getPosition() != --position) {
                queryPlan.append('\n');
            }
        } while (cursor.moveToNext());
        closeCursor(cursor);
        return queryPlan.toString();
    }


    public long addFavouritePost(ModelNew post, List<ModelCategory> categories, List<ModelCategory> tags) {
        // make sure that number of posts is initialized
        if (postsCount < 0) {
            // Loading first means the increment below starts from the real total rather than from
            // -1.
            getPostsCount();
        }
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement categoryStatement = null, relationStatement = null;
        long rowID = -1;
        try {
            beginTransaction(database);
            logQueryPlan(database, "SELECT max(ROWID)+1 from " + posts);
            // The new post takes the next ROWID after the current maximum. Example: ROWIDs 1 to 4
            // give 5, which is also the value returned on success.
            long postRowID = DatabaseUtils.longForQuery(database, "SELECT max(ROWID)+1 from " + posts, null);
            // A post whose id is already stored breaks UNIQUE(id), throws, and the method returns
            // -1 with nothing written.
            execSQL(database, getSqlQueryForPost(post, postRowID));
            rowID = postRowID;
            // add categories
            if (categories != null && categories.size() > 0) {
                logQueryPlan(database, "SELECT MAX(ROWID)+1 FROM " + dataBaseHelper.categories);
                // Category ROWIDs come from their own counter, advanced once per list entry even
                // when OR IGNORE skips it. Example: a maximum of 7 and three categories try ROWIDs
                // 8, 9 and 10.
                long categoryRowID = DatabaseUtils.longForQuery(database, "SELECT MAX(ROWID)+1 FROM " + dataBaseHelper.categories, null);
                // Both statements are compiled once and rebound for each entry; new bindings
                // replace the previous ones.
                categoryStatement = database.compileStatement(getSqlQueryForCategory((byte) 0));
                relationStatement = database.compileStatement(getSqlQueryForRelationShip((byte) 0));
                for (ModelCategory category : categories) {
                    addCategoryForPost(post, category, categoryStatement, relationStatement, categoryRowID++);
                }
            }
            // add tags
            if (tags != null && tags.size() > 0) {
                // Closes the category statements before the tag versions replace them;
                // closeStatement skips nulls when there were no categories.
                closeStatements(categoryStatement, relationStatement);
                categoryStatement = database.compileStatement(getSqlQueryForCategory((byte) 1));
                logQueryPlan(database, "SELECT MAX(ROWID)+1 FROM " + dataBaseHelper.tags);
                relationStatement = database.compileStatement(getSqlQueryForRelationShip((byte) 1));
                long tagRowID = DatabaseUtils.longForQuery(database, "SELECT MAX(ROWID)+1 FROM " + dataBaseHelper.tags, null);
                for (ModelCategory tag : tags) {
                    addCategoryForPost(post, tag, categoryStatement, relationStatement, tagRowID++);
                }
            }
            closeStatements(categoryStatement, relationStatement);
            // The cache rises only on this path, since any throw before it jumps to the catch.
            ++postsCount;
            database.setTransactionSuccessful();
        } catch (Throwable ignored) {
            // The transaction rolls back, so no post was added.
            rowID = -1;
            closeStatements(categoryStatement, relationStatement);
        } finally {
            // Commits when marked successful and rolls back otherwise, on every path out of the
            // try.
            endTransaction(database);
        }
        return rowID;
    }

    public void addFavouritePostAsync(ModelNew post, List<ModelCategory> categories, List<ModelCategory> tags) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                // addFavouritePost catches every Throwable itself, so a failed insert normally
                // arrives here as rowID -1 with a null exception.
                long rowID = 0;
                try {
                    rowID = addFavouritePost(post, categories, tags);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostAdded(post, categories, tags, rowID, null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostAdded(post, categories, tags, rowID, e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * The category is inserted before its relation row because the relation's foreign key needs
     * that id to exist; the post row was inserted earlier for the same reason.
     */
    private void addCategoryForPost(ModelNew post, ModelCategory category, SQLiteStatement categoryStatement, SQLiteStatement relationStatement, long rowID) {
        bindSqliteStatementForCategory(category, categoryStatement, rowID);
        bindSqliteStatementForRelationShip(post, category, relationStatement);
        categoryStatement.executeInsert();
        relationStatement.executeInsert();
    }

    public long deleteFavouritePost(ModelNew model, boolean vacuum, int index) {
        SQLiteDatabase database = getWritableDatabase();
        long rowID = -1;
        try {
            beginTransaction(database);
            String query = "SELECT ROWID FROM " + posts + " WHERE id=" + model.getId();
            logQueryPlan(database, query);
            // longForQuery throws when no post has this id; the catch swallows it, the count stays
            // as it was and -1 is returned.
            rowID = DatabaseUtils.longForQuery(database, query, null);
            // With foreign keys on, this delete cascades to the post's relation rows, and the
            // triggers then remove categories and tags left without any post.
            execSQL(database, "DELETE FROM " + posts + " WHERE id=" + model.getId());
            // The guard keeps an unloaded count at -1 and stops it from going below zero.
            if (postsCount > 0) {
                --postsCount;
            }
            database.setTransactionSuccessful();
        } catch (Throwable ignored) {
        } finally {
            endTransaction(database);
        }
        // VACUUM runs after endTransaction because SQLite refuses to vacuum inside a transaction,
        // and an exception from it reaches the caller.
        if (vacuum) {
            execSQL(database, "VACUUM");
        }
        return rowID;
    }

    /**
     * index and vacuum are handed back to listeners unchanged, together with the deleted ROWID or
     * -1.
     */
    public void deleteFavouritePostAsync(ModelNew model, boolean vacuum, int index) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                long rowID = -1;
                try {
                    rowID = deleteFavouritePost(model, vacuum, index);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostDeletedOrFailed(model, rowID, index, vacuum, null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onPostDeletedOrFailed(model, rowID, index, vacuum, e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Exceptions are not caught here, so the Async form reports them; VACUUM still runs in the
     * finally block after the commit or rollback.
     */
    public void deleteAllPosts(boolean vacuum) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            beginTransaction(database);
            // The triggers are dropped for the bulk delete so they do not fire per relation row;
            // the explicit deletes of categories and tags below clear those tables instead, and
            // the triggers are recreated before the commit.
            execSQL(database, "DROP TRIGGER IF EXISTS " + postCategoryRelationTrigger);
            execSQL(database, "DROP TRIGGER IF EXISTS " + postTagRelationTrigger);
            // Deleting posts cascades to both relation tables.
            execSQL(database, "DELETE FROM " + posts);
            execSQL(database, "DELETE FROM " + categories);
            execSQL(database, "DELETE FROM " + tags);
            execSQL(database, postCategoryRelationCreateTriggerQuery);
            execSQL(database, postTagRelationCreateTriggerQuery);
            // The count is known exactly here, so no later query is needed.
            postsCount = 0;
            database.setTransactionSuccessful();
        } finally {
            endTransaction(database);
            if (vacuum) {
                execSQL(database, "VACUUM");
            }
        }
    }

    public void deleteAllPostsAsync(boolean vacuum) {
        try {
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            future = app.getExecutorService().submit(() -> {
                try {
                    deleteAllPosts(vacuum);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onAllPostsDeletedOrFailed(vacuum, null);
                        }
                    }
                } catch (Exception e) {
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onAllPostsDeletedOrFailed(vacuum, e);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies one stream to the other in 1024-byte blocks on the executor and closes both streams,
     * also on failure. actionType 0 is reported as saving, and any other value as loading. This task
     * replaces the tracked future without cancelling the previous one.
     */
    public void importOrExportData(InputStream dbFileInputStream, OutputStream streamToSave, long fileSize, int actionType) {
        // actionType 1 closes and clears the shared helper before copying, so the next getInstance
        // call opens the file afresh.
        if (actionType == 1) {
            closeInstance();
        }
        future = app.getExecutorService().submit(() -> {
            long processedBefore = 0, totalBytesRead = 0;
            try {
                byte[] block = new byte[1024];
                int bytesRead;
                while (true) {
                    bytesRead = dbFileInputStream.read(block);
                    // read returns -1 at the end of the stream, and a return of 0 also ends the
                    // loop.
                    if (bytesRead <= 0) {
                        break;
                    }
                    // processedBefore holds the total before this block. Example: fileSize 2500
                    // gives progress calls (0, 1024), (1024, 2048) and (2048, 2500).
                    processedBefore = totalBytesRead;
                    totalBytesRead += bytesRead;
                    streamToSave.write(block, 0, bytesRead);
                    for (dataBaseListener listener : listeners) {
                        if (listener != null) {
                            listener.onDbSavingOrLoadingProgress(processedBefore, totalBytesRead, fileSize, actionType == 0, null);
                        }
                    }
                }
                // On success the input is closed, the output flushed and closed, and completion is
                // reported with a null exception.
                dbFileInputStream.close();
                streamToSave.flush();
                streamToSave.close();
                for (dataBaseListener listener : listeners) {
                    if (listener != null) {
                        listener.onDbSavingOrLoadingCompletedOrFailed(actionType == 0, null);
                    }
                }
            } catch (Exception e) {
                try { dbFileInputStream.close(); } catch (Exception ignored) {}
                try { streamToSave.close(); } catch (Exception ignored) {}
                for (dataBaseListener listener : listeners) {
                    if (listener != null) {
                        // A failure before the expected size was reached is reported as a progress
                        // event carrying the exception; with fileSize -1 or a full copy it is
                        // reported as completion. Example: failing after 1024 of 2500 bytes calls
                        // onDbSavingOrLoadingProgress with e.
                        if (totalBytesRead != fileSize && fileSize != -1) {
                            listener.onDbSavingOrLoadingProgress(processedBefore, totalBytesRead, fileSize, actionType == 0, e);
                        } else {
                            listener.onDbSavingOrLoadingCompletedOrFailed(actionType == 0, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Like getTableNameForCategoryOrTag, 0 selects the category table and any other value selects
     * the tag table.
     */
    private String getRelationTableNameForCategoryOrTag(byte ct) {
        return ct == 0 ? postCategoryRelation : postTagRelation;
    }

    private String getTableNameForCategoryOrTag(byte ct) {
        return ct == 0 ? categories : tags;
    }

    /**
     * Every callback is a no-op by default, so a listener overrides only the events it handles;
     * all are invoked from the executor thread.
     */
    interface dataBaseListener {
        default void onPostsLoadedOrFailed(Exception e) {
        }

        default void onColumnLoaded(String text) {
        }

        default void onColumnLoadFailed(Exception e) {
        }

        default void onColumnsLoaded(ModelNew model, HashMap<String, String> columns) {
        }

        default void onColumnsLoadFailed(Exception e) {
        }

        default void onPostLoaded(ModelNew model, Exception e) {
        }

        default void onPostLoadFailed(Exception e) {
        }

        default void onPostCategoriesOrTagsLoadedOrFailed(ModelNew post, List<ModelCategory> categories, byte ct, Exception e) {
        }

        default void onPostAdded(ModelNew post, List<ModelCategory> categories, List<ModelCategory> tags, long id, Exception e) {
        }

        default void onPostDeletedOrFailed(ModelNew post, long id, int index, boolean vacuum, Exception e) {
        }

        /**
         * processedBefore and totalBytesRead are byte counts before and after the latest block,
         * and e is non-null only when the copy failed short of the expected size.
         */
        default void onDbSavingOrLoadingProgress(long processedBefore, long totalBytesRead, long fileSize, boolean saving, Exception e) {
        }

        default void onDbSavingOrLoadingCompletedOrFailed(boolean saving, Exception e) {
        }

        default void onAllPostsDeletedOrFailed(boolean vacuum, Exception e) {
        }
    }

    private void logQueryPlan(SQLiteDatabase database, String query) {
    }
}
