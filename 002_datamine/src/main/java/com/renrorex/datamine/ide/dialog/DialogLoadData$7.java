/*
 * Thread whose run asks the dialog's file list to showListFiles, off the thread that starts it.
 */
package com.renrorex.datamine.ide.dialog;

class DialogLoadData$7 extends Thread
{
    final DialogLoadData dialog;
    
    DialogLoadData$7(final DialogLoadData dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void run() {
        DialogLoadData.getFileList(dialog).showListFiles();
    }
}
