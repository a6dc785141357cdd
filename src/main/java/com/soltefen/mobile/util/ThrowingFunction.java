package com.soltefen.mobile.util;

public interface ThrowingFunction<INPUT, OUTPUT> {

    OUTPUT apply(INPUT input) throws Exception;
}
