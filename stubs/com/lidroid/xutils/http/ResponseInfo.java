// Stand-in for xUtils 2's ResponseInfo: carries a finished request's result.
package com.lidroid.xutils.http;

/**
 * Only the result, without xUtils' status fields.
 */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
