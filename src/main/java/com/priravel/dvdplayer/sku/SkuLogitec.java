/*
 * A SKU subclass whose only change is answering true to allowUSBDevice.
 */
package com.priravel.dvdplayer.sku;

/**
 * The SKU of this USB DVD drive app: it plays from a USB drive.
 */
public class SkuLogitec extends SkuBase
{
	@Override
	public boolean allowUSBDevice () { return true; }
}
