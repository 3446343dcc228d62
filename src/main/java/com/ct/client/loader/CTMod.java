package com.ct.client.loader;

/** Entry point implemented by a CT mod. */
public interface CTMod {
    void onInitialize(CTModContext context) throws Exception;
}
