/*
 * Checks the SKU naming rule: version 0 gives the base SKU, and any other version appends an
 * underscore and the whole number, so 10 gives "_10".
 */
package com.talmelia.img2excel.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkuUtilsTest {

    @Test
    public void offerVersionPicksTheBaseSkuOrItsNumberedOne() {
        assertEquals("com.talmelia.img2excel.lifetime", SkuUtils.getLifetimeSku(0));
        assertEquals("com.talmelia.img2excel.lifetime_3", SkuUtils.getLifetimeSku(3));
        assertEquals("com.talmelia.img2excel.businessextension", SkuUtils.getExtensionSku(0));
        assertEquals("com.talmelia.img2excel.businessextension_10", SkuUtils.getExtensionSku(10));
    }
}
