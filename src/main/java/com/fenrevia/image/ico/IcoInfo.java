/*
 * Mutable holder whose package-private fields are set directly; toString prints iw x ih, then
 * colours, planes, bpp, and dataLen bytes at offset.
 */
package com.fenrevia.image.ico;

/** One ICO directory entry as stored. */
class IcoInfo {

    int iw;
    int ih;
    int nPalColor;
    int colorPlanes;
    int bpp;
    int dataLen;
    int offset;

    @Override
    public String toString() {
        return "IcoInfo[" + iw + 'x' + ih + ", colours " + nPalColor + ", planes " + colorPlanes + ", bpp " + bpp
                + ", " + dataLen + " bytes at " + offset + ']';
    }
}
