package kotlin.coroutines.experimental

import kotlin.SinceKotlin

/**
 * Marks coroutine context element that intercepts coroutine continuations.
 */
@SinceKotlin("1.1")
public interface ContinuationInterceptor : CoroutineContext.Element {
    /**
     * The key that defines *the* context interceptor.
     */
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    /**
     * Returns continuation that wraps the original [continuation], thus intercepting all resumptions.
     */
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>
}
