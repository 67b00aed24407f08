// Stands in for the device-cloud SDK: the web module's plug-in interface.
package me.welvelor.sdk.web;

import me.welvelor.sdk.IHekrWebClient;

public interface IHekrWeb {
    IHekrWebClient createWebClient();
}
