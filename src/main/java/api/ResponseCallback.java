/*
 * Single-method callback that hands one result of type T to its receiver.
 */
package api;

public interface ResponseCallback<T> {
    void onResponse(T response);
}
