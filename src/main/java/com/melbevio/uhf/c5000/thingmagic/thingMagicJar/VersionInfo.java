/*
 * Holds reader version details as strings, each starting empty rather than null.
 */
package com.melbevio.uhf.c5000.thingmagic.thingMagicJar;

public class VersionInfo {
    public String Bootloader = "";
    public String HardwareVersion = "";
    public String SoftwareDATE = "";
    public String SoftwareVersion = "";
    public String Agreements = "";
}
