package com.alvolio.patchapp.util;

import com.alvolio.patchapp.directory.DirectoryJSON;

/**
 * Told when the stored directory listing JSON has been replaced.
 */
public interface ListUpdatable {

    void updateList(DirectoryJSON directoryJSON);
}
