package net.zalveno.app

/**
 * Declared private, so it is visible only within this file.
 */
private data class Product(val id: Int, val name: String, val price: Double, val available: Int)
