/*
 * Checks that Contact equality depends on name, phone and device together. Changing only the
 * device makes two contacts unequal.
 */
package com.jalrerix.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ContactTest {

    @Test
    fun equalOnlyWhenNamePhoneAndDeviceMatch() {
        assertEquals(Contact("Ana", "0812", "Pixel"), Contact("Ana", "0812", "Pixel"))
        assertNotEquals(Contact("Ana", "0812", "Pixel"), Contact("Ana", "0812", "Galaxy"))
    }
}
