/*
 * ContextWrapper that keeps one service node's Android storage apart from the others. Preference
 * files and getDir names are renamed through node.storageName. Directory-based locations (files,
 * cache, no-backup, external and the parent of each database file) get a "hangzhou" subdirectory
 * for every node except HONG_KONG, which keeps the base paths. Database open and delete first
 * resolve the name through getDatabasePath. The file stream methods build paths against this
 * node's files directory through getFileStreamPath.
 */
package com.chat.base.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Keeps each service node's Android storage separate. */
public final class ServiceNodeContext extends ContextWrapper {

    /**
     * Fixed for the wrapper's life; a different node needs a new wrapper.
     */
    private final ServiceNode node;

    public ServiceNodeContext(Context base, ServiceNode node) {
        super(base);
        this.node = node;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(node.storageName(name), mode);
    }

    @Override
    public File getDatabasePath(String name) {
        // Only the parent directory is swapped. For example, a base path ending in databases/x.db
        // becomes databases/hangzhou/x.db for a non-Hong Kong node. Because directory() creates
        // that folder, calling this can create directories on disk.
        File file = super.getDatabasePath(name);
        // Hong Kong uses Android's original database path.
        return node == ServiceNode.HONG_KONG ? file : new File(directory(file.getParentFile()), file.getName());
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Passing an absolute path makes the base context use this exact file instead of resolving
        // the name into its own databases directory.
        return super.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
            String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        return super.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), mode, factory, handler);
    }

    @Override
    public boolean deleteDatabase(String name) {
        // Resolved the same way as open, so delete removes the node's copy and never another
        // node's database with the same name.
        return super.deleteDatabase(getDatabasePath(name).getAbsolutePath());
    }

    private File directory(File base) {
        // Hong Kong storage keeps Android's original paths; other nodes use a subdirectory.
        if (base == null || node == ServiceNode.HONG_KONG) return base;
        // A null base, which the external getters can return, passes through unchanged above.
        // Otherwise the subdirectory is created on first use, and if it neither exists nor can be
        // made, every directory getter throws IllegalStateException.
        File directory = new File(base, "hangzhou");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IllegalStateException("Cannot create node storage");
        }
        return directory;
    }

    @Override
    public File getFilesDir() {
        return directory(super.getFilesDir());
    }

    /**
     * The base context resolves the file stream methods against its own files directory, so they
     * are resolved here against this node's. As in Android, a name holding a path separator is
     * refused.
     */
    @Override
    public File getFileStreamPath(String name) {
        if (name.indexOf(File.separatorChar) >= 0) {
            throw new IllegalArgumentException("File " + name + " contains a path separator");
        }
        return new File(getFilesDir(), name);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(getFileStreamPath(name));
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // Only the MODE_APPEND bit is read: set means append, clear means truncate; other mode
        // bits have no effect here.
        return new FileOutputStream(getFileStreamPath(name), (mode & MODE_APPEND) != 0);
    }

    @Override
    public boolean deleteFile(String name) {
        // Returns false when the file does not exist or cannot be removed.
        return getFileStreamPath(name).delete();
    }

    @Override
    public String[] fileList() {
        // File.list() gives null when the directory cannot be read, so an empty array is returned
        // instead.
        String[] names = getFilesDir().list();
        return names == null ? new String[0] : names;
    }

    @Override
    public File getCacheDir() {
        return directory(super.getCacheDir());
    }

    @Override
    public File getNoBackupFilesDir() {
        return directory(super.getNoBackupFilesDir());
    }

    @Override
    public File getDir(String name, int mode) {
        // Separated by renaming the directory, not by the hangzhou subdirectory the other getters
        // use.
        return super.getDir(node.storageName(name), mode);
    }

    @Override
    public File getExternalFilesDir(String name) {
        return directory(super.getExternalFilesDir(name));
    }

    @Override
    public File getExternalCacheDir() {
        return directory(super.getExternalCacheDir());
    }
}
