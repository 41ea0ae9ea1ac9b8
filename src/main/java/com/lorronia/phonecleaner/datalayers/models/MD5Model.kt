/*
 * Pairs a file's path and extension with its MD5 hash string.
 */
package com.lorronia.phonecleaner.datalayers.models

data class MD5Model(
    val extension: String,
    val filePath: String,
    val md5Value: String
)
