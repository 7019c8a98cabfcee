/*
 * Abstract ContentProvider base holding a per-thread inBatch flag.
 */
package com.mivorio.dev137436.app223581;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
