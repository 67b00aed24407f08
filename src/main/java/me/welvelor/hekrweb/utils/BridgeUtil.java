package me.welvelor.hekrweb.utils;

/**
 * The control pages escape their messages as the main page does.
 */
public class BridgeUtil extends me.welvelor.web.utils.BridgeUtil {
}
