package com.soltefen.mobile.util;

public interface Reducer<S, D> {
    D reduce(D accumulator, S item);
}
