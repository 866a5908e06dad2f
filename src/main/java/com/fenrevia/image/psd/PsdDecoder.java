/*
 * Decodes a PSD image, from a byte array or a file, into a BufferedImage by reading the file's
 * sections strictly in order: header, colour mode data, image resources, layer and mask section,
 * then the merged channel image data. Every step shares one Info object that earlier steps fill
 * and later steps read. Every step also expects the DataReader to sit at the start of its section,
 * so the calls cannot be reordered or skipped. Channel planes are interleaved into one byte per
 * channel per pixel, then a colour-mode builder packs them into grayscale, indexed or ARGB pixels.
 */
package com.fenrevia.image.psd;

import com.fenrevia.image.DataByteBig;
import com.fenrevia.image.DataFileBig;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.jpeg2000.EnumeratedSpace;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/** Photoshop (PSD) Image Decoder
 *
 */
public class PsdDecoder extends JDeliImage {
    
    /**
     * When true, readLayerInfo parses every layer record into local LayerRecord objects. These are
     * dropped after each loop pass. When false, the whole layer info block is jumped over using
     * its length.
     */
    private static boolean debug = false;
    
    /** largest width or height allowed by the PSD (version 1) format */
    private static final int MAX_DIMENSION = 30000;
    
    /** largest number of channels allowed by the PSD format */
    private static final int MAX_CHANNELS = 56;
    
    /**
     * Each read call replaces this reader, so one instance decodes one image at a time; the static
     * helpers receive it as a parameter instead.
     */
    private DataReader reader;
    
    /**
     * Runs the whole pipeline over an in-memory array; unlike the File overload, it never calls
     * close on the reader.
     */
    public BufferedImage read(final byte[] data) throws Exception {
        
        // create our reader
        reader = new DataByteBig(data);
        
        // store important info
        final Info info = new Info();
        
        // Each step leaves the reader exactly at the next section's start, which is why these four
        // calls must run in this order before the image data is read.
        readHeader(info, reader);
        readColorModeData(info, reader);
        readImageResources(info, reader);
        readLayersAndMask(reader);
        
        return readChannelImageData(info, reader);
    }
    
    /**
     * Same pipeline as the byte-array overload, reading through a file-backed reader that is
     * closed once the image has been built.
     */
    public BufferedImage read(final File file) throws Exception {
        
        // create our reader
        reader = new DataFileBig(file);
        
        // store important info
        final Info info = new Info();
        
        readHeader(info, reader);
        readColorModeData(info, reader);
        readImageResources(info, reader);
        readLayersAndMask(reader);
        
        
        final BufferedImage img = readChannelImageData(info, reader);
        reader.close();
        return img;
    }
    
    /**
     * Reads the fixed-size header into info and rejects files whose signature, version or
     * dimensions fall outside what the later buffer arithmetic can hold.
     */
    private static void readHeader(final Info info, final DataReader reader) throws IOException {
        
        // header
        int signature = reader.getU32();// 4
        
        // The first four bytes must match this fixed signature value, otherwise decoding stops
        // before anything else is read.
        if (signature != 0x38425053) {
            throw new IOException("Not a valid PSD File");
        }
        
        int version = reader.getU16();// 6
        
        // Only version 1 is accepted, which is what the 30000 pixel limit in MAX_DIMENSION refers
        // to.
        if (version != 1) {
            throw new IOException("Invalid PSD version found");
        }
        
        // skip 6 bytes
        reader.getU32();
        // One getU32 and one getU16 consume the six reserved bytes, so the channel count is read
        // from its proper place.
        reader.getU16();
    
        // read info
        info.nComp = reader.getU16();
        info.height = reader.getU32();
        info.width = reader.getU32();
        info.bps = reader.getU16();
        info.colorMode = reader.getU16();
        
        // The long product guards the int buffer sizes used later. For example, 30000 x 30000 x 56
        // is about 50.4 billion and is rejected even though each value is in range, while 30000 x
        // 30000 x 2 is 1.8 billion and passes.
        if (info.nComp < 1 || info.nComp > MAX_CHANNELS
                || info.width < 1 || info.width > MAX_DIMENSION
                || info.height < 1 || info.height > MAX_DIMENSION
                || (long) info.width * info.height * info.nComp > Integer.MAX_VALUE) {
            throw new IOException("Invalid PSD image dimensions");
        }
    }
    
