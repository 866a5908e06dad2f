/*
 * Stand-in for the PDF engine's sound reader (org.jpedal.objects.acroforms.actions.SoundHandler): a PDF
 * sound stream (rate R, channels C, bits B, encoding E) as a javax.sound audio stream.
 */
package org.jpedal.objects.acroforms.actions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.jpedal.objects.raw.PdfObject;

public final class SoundHandler {

    private SoundHandler() {
    }

    public static AudioInputStream getAudioInputStream(final PdfObject sound) throws IOException {
        final COSDictionary dic = sound.getCOSObject();
        if (!(dic instanceof COSStream)) {
            throw new IOException("Sound is not a stream");
        }
        final byte[] data;
        try (InputStream in = ((COSStream) dic).createInputStream()) {
            data = in.readAllBytes();
        }
        final float rate = dic.getFloat(COSName.R, 8000);
        final int channels = dic.getInt(COSName.C, 1);
        final int bits = dic.getInt(COSName.getPDFName("B"), 8);
        final String encoding = dic.getNameAsString(COSName.getPDFName("E"), "Raw");
        final AudioFormat.Encoding type;
        switch (encoding) {
            case "Signed":
                type = AudioFormat.Encoding.PCM_SIGNED;
                break;
            case "muLaw":
                type = AudioFormat.Encoding.ULAW;
                break;
            case "ALaw":
                type = AudioFormat.Encoding.ALAW;
                break;
            default:
                type = AudioFormat.Encoding.PCM_UNSIGNED;
        }
        final int frameSize = (bits + 7) / 8 * channels;
        final AudioFormat format = new AudioFormat(type, rate, bits, channels, frameSize, rate, true);
        return new AudioInputStream(new ByteArrayInputStream(data), format, data.length / frameSize);
    }
}
