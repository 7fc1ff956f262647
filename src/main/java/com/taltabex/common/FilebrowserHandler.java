/*
 * Lets a host open and close the file browser and receive its cancel or its chosen file or folder.
 */
package com.taltabex.common;

import java.io.File;

/* Callback interface for the filebrowser */
public interface FilebrowserHandler {
    public void OnFilebrowserCancel(FilebrowserFragment callerFragment);

    public void OnFilebrowserConfirm(FilebrowserFragment callerFragment, File selectedFileOrFolder);

    public void CloseFileBrowser();

    public void OpenFilebrowser(int fileType);

}