    private static void readColorModeData(final Info info, final DataReader reader) throws IOException {
        
        // read color mode data
        final int length = reader.getU32();
        
        // A negative length is refused here rather than reaching the array allocation below.
        if (length < 0) {
            throw new IOException("Invalid PSD color mode data length");
        }
        
        // For indexed images these bytes are the palette used by readIndex; for other modes they
        // are read only to move the reader past the section.
        info.colorData = new byte[length];
        
        reader.read(info.colorData);
    }
    
    /**
     * Walks the resource blocks, recording each id, data offset and padded length without reading
     * the data itself.
     */
    private static void readImageResources(final Info info, final DataReader reader) throws IOException {
        
        // read image resources
        final int length = reader.getU32();
        
        // The end is fixed from the section length, so the final moveTo lands exactly after the
        // section however the block walk ends.
        final int resourceEnd = reader.getPosition() + length;
        
        while (reader.getPosition() < resourceEnd) {
            ImageResource resource = new ImageResource();
            
            reader.getU32();// signature
            
            resource.id = reader.getU16();// id
            
            // name (Pascal String)
            final byte[] name = new byte[2];
            // Exactly two bytes are taken as the name, so the data length is read from the fixed
            // position that follows them.
            reader.read(name);
            resource.name = new String(name);
            
            int len = reader.getU32();
            
            // Odd data lengths are rounded up to even, for example 7 becomes 8, so the next block
            // starts on an even boundary.
            if (len % 2 == 0) {
                resource.len = len;
            } else {
                resource.len = len + 1;
            }
            
            // The offset marks where the block's data begins so it can be revisited later; the
            // reader then jumps straight past it.
            resource.offset = reader.getPosition();
            
            reader.moveTo(resource.offset + resource.len);
            
            info.imageResources.add(resource);
        }
        
        reader.moveTo(resourceEnd);
    }
    
    /**
     * Parses only the layer info block, then jumps to the end of the whole section, passing over
     * anything that follows the layer info.
     */
    private static void readLayersAndMask(final DataReader reader) throws IOException {
        
        // read layers and mask
        final int length = reader.getU32();
        
        final int resourceEnd = reader.getPosition() + length;
        
        readLayerInfo(reader);
        
        reader.moveTo(resourceEnd);
    }
    
    /**
     * Reads the layer info length and record count. Records are parsed only in debug mode, and the
     * block end is always reached by moveTo.
     */
    private static void readLayerInfo(final DataReader reader) throws IOException {
        
        // read layer info
        final int length = reader.getU32();
        
        final int resourceEnd = reader.getPosition() + length;
        
        int count = reader.getU16();
        
        if (debug) {
            for(int i = 0; i < count; i++) {
                LayerRecord layer = new LayerRecord();
                
                int top = reader.getU32();
                int left = reader.getU32();
                int bottom = reader.getU32();
                int right = reader.getU32();
                
                // Stored in the order read: top, left, bottom, right.
                layer.bbox = new int[]{top, left, bottom, right};
                
                layer.nChannel = reader.getU16();
                
                // Maps each channel id to the byte length of its data; the channel data itself is
                // not read here.
                for(int j = 0; j < layer.nChannel; j++) {
                    int channelID = reader.getU16();
                    
                    int channelLen = reader.getU32();
                    layer.channelInfo.put(channelID, channelLen);
                }
                
                reader.getU32();// blend sig
                
                layer.blend = reader.getU32();
                
                layer.opacity = reader.getU8();
                
                layer.clipping = reader.getU8();
                layer.flags = reader.getU8();
                layer.filler = reader.getU8();// zero
                
                layer.extraDataLen = reader.getU32();
                
                // Taken straight after the extra data length, so the mask, blending ranges and
                // name are all bounded by this position.
                int exDataEnd = layer.extraDataLen + reader.getPosition();
                
                // layer mask
                readLayerMask(layer, reader);
                
                // layer blending ranges
                readLayerBlend(layer, reader);
                
                // layer name
                // There's probably some padding so try and
                // work this out from what we have
                
                int pascalLen = exDataEnd - reader.getPosition();
                
                // The name takes every byte left before exDataEnd, including any padding. For
                // example, 12 remaining bytes give a 12-character string.
                if (pascalLen > 0) {
                    final byte[] pp = new byte[pascalLen];
                    reader.read(pp);
                    layer.pascalString = new String(pp);
                }
                
                // Realigns to the next record even if the mask or blend parsing consumed more or
                // fewer bytes than the extra data length allows.
                reader.moveTo(exDataEnd);
                
            }
        }
        
        reader.moveTo(resourceEnd);
    }
    
