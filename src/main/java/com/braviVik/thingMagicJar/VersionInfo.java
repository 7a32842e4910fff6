/*
 * Plain holder for reader version fields; every string starts empty rather than null.
 */
package com.braviVik.thingMagicJar;

public class VersionInfo
{
  public String Bootloader = "";
  public String HardwareVersion = "";
  public String SoftwareDATE = "";
  public String SoftwareVersion = "";
  public String Agreements = "";
  public VersionInfo() {}
}
