/* Page side of the _WebViewJavascriptBridge interface: the app calls registered handlers
   through _handleMessageFromJava, the page calls the app's handlers through callHandler. */
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var messageHandlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;

    function toText(value) {
        return typeof value === 'string' ? value : String(JSON.stringify(value));
    }

    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    function callHandler(handlerName, data, responseCallback) {
        var callbackId = null;
        if (responseCallback) {
            callbackId = 'js_cb_' + (uniqueId++);
            responseCallbacks[callbackId] = responseCallback;
        }
        _WebViewJavascriptBridge._handleMessageFromJs(toText(data === undefined ? {} : data),
            null, null, callbackId, handlerName === undefined ? null : handlerName);
    }

    function _handleMessageFromJava(messageJSON) {
        var message = JSON.parse(messageJSON);
        if (message.responseId) {
            var responseCallback = responseCallbacks[message.responseId];
            delete responseCallbacks[message.responseId];
            if (responseCallback) {
                responseCallback(message.responseData);
            }
            return;
        }
        var handler = messageHandlers[message.handlerName];
        if (!handler) {
            console.log('WebViewJavascriptBridge: no handler for ' + message.handlerName);
            return;
        }
        handler(message.data, function (responseData) {
            if (message.callbackId) {
                _WebViewJavascriptBridge._handleMessageFromJs(null, message.callbackId,
                    toText(responseData), null, null);
            }
        });
    }

    window.WebViewJavascriptBridge = {
        registerHandler: registerHandler,
        callHandler: callHandler,
        _handleMessageFromJava: _handleMessageFromJava
    };
})();