    /**
     * A size of 0 means no mask: nothing more is read and layer.layerMask stays unset.
     */
    private static void readLayerMask(final LayerRecord layer, final DataReader reader) throws IOException {
        
        // layer mask
        final int size = reader.getU32();
        
        if (size != 0) {
            LayerMask mask = new LayerMask();
            
            // layer's bbox
            mask.bbox = new int[]{reader.getU32(), reader.getU32(), reader.getU32(), reader.getU32()};
            mask.defaultColor = reader.getU8();
            mask.flags = reader.getU8();
            
            // Flag bit 16 means a parameter byte follows. Its bits 1, 2, 4 and 8 each add one
            // optional field, read in that fixed order: a density byte, an 8-byte feather, a
            // density byte and an 8-byte feather.
            if ((mask.flags & 16) > 0) {
                mask.maskParams = reader.getU8();
                
                if ((mask.maskParams & 1) > 0) {
                    mask.userMaskDensity = reader.getU8();
                }
                
                if ((mask.maskParams & 2) > 0) {
                    // The 64 raw bits are reinterpreted as an IEEE 754 double rather than
                    // converted numerically.
                    long dBits = reader.getU64();
                    mask.userMaskFeather = Double.longBitsToDouble(dBits);
                }
                
                if ((mask.maskParams & 4) > 0) {
                    mask.vectorMaskDensity = reader.getU8();
                }
                
                if ((mask.maskParams & 8) > 0) {
                    long dBits = reader.getU64();
                    mask.vectorMaskFeather = Double.longBitsToDouble(dBits);
                }
            }
            
            // A 20-byte mask ends with two padding bytes; any other size instead carries real
            // flags, a background byte and a second bounding box.
            if (size == 20) {
                mask.padding = reader.getU16();
            } else {
                mask.realFlags = reader.getU8();
                mask.realUserMaskBackground = reader.getU8();
                
                // layer's bbox
                mask.realBBox = new int[]{reader.getU32(), reader.getU32(), reader.getU32(), reader.getU32()};
            }
            
            layer.layerMask = mask;
        }
    }
    
    /**
     * Reads size / 4 four-byte values; for example, a size of 40 gives 10 entries. Any remainder
     * bytes are left for readLayerInfo's moveTo to skip.
     */
    private static void readLayerBlend(final LayerRecord layer, final DataReader reader) throws IOException {
        
        int size = reader.getU32();
        layer.layerBlend = new int[size / 4];
        
        for (int i = 0; i < layer.layerBlend.length; i++) {
            layer.layerBlend[i] = reader.getU32();
        }
    }
    
    private static BufferedImage readChannelImageData(final Info info, final DataReader reader) throws IOException {
        
        // compression
        final int compression = reader.getU16();
        
        // Every later path stores one byte per channel per pixel, so depths above 8 bits are
        // refused.
        if (info.bps > 8) {
            throw new IOException("Unsupported PSD bit depth");
        }
        
        byte[] rawData = null;// our decompressed data
        
        // Only codes 0 and 1 set rawData; any other code leaves it null, and it is rejected just
        // below.
        switch (compression) {
            case 0:// No Compression
                rawData = decompressNormal(reader, info);
                break;
            case 1:// RLE Compression
                rawData = decompressRunLength(reader, info);
                break;
        }
        
        if (rawData == null) {
            throw new IOException("Unsupported PSD compression");
        }
        
        // The RGB and CMYK builders read three and four bytes per pixel, so fewer channels would
        // run them past the data.
        if ((info.colorMode == 3 && info.nComp < 3) || (info.colorMode == 4 && info.nComp < 4)) {
            throw new IOException("Invalid PSD channel count");
        }
        
        BufferedImage img = null;
        
        // Modes 1 to 4 go to grayscale, indexed, RGB and CMYK; any other mode value falls through,
        // and null is returned.
        switch (info.colorMode) {
            case 1:
                img = readGrayScale(info, rawData);
                break;
            case 2:
                img = readIndex(info, rawData);
                break;
            case 3:
                img = readRGB(info, rawData);
                break;
            case 4:
                img = readCMYK(info, rawData);
                break;
        }
        
        return img;
        
    }
    
