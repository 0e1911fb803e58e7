/*
 * Subclass adding nothing to the order type that MTFilterGroup reads.
 */
package com.renvozo.realtime.util;

import com.renvozo.realtime.render.GPUImageFilerOrder;

public class MTFilterOrder extends GPUImageFilerOrder {
}
