package com.ct.client.loader;

/** What CT hands a mod when it initializes it. */
public interface CTModContext {
}
