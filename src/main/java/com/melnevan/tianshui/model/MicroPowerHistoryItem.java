/*
 * Declares a class with no fields or methods, so its instances hold no data.
 */
package com.melnevan.tianshui.model;

public class MicroPowerHistoryItem {
}
