package com.liulishuo.sprout.crashpad;

/**
 * Placeholder R class without resources.
 */
public final class R {
    private R() {}
}
