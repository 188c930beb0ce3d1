/*
 * A FileObject whose input stream opens the source path held by the owning DSConfigTxt, not the
 * path given to the constructor, and wraps it in a BOMInputStream so a leading byte-order mark is
 * skipped; failures to open become RQException.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.input.BOMInputStream;

class BomFileObject extends FileObject {
    final DSConfigTxt owner;

    BomFileObject(DSConfigTxt dSConfigTxt, String path, String charset, String opt, Context context) {
        super(path, charset, opt, context);
        this.owner = dSConfigTxt;
    }

    public InputStream getInputStream() {
        String fileName = owner.getSrcFilePath();
        try {
            InputStream is = new FileInputStream(fileName);
            BOMInputStream bis = new BOMInputStream(is);
            return bis;
        } catch (Exception e) {
            throw new RQException(e.getMessage(), e);
        }
    }

}
