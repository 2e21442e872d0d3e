/*
 * Renders PDFs under Robolectric by loading the whole file into PDFBox and drawing pages scaled to
 * the bitmap's width.
 */
package com.valvilio.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's PdfRenderer under Robolectric, whose own constructor fails there.
 * Registered for every run in robolectric.properties. It opens the PDF, counts its pages and
 * renders a page into the bitmap, handing the work to Apache PDFBox.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        FileInputStream fi = new FileInputStream(in.getFileDescriptor());
        try { doc = Loader.loadPDF(fi.readAllBytes()); } finally { fi.close(); }
    }

    @Implementation
    protected int getPageCount() { return doc.getNumberOfPages(); }

    /**
     * Unlike Android, which throws for an out-of-range index or a second open page, this stub
     * makes neither check.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) throws Exception {
        java.lang.reflect.Constructor<PdfRenderer.Page> k =
                PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        k.setAccessible(true);
        PdfRenderer.Page p = k.newInstance(real, index);
        ShadowPage s = Shadow.extract(p);
        s.doc = doc;
        return p;
    }

    @Implementation
    protected void close() throws IOException { doc.close(); }

    /** One page of the document: its size in points, and drawn scaled to the bitmap. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDDocument doc;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer r, int index) { this.index = index; }

        PDRectangle box() { return doc.getPage(index).getMediaBox(); }

        @Implementation
        protected int getWidth() { return (int) box().getWidth(); }

        @Implementation
        protected int getHeight() { return (int) box().getHeight(); }

        /**
         * Unlike Android, which applies the given clip and matrix, this stub ignores clip, matrix
         * and mode.
         */
        @Implementation
        protected void render(Bitmap bmp, Rect clip, Matrix m, int mode) throws IOException {
            BufferedImage img = new PDFRenderer(doc).renderImage(index, bmp.getWidth() / box().getWidth());
            int w = Math.min(bmp.getWidth(), img.getWidth()), h = Math.min(bmp.getHeight(), img.getHeight());
            bmp.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {}
    }
}
