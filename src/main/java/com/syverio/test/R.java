package com.syverio.test;

public final class R {
    private R() {
    }
}
