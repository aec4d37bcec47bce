/*
 * Generic response envelope; isSuccessful is true only when code is 200 and data is non-null, so
 * code 200 with null data fails.
 */
package cc.ixladex.a_little_outfit.Entity;

import java.io.Serializable;

public class BaseResponseEntity<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public int          code;
    public String      message;
    public String       DESC;
    public  T data;

    public boolean isSuccessful() {
        return code == 200 && data != null;
    }
}
