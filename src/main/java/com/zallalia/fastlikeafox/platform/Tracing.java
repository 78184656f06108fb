/*
 * Declares paired begin(name) and end() calls that mark traced sections.
 */
package com.zallalia.fastlikeafox.platform;

public interface Tracing {
    void begin(String name);
    void end();
}
