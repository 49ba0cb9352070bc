/*
 * Read-only reply holder with a success flag, a payload of type T and an error text. It has no
 * setters.
 */
package com.zalderix.multylamp.entity;

/**
 * The account server's answer: success, its data, or an error text.
 */
public class Result<T> {
    private boolean success;
    private T data;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
