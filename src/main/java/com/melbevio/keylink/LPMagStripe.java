/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.melbevio.keylink;

public class LPMagStripe
{
}
