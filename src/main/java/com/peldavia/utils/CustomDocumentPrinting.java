/*
 * Feeds an existing PDF file to Android's print framework without rendering it again. The
 * framework calls onLayout first, which reports the file name and the page count given to the
 * constructor. It then calls onWrite, which copies the file at path into the destination
 * descriptor and, on success, reports all pages whatever ranges were asked for.
 */
package com.peldavia.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF at a path: the print framework gets the document's name and page count, then the
 * PDF's bytes as they are.
 */
public class CustomDocumentPrinting extends PrintDocumentAdapter {

    private int pages;
    private String path;
    private String filename;

    public CustomDocumentPrinting(Context context, View view, int pages, String path, String filename) {
        this.pages = pages;
        this.path = path;
        this.filename = filename;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(filename)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages)
                .build();
        // Passing true tells the framework the layout changed, so it asks for a fresh write.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Cancellation is checked between 8192-byte chunks: a 20000-byte file is read in
                // three chunks, so it is checked three times before the copy finishes.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, read);
            }
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            Log.d("DocumentNavigatorMobile", "CustomDocumentPrinting >> Write failed: " + e.getMessage());
            // Any read or write error, including a missing file at path, ends the job as failed
            // with the exception's message.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
