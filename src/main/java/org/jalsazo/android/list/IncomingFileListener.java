/*
 * Handles incoming file transfer requests by handing each one to the running MelodyService
 * instance, then raising an incoming-file notification for the user.
 */
package org.jalsazo.android.list;

import org.jalsazo.android.Notify;
import org.jalsazo.android.nawrs.MelodyService;

import other.melody.xmpp.filetransfer.FileTransferListener;
import other.melody.xmpp.filetransfer.FileTransferRequest;

public class IncomingFileListener implements FileTransferListener {


    @Override
    public void fileTransferRequest(final FileTransferRequest fileTransferRequest) {

        MelodyService.getInstance().addIncomingFileRequest(fileTransferRequest);
        Notify.incomingFile();
    }
}
