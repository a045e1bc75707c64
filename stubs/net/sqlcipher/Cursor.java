/*
 * Stand-in for net.sqlcipher.Cursor (SQLCipher for Android), whose native library does not load
 * on a JVM. It is the plain android.database.Cursor; the database key is not applied.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
