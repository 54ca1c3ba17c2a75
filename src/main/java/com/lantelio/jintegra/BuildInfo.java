/*
 * Static strings copied from ErrorMessages when the class loads. banner takes versionText's value
 * at that moment and does not follow later changes.
 */
package com.lantelio.jintegra;

/** Build constants of the runtime: its version, and the banner that shows it. */
class BuildInfo
{
    static String version = ErrorMessages.SB_VERSION;
    static String versionText = ErrorMessages.CONFIG_VERSION;
    static String banner = versionText;
}
