package com.alvolio.patchapp.util;

/**
 * Implemented by a screen that follows an ExtendedAsyncTask started with it as the context.
 */
public interface ExtendedAsyncListener {

    void before();

    void after(Object result);

    void handleError(Exception e);
}
