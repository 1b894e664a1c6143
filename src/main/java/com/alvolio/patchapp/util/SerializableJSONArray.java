package com.alvolio.patchapp.util;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Serializable form of a JSONArray, kept as its JSON text, for ORMLite's SERIALIZABLE columns.
 */
public class SerializableJSONArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String json;

    public SerializableJSONArray(JSONArray jsonArray) {
        json = jsonArray.toString();
    }
}
