/*
 * Declares an empty package-private interface with no members to implement.
 */
package me.welvelor.hekrweb;

interface IHekrWebBridge {
}
