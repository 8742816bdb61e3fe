// Stand-in for the one part of the WebView engine (a renderer) that Robolectric's WebView lacks:
// postWebMessage. It hands the port the app posts with the "port" message to whoever plays the
// page (a test, or the start walk); Robolectric's own ports carry the messages after that.
package ma.dawud.connect.stubs

import android.net.Uri
import android.webkit.WebMessage
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.RoboWebMessagePort
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StubWebViewEngine : ShadowWebView() {
    @Implementation
    fun postWebMessage(message: WebMessage, targetOrigin: Uri) {
        if (message.data == "port") pagePort = message.ports?.firstOrNull() as RoboWebMessagePort?
    }

    companion object {
        /** The port the app handed to the page last. */
        @Volatile var pagePort: RoboWebMessagePort? = null
    }
}
