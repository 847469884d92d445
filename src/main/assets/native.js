/* Page side of the native bridge. The five channel objects window.LandApp, LandNative,
   LandNotify, LandPhone and LandHistory (postMessage, onmessage) come from the WebView's message
   listeners or from the legacy port handshake, which runs this text inside its function body; so
   it holds plain statements and block comments only, and acts once per document. As a
   document-start script it announces the channels with 'land-native-ready' once the document is
   parsed; after page finish and in the handshake the native side dispatches that event itself. */
if (!window.__landNativeInstalled) {
    window.__landNativeInstalled = true;
    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', function () {
            window.dispatchEvent(new Event('land-native-ready'));
        });
    }
}
