/*
 * Concatenates map entries in iteration order as hex tag, encoded byte length (value length
 * halved), and value bytes.
 */
package com.tellalix.chipdnamobile

fun Map<String, String>.toTlvByteArray(): ByteArray {
  var byteArray = ByteArray(0)
  for (entry in this) {
    byteArray += TlvCodec.hexToBytes(entry.key)
    val value = entry.value
    val valueLength = value.length / 2
    byteArray += TlvCodec.encodeLength(valueLength)
    byteArray += TlvCodec.hexToBytes(value)
  }
  return byteArray
}
