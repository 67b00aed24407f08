package me.welvelor.hekrweb;

interface IHekrWebBridge {
    void registerHandler(String handlerName, BridgeHandler handler);

    void removeAllHandlers();

    void callHandler(String handlerName, Object data, BridgeCallback callBack);
}
