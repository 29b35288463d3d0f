package com.tordemex.konotor;

import android.content.Context;

import java.io.File;

/**
 * Names the files of one conversation's voice notes: each lies in a folder named after the
 * conversation, under the app's own files folder (getFilesDir()/conversationId/name).
 */
public class AudioHelper {

    private File folder;

    public AudioHelper(Context context, String conversationId) {
        folder = new File(context.getFilesDir(), conversationId);
    }

    /**
     * Makes the conversation's folder when it is missing; the file itself is left to the caller.
     */
    public File getFile(String name) {
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return new File(folder, name);
    }
}
