// Stand-in for Google Analytics' Logger: keeps the level it is given; nothing else reads it.
package com.google.android.gms.analytics;

public final class Logger {

    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
