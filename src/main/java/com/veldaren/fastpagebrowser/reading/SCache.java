/*
 * Keyed cache contract: put stores a JResult under a string key; get looks it up.
 */
package com.veldaren.fastpagebrowser.reading;

public interface SCache {
    JResult get(String key);
    void put(String key, JResult result);
}
