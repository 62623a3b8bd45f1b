package com.elviren.conf;

/**
 * Marks a store of configuration values.
 */
public interface ConfigTable {
}
