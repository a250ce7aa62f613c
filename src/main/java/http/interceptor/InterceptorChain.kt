/*
 * Runs a view-inflation request through the registered interceptors, with an HttpErrorInterceptor
 * always appended last, by starting a RealChain at index 0. A builder collects the interceptors,
 * and the companion keeps one shared instance that install sets or getOrCreate builds on first
 * use.
 */
package http.interceptor

import http.interceptor.internal.HttpErrorInterceptor
import http.interceptor.internal.InterceptorFactory
import http.interceptor.internal.RealChain
import io.github.inflationx.viewpump.InflateRequest
import io.github.inflationx.viewpump.InflateResult
import io.github.inflationx.viewpump.Interceptor

class InterceptorChain private constructor(
    private val interceptors: List<Interceptor>,
    val isStrict: Boolean,
    val isLoggable: Boolean,
    val isCacheable: Boolean
) {

    // Registered interceptors followed by a fixed trailing interceptor
    private val wrappedInterceptors: List<Interceptor> =
        (interceptors + HttpErrorInterceptor()).toMutableList()

    fun proceed(originalRequest: InflateRequest): InflateResult {
        // Each call starts a new chain at position 0, so one InterceptorChain can handle repeated
        // requests.
        return RealChain(wrappedInterceptors, 0, originalRequest).proceed(originalRequest)
    }

    class Builder {
        private val interceptors = mutableListOf<Interceptor>()
        private var strict = true
        private var loggable = true
        private var cacheable = false

        fun addInterceptor(interceptor: Interceptor): Builder {
            interceptors.add(interceptor)
            return this
        }

        fun build(): InterceptorChain {
            // The interceptor list is copied, so later addInterceptor calls on this builder leave
            // an already built chain unchanged.
            return InterceptorChain(
                interceptors = interceptors.toList(),
                isStrict = strict,
                isLoggable = loggable,
                isCacheable = cacheable
            )
        }
    }

    companion object {
        private var instance: InterceptorChain? = null
        private val defaultFactory by lazy { InterceptorFactory() }

        @JvmStatic
        fun newBuilder(): Builder = Builder()

        @JvmStatic
        fun install(viewPump: InterceptorChain) {
            // Replaces any stored instance; later getOrCreate calls return this one.
            instance = viewPump
        }

        fun getOrCreate(): InterceptorChain {
            // With nothing installed, this caches a chain holding only the trailing error
            // interceptor.
            return instance ?: newBuilder().build().also { instance = it }
        }
    }
}
