package com.lantelio.jintegra;

/** Build constants of the runtime: its version, and the banner that shows it. */
class BuildInfo
{
    static String version = "1.0";
    static String versionText = ErrorMessages.ROOT_VERSION + " " + version;
    static String banner = versionText;
}
