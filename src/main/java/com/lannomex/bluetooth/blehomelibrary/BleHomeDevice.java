/*
 * Declares an empty public class with no fields or methods.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class BleHomeDevice {
}
