// Stands in for the device-cloud SDK: picks the incoming frames a receiver wants.
package me.welvelor.sdk.dispatcher;

public interface IMessageFilter {
    boolean doFilter(String data);
}
