package com.talvenix.androidtools;

/**
 * Placeholder resources class.
 */
public final class R { private R() {} }
