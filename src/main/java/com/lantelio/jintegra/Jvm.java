package com.lantelio.jintegra;

/**
 * The object that registers this JVM with COM (Windows only); its stub never expires.
 */
final class Jvm
{
}
