package cc.ixladex.commonlib.http.model;

import java.io.Serializable;

/**
 * The common shape of an API answer: a code, a message and the payload.
 */
public class BaseResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public int code;
    public String message;
    public T data;
}
