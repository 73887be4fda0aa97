/*
 * Abstract ContentProvider base holding one per-thread Boolean, which is null on each thread until
 * set.
 */
package com.dradatec.karamna;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
