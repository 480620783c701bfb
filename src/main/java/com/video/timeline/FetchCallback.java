/*
 * Single callback that receives a successfully fetched value of type T.
 */
package com.video.timeline;

public interface FetchCallback<T> {
    void onSuccess(T t);
}
