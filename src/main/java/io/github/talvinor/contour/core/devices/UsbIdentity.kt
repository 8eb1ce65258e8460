package io.github.talvinor.contour.core.devices

/**
 * A USB vendor/product pair together with the record it resolves to. [productName] is null when
 * the pair has no product-name filter; [nameAliases] lists other names the same device is known by.
 */
internal data class UsbIdentity(
    val recordId: String,
    val name: String,
    val vendorId: Short,
    val productId: Char,
    val productName: String?,
    val matchByName: Boolean,
    val nameAliases: List<String>,
    val recognition: Recognition,
)
