package com.evdevel;

public final class R {
    private R(){}
}
