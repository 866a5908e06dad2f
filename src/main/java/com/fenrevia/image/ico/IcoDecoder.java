/*
 * Decodes one image from an ICO or CUR container, given either as a byte array or as a file. Each
 * read method first checks the header and gets the image count through getImageCount. It then
 * opens a fresh little-endian reader, which grabIcoInfos uses to parse the header again and the
 * directory of 16-byte entries. The chosen entry is bounds-checked and passed to grabImage.
 * grabImage seeks to the entry's data, sends a PNG payload to PngDecoder, and wraps anything else
 * in a BMP file header for BmpDecoder.
 */
package com.fenrevia.image.ico;

import com.fenrevia.image.DataByteLittle;
import com.fenrevia.image.DataFileLittle;
import com.fenrevia.image.DataReader;
import com.fenrevia.image.ImageTypeFinder;
import com.fenrevia.image.bmp.BmpDecoder;
import com.fenrevia.image.png.PngDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class IcoDecoder {

    /* Ico Header consists of
    Reserved - should be 0
    Image Type - 1 for ico and 2 for cur
    Image count */
    public BufferedImage read(byte[] icoData, int imageNumber) throws Exception {

        int count = getImageCount(icoData);

        if (imageNumber == 0) throw new IOException("image number should start from 1");
        if (imageNumber > count)
            throw new IOException(" Cannot decode " + imageNumber + "th image as file contains only " + count + " images");

        DataReader reader = new DataByteLittle(icoData);

        List<IcoInfo> infos = grabIcoInfos(reader);

        // The entry is checked against the array length before grabImage seeks to offset and
        // allocates dataLen bytes.
        checkImageBounds(infos.get(imageNumber - 1), icoData.length);
        BufferedImage img = grabImage(infos.get(imageNumber - 1), reader);

        reader.close();

        return img;
    }

    public BufferedImage read(File icoFile, int imageNumber) throws Exception {

        int count = getImageCount(icoFile);

        if (imageNumber == 0) throw new IOException("image number should start from 1");
        if (imageNumber > count) throw new IOException("Cannot decode " + imageNumber + "th image as file contains only " + count + " images");

        DataReader reader = new DataFileLittle(icoFile);

        List<IcoInfo> infos = grabIcoInfos(reader);

        System.out.println(infos.get(imageNumber - 1));
        // For a file, the available size is the file length in bytes.
        checkImageBounds(infos.get(imageNumber - 1), icoFile.length());
        BufferedImage img = grabImage(infos.get(imageNumber - 1), reader);

        reader.close();
        return img;
    }

    /**
     * Both values are widened to long before adding, so a large offset plus length cannot wrap to
     * a negative int and pass the check. For example, 2,000,000,000 + 500,000,000 stays
     * 2,500,000,000 as a long.
     */
    private static void checkImageBounds(IcoInfo info, long available) throws IOException {
        if (info.offset < 0 || info.dataLen < 0 || (long) info.offset + (long) info.dataLen > available) {
            throw new IOException("Image data lies outside the ICO data");
        }
    }

    /**
     * Reads only the three header words. Anything but reserved 0 with type 1 or 2 is rejected. The
     * byte and File overloads differ only in the reader they open.
     */
    public int getImageCount(byte[] icoData) throws IOException {
        DataReader reader = new DataByteLittle(icoData);
        int reserved = reader.getU16();
        int type = reader.getU16();
        boolean valid = reserved == 0 && (type == 1 || type == 2);

        if (!valid) throw new IOException("Not a valid ICO image");

        int imageCount = reader.getU16();

        reader.close();
        return imageCount;
    }

    public int getImageCount(File bmpFile) throws IOException {
        DataReader reader = new DataFileLittle(bmpFile);

        int reserved = reader.getU16();
        int type = reader.getU16();
        boolean valid = reserved == 0 && (type == 1 || type == 2);

        if (!valid) throw new IOException("Not a valid ICO image");

        int imageCount = reader.getU16();

        reader.close();
        return imageCount;
    }

    /**
     * Expects a reader at position 0. It re-reads the header and then one directory entry per
     * image in file order, so list index i holds image number i + 1.
     */
    private static List<IcoInfo> grabIcoInfos(DataReader reader) throws IOException {

        int reserved = reader.getU16();
        int type = reader.getU16();
        boolean valid = reserved == 0 && (type == 1 || type == 2);

        if (!valid) throw new IOException("Not a valid ICO image");

        int imageCount = reader.getU16();

        List<IcoInfo> infoList = new ArrayList<>();

        for (int i = 0; i < imageCount; i++) {
            IcoInfo info = new IcoInfo();

            info.iw = reader.getU8();
            info.ih = reader.getU8();
            info.nPalColor = reader.getU8();
            reader.skip(1);    // reserved
            info.colorPlanes = reader.getU16();
            info.bpp = reader.getU16();
            info.dataLen = reader.getU32();
            info.offset = reader.getU32();

            infoList.add(info);
        }

        return infoList;

    }

    /**
     * Seeks to the entry's offset and copies exactly dataLen bytes. A payload that ImageTypeFinder
     * recognises as PNG is decoded as-is. Anything else is treated as a DIB without the 14-byte
     * BMP file header, which is rebuilt here.
     */
    private static BufferedImage grabImage(IcoInfo info, DataReader reader) throws Exception {

        reader.moveTo(info.offset);

        byte[] imgData = new byte[info.dataLen];

        reader.read(imgData);

        boolean isPNG = ImageTypeFinder.isPNG(imgData);
        if (isPNG) {
            PngDecoder decoder = new PngDecoder();
            return decoder.read(imgData);
        } else {
            BmpDecoder decoder = new BmpDecoder();
            //Create a new array of data with the fileheader added
            byte[] bmpData = new byte[imgData.length + 14];

            bmpData[0] = 'B';
            bmpData[1] = 'M';

            //bmp file header
            ByteBuffer buffer = ByteBuffer.wrap(bmpData);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // The file header is written as the 'BM' signature, the total length, four zero
            // reserved bytes, and finally the offset of the pixel data from the start of the file.
            buffer.put((byte) 'B');
            buffer.put((byte) 'M');
            buffer.putInt(bmpData.length);
            buffer.putInt(0);
            // The pixel data follows the info header and the palette, if any.
            ByteBuffer dib = ByteBuffer.wrap(imgData).order(ByteOrder.LITTLE_ENDIAN);
            // The palette size is biClrUsed at DIB offset 32 if it is non-zero. Otherwise it is 2
            // to the power of the bit count (DIB offset 14) for 8 bits per pixel or fewer, and
            // none above that.
            int colours = dib.getInt(32) != 0 ? dib.getInt(32) : dib.getShort(14) <= 8 ? 1 << dib.getShort(14) : 0;
            // The pixel data starts after the 14-byte file header, the DIB header (its size is the
            // DIB's first int) and 4 bytes per palette entry. For example, a 40-byte header at 8
            // bpp with biClrUsed 0 gives 14 + 40 + 4 * 256 = 1078.
            buffer.putInt(14 + dib.getInt(0) + 4 * colours);
            System.out.println(buffer.position());

            //add all other bytes
            buffer.put(imgData);
            // An ICO entry's height counts the XOR image and the AND mask, twice the image height.
            buffer.putInt(22, buffer.getInt(22) / 2);

            // Before this return, bytes 22 to 25, the DIB height field (14 + 8), have been halved,
            // so BmpDecoder sees only the colour image's rows. For example, a 32x32 entry that
            // stores 64 decodes as 32 rows.
            return decoder.read(bmpData);
        }

    }


    /**
     * Decodes the first image of a sample file and writes it as a PNG, naming the output by the
     * current time in milliseconds.
     */
    public static void main(String[] args) throws Exception {

        File file = new File("C:\\Users\\someuser\\OneDrive\\Documents\\testimages\\ico\\3.ico");

        IcoDecoder decoder = new IcoDecoder();

        BufferedImage img = decoder.read(file, 1);

        ImageIO.write(img, "png", new File("C:\\Users\\someuser\\OneDrive\\Documents\\testimages\\ico\\" + System.currentTimeMillis() + ".png"));
    }
}
