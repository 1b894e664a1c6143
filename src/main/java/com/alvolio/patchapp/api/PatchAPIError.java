package com.alvolio.patchapp.api;

/**
 * An error reported by the Patch API, or a response that could not be read as the expected JSON.
 */
public class PatchAPIError extends Exception {

    private static final long serialVersionUID = 1L;

    public PatchAPIError(String message) {
        super(message);
    }
}
