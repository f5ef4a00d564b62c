/*
 * Deletes one file on a separate thread once started, so the deletion does not run on the caller's
 * thread.
 */
package unnamed;

import java.io.File;

class FileDeleteThread extends Thread {
    final ComposeFragment fragment;
    private final File file;

    FileDeleteThread(ComposeFragment fragment, File file) {
        this.fragment = fragment;
        this.file = file;
    }

    @Override
    public void run() {
        file.delete();
    }
}