    /**
     * Planes are stored one after another, each width*height bytes; channel i of pixel n is
     * written to n*nComp+i. For example, a 2x1 image with planes R0R1 G0G1 B0B1 becomes
     * R0G0B0R1G1B1.
     */
    private static byte[] decompressNormal(final DataReader reader, final Info info) throws IOException {
        
        // just store these here for ease of viewing
        final int dim = info.width * info.height;
        final int nDim = dim * info.nComp;
        
        // same size for final output
        final byte[] output = new byte[nDim];
        
        int p;
        
        for (int i = 0; i < info.nComp; i++) {
            
            p = 0;
            
            byte[] temp = new byte[dim];
            reader.read(temp);
            
            for (int z = i; z < nDim; z += info.nComp) {
                output[z] = temp[p++];
            }
        }
        
        return output;
    }
    
    /**
     * A table holding the compressed byte count of every row of every channel precedes all row
     * data, so it must be read in full before any row.
     */
    private static byte[] decompressRunLength(final DataReader reader, final Info info) throws IOException {
        
        final int[][] lineLengths = new int[info.nComp][info.height];
        
        for (int i = 0; i < info.nComp; i++) {
            for (int j = 0; j < info.height; j++) {
                lineLengths[i][j] = reader.getU16();
            }
        }
        
        // just store these here for ease of viewing
        final int dim = info.width * info.height;
        final int nDim = dim * info.nComp;
        
        // same size for final output
        final byte[] output = new byte[nDim];
        
        int p;
        
        for (int i = 0; i < info.nComp; i++) {
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream(dim);
            
            for (int j = 0; j < info.height; j++) {
                
                // Each row is read using its own count from the table, decoded on its own and
                // appended to the channel's plane.
                byte[] temp = new byte[lineLengths[i][j]];
                reader.read(temp);
                
                temp = runLengthDecode(temp);
                
                bos.write(temp);
            }
            
            bos.close();
            
            p = 0;
            
            byte[] temp = bos.toByteArray();
            
            // A plane that decodes short of width*height is rejected; extra decoded bytes are
            // ignored because interleaving stops at nDim.
            if (temp.length < dim) {
                throw new IOException("Invalid PSD run length data");
            }
            
            for (int z = i; z < nDim; z += info.nComp) {
                output[z] = temp[p++];
            }
        }
        
        return output;
    }
    
    /**
     * Each header byte is signed. A negative value n repeats the next byte 1-n times, so -3 gives
     * 4 copies and -128 gives 129. A value n from 0 upward copies the next n+1 bytes literally, so
     * 2 copies 3 bytes. Truncated input stops the output instead of reading past the array.
     */
    private static byte[] runLengthDecode(final byte[] input) {
        
        final int len = input.length;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(len);
        
        int runLength;
        int copyValue;
        int pos = 0;
        
        while (pos < len) {
            runLength = input[pos++];
            
            if (runLength < 0) {
                runLength = 1 - runLength;// -ve
                if (pos >= len) {
                    break;
                }
                copyValue = input[pos++] & 0xFF;
                
                while (runLength-- > 0) {
                    bos.write(copyValue);
                }
            } else {
                runLength = 1 + runLength;// +ve
                
                while (runLength-- > 0 && pos < len) {
                    bos.write(input[pos++] & 0xFF);
                }
            }
        }
        
        return bos.toByteArray();
    }
    
    /**
     * Takes channel 0 of each interleaved pixel; any further channels are ignored.
     */
    private static BufferedImage readGrayScale(final Info info, final byte[] rawData) {
        
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_GRAY);
        
        byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        
        for (int i = 0; i < bPixels.length; i++) {
            bPixels[i] = rawData[i * info.nComp];
        }
        
