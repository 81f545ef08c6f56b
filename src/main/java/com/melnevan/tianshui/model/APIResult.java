package com.melnevan.tianshui.model;

/**
 * The envelope of every API reply: {state, code, message, result}. state 2 is success with data,
 * 0 a failure message and 1 an error whose code tells which (100 = log in again). result is a JSON
 * text that each caller parses itself.
 */
public class APIResult {
    public int state;
    public int code;
    public String message;
    public String result;
}
