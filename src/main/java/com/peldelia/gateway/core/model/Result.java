/*
 * A generic response wrapper built through data or error. data sets success to true and stores the
 * payload; error sets it to false and stores the message, leaving data null.
 */
package com.peldelia.gateway.core.model;

/**
 * 接口返回结果：成功时带 data，失败时带 message。
 */
public class Result<T> {

    private boolean success;

    private String message;

    private T data;

    /**
     * Leaves success false and both fields null, the same state that error(null) produces.
     */
    public Result() {
    }

    public static <T> Result<T> data(T data) {
        Result<T> result = new Result<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> Result<T> error(String message) {
        Result<T> result = new Result<>();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