        return img;
    }
    
    /**
     * The colour data holds all reds, then all greens, then all blues; for example, 768 bytes give
     * 256 entries. The first width*height raw bytes are copied directly as palette indices.
     */
    private static BufferedImage readIndex(final Info info, final byte[] rawData) {
        
        final int tColors = info.colorData.length / 3;
        
        byte[] r = new byte[tColors];
        byte[] g = new byte[tColors];
        byte[] b = new byte[tColors];
        
        System.arraycopy(info.colorData, 0, r, 0, tColors);
        System.arraycopy(info.colorData, tColors, g, 0, tColors);
        System.arraycopy(info.colorData, tColors * 2, b, 0, tColors);
        
        IndexColorModel colorModel = new IndexColorModel(info.bps, tColors, r, g, b);
        
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        
        byte[] bPixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
        
        System.arraycopy(rawData, 0, bPixels, 0, bPixels.length);
        
        return img;
        
    }
    
    private static BufferedImage readRGB(final Info info, final byte[] rawData) {
        
        int p = 0;// position in data
        
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
        
        int[] iPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        
        // With five channels, the fourth becomes alpha and the fifth is stepped over.
        if (info.nComp == 5) {
            
            for (int i = 0; i < iPixels.length; i++) {
                int r = rawData[p++] & 0xFF;
                int g = rawData[p++] & 0xFF;
                int b = rawData[p++] & 0xFF;
                int a = rawData[p++] & 0xFF;
                
                p++;// skip the fifth channel
                
                iPixels[i] = ((a << 24) | (r << 16) | (g << 8) | b);
            }
        } else if (info.nComp == 4) {
            
            for (int i = 0; i < iPixels.length; i++) {
                int r = rawData[p++] & 0xFF;
                int g = rawData[p++] & 0xFF;
                int b = rawData[p++] & 0xFF;
                int a = rawData[p++] & 0xFF;
                
                iPixels[i] = ((a << 24) | (r << 16) | (g << 8) | b);
            }
        } else {
            
            for (int i = 0; i < iPixels.length; i++) {
                int r = rawData[p++] & 0xFF;
                int g = rawData[p++] & 0xFF;
                int b = rawData[p++] & 0xFF;
                
                p += info.nComp - 3;// skip any extra channels
                
                iPixels[i] = (0xFF000000 | (r << 16) | (g << 8) | b);
            }
        }
        
        return img;
    }
    
    /**
     * Builds ARGB pixels from CMYK data by passing each pixel's four values to
     * EnumeratedSpace.getRGB and packing bytes 0 to 2 of its result as red, green and blue.
     */
    private static BufferedImage readCMYK(final Info info, final byte[] rawData) {
        
        int p = 0;// position in data
        
        BufferedImage img = new BufferedImage(info.width, info.height, BufferedImage.TYPE_INT_ARGB);
        
        int[] cPixels = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        
        EnumeratedSpace space = new EnumeratedSpace();
        
        byte[] rgbBytes;
        
        if (info.nComp == 5) {
            
            for (int i = 0; i < cPixels.length; i++) {
                
                // All values are inverted
                int c = 255 - (rawData[p++] & 0xFF);
                // Stored values are subtracted from 255, so a stored 255 becomes 0 before
                // conversion.
                int m = 255 - (rawData[p++] & 0xFF);
                int y = 255 - (rawData[p++] & 0xFF);
                int k = 255 - (rawData[p++] & 0xFF);
                int a = rawData[p++] & 0xFF;// stored the right way up
                
                rgbBytes = space.getRGB((byte) c, (byte) m, (byte) y, (byte) k);
                
                int r = rgbBytes[0] & 0xFF;
                int g = rgbBytes[1] & 0xFF;
                int b = rgbBytes[2] & 0xFF;
                
                cPixels[i] = ((a << 24) | (r << 16) | (g << 8) | b);
            }
        } else {
            
            for (int i = 0; i < cPixels.length; i++) {
                int c = 255 - (rawData[p++] & 0xFF);
                int m = 255 - (rawData[p++] & 0xFF);
                int y = 255 - (rawData[p++] & 0xFF);
                int k = 255 - (rawData[p++] & 0xFF);
                
                // For example, four channels skip nothing and six channels skip two bytes per
                // pixel; pixels in this branch are always opaque.
                p += info.nComp - 4;// skip any extra channels
                
                rgbBytes = space.getRGB((byte) c, (byte) m, (byte) y, (byte) k);
                
                int r = rgbBytes[0] & 0xFF;
                int g = rgbBytes[1] & 0xFF;
                int b = rgbBytes[2] & 0xFF;
                
                cPixels[i] = (0xFF000000 | (r << 16) | (g << 8) | b);
            }
        }
        
        return img;
    }
}
