/*
 * Maps begin and end to Android system trace sections, which must nest and close on the thread
 * that opened them.
 */
package com.zallalia.fastlikeafox;

import android.os.Trace;

import com.zallalia.fastlikeafox.platform.Tracing;

public class AndroidTracing implements Tracing {
    @Override
    public void begin(String name) {
        Trace.beginSection(name);
    }

    @Override
    public void end() {
        Trace.endSection();
    }
}
