/*
 * A SKU that adds nothing and keeps every SkuBase default.
 */
package com.priravel.dvdplayer.sku;

public class SkuLonelyMountain extends SkuBase
{
}
