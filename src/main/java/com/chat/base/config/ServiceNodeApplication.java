/*
 * Application whose storage calls (shared preferences, databases, private files, cache, no-backup,
 * getDir and external directories) are each passed to a ServiceNodeContext. That wrapper is built
 * around the base context and the node that ServiceNode.current() returns at the moment of the
 * call. Because a fresh wrapper is made per call, the node in effect decides where each read or
 * write lands, and nothing about the location is cached here.
 */
package com.chat.base.config;

import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Routes every Android application storage API through the selected service node. */
public class ServiceNodeApplication extends MultiDexApplication {

    /**
     * Builds a new wrapper on every call, so a node change is picked up by the next storage call
     * with no state to reset.
     */
    private ServiceNodeContext storage() {
        // The wrapper must sit on getBaseContext() and not on this: its super calls go to the
        // wrapped context, and wrapping this application would send them back into these overrides
        // and recurse without end.
        return new ServiceNodeContext(getBaseContext(), ServiceNode.current());
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return storage().getSharedPreferences(name, mode);
    }

    @Override
    public File getDatabasePath(String name) {
        return storage().getDatabasePath(name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return storage().openOrCreateDatabase(name, mode, factory);
    }

    /**
     * Both openOrCreateDatabase overloads are overridden, so whichever one a caller or library
     * uses still reaches the node's database path.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(
            String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        return storage().openOrCreateDatabase(name, mode, factory, handler);
    }

    @Override
    public boolean deleteDatabase(String name) {
        return storage().deleteDatabase(name);
    }

    @Override
    public File getFilesDir() {
        return storage().getFilesDir();
    }

    @Override
    public File getFileStreamPath(String name) {
        return storage().getFileStreamPath(name);
    }

    /**
     * The file stream methods are routed too, since the wrapper resolves them against the node's
     * files directory and not the base one.
     */
    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return storage().openFileInput(name);
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        return storage().openFileOutput(name, mode);
    }

    @Override
    public boolean deleteFile(String name) {
        return storage().deleteFile(name);
    }

    @Override
    public String[] fileList() {
        return storage().fileList();
    }

    @Override
    public File getCacheDir() {
        return storage().getCacheDir();
    }

    @Override
    public File getNoBackupFilesDir() {
        return storage().getNoBackupFilesDir();
    }

    @Override
    public File getDir(String name, int mode) {
        return storage().getDir(name, mode);
    }

    /**
     * May return null when the base context has no external directory; the wrapper passes that
     * null through unchanged.
     */
    @Override
    public File getExternalFilesDir(String name) {
        return storage().getExternalFilesDir(name);
    }

    @Override
    public File getExternalCacheDir() {
        return storage().getExternalCacheDir();
    }
}
