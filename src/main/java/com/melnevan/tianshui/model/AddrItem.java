package com.melnevan.tianshui.model;

/**
 * One province, city or district of the area picker: its code and its name.
 */
public class AddrItem {
    public String id;
    public String cName;
}
