package com.veldaren.fastpagebrowser.reading;

/**
 * A result that SCache keeps under its key; nothing reads a member of it yet.
 */
public class JResult {
}
