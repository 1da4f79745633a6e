/*
 * Defines four single-bit flag masks and an int value that starts empty.
 */
package com.tellalix.chipdnamobile;

class BitFlags {
  final static int NONE = 0x00;
  final static int FIRST = 0x01;
  final static int SECOND = 0x02;
  final static int THIRD = 0x04;
  final static int FOURTH = 0x08;

  int value = 0;
}
