package com.zenvetia.skiff.base;

/**
 * The wrapper every backend answer comes in. Written in Java so Kotlin may read both
 * {@code isSuccess} and {@code isSuccess()}, {@code data} and {@code getData()}.
 */
public class BaseResponse<T> {
    private int code;
    private String msg;
    private T data;
    private long serverTime;

    public BaseResponse() {
    }

    public BaseResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public long getServerTime() {
        return serverTime;
    }

    /**
     * The backend marks success with code 1.
     */
    public boolean isSuccess() {
        return code == 1;
    }
}
