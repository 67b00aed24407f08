/*
 * An empty class with no fields or methods.
 */
package me.welvelor.web.utils;

public class SoundPoolPlayer {
}
