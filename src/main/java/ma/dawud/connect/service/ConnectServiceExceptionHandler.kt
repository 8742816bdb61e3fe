package ma.dawud.connect.service

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

// Last-resort guard for the service's scope: log an uncaught failure and stop the service.
internal class ConnectServiceExceptionHandler(private val service: ConnectService) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.w("DawudConnect", "[CONNECT SERVICE]: failed: ${exception.javaClass.simpleName} ${exception.message}, stopping")
        service.stopSelf()
    }
}
