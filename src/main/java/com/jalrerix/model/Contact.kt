/*
 * Immutable record holding a name, phone and device string.
 */
package com.jalrerix.model

data class Contact(val name: String, val phone: String, val device: String)
