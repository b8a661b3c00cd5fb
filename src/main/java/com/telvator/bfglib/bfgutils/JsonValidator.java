package com.telvator.bfglib.bfgutils;

/**
 * Implemented by objects parsed from json that check their own contents.
 */
public interface JsonValidator {
    boolean jsonIsValid();
}
