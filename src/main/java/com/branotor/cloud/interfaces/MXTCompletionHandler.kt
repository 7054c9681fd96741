/*
 * Every callback has an empty default, so implementers override only those they need.
 */
package com.branotor.cloud.interfaces

interface MXTCompletionHandler<S, F, P> {
    fun OnSuccess(success: S) {}
    fun OnFailure(failure: F) {}
    fun OnProgress(progress: P) {}
}
