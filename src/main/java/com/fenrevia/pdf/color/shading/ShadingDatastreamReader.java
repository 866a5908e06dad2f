/*
 * Parses a packed byte stream of patch records into a list of CoonsPatch objects, each holding 12
 * or 16 control points and four corner colors. getPatches runs process on its first call, which
 * walks the bytes with a shared pointer and hands each coordinate and color field to getDecimal
 * for conversion to a fraction. Parsing stops at the first record it cannot handle, keeping the
 * patches already read.
 */
package com.fenrevia.pdf.color.shading;

import java.util.ArrayList;

import org.jpedal.color.GenericColorSpace;

public class ShadingDatastreamReader {

    byte[] data;
    /**
     * Next byte to read, advanced only by process and getDecimal and never moved back.
     */
    private int pointer;
    private int bitsPerCoord;
    private int bitsPerComp;
    private int compCount;
    private int bitsPerFlag;
    private int type;

    /**
     * Guards the lazy parse so later calls return the same list without reading the bytes again.
     */
    private boolean processed;


    private GenericColorSpace shadingColorSpace;

    private ArrayList patches = new ArrayList();

    public ShadingDatastreamReader(byte[] data, int bitsPerCoord, int bitsPerComp, int compCount, int bitsPerFlag, GenericColorSpace shadingColorSpace, int type){
        this.data = data;
        this.bitsPerCoord = bitsPerCoord;
        this.bitsPerComp = bitsPerComp;
        this.compCount = compCount;
        this.bitsPerFlag = bitsPerFlag;
        this.shadingColorSpace = shadingColorSpace;
        this.type = type;

    }

    public ArrayList getPatches(){
        if(!processed){
            process();
            processed = true;
        }
        return patches;
    }

    /**
     * Each loop pass consumes one record (flag byte, points, then colors), and any return leaves
     * earlier patches in the list.
     */
    private void process(){

        float floatVal;

        while(pointer < data.length){

            switch(bitsPerFlag){
                case 8:
                    // Only a zero flag byte starts a record here; any other value ends parsing.
                    if(data[pointer] != 0)
                        return;

                    pointer++;

                    CoonsPatch patch;

                    if(type==6){  //coons
                        patch = new CoonsPatch(compCount, shadingColorSpace);

                    }else if(type==7){  //coons tensor

                        patch = new CoonsPatch(compCount, shadingColorSpace);

                    }else{  //invalid
                        return;

                    }

                    int pointCount = (type==7) ? 16 : 12;
                    // Bytes the record still needs after the flag, checked before reading so
                    // getDecimal never runs past the array; e.g. type 6, 16-bit coords, three
                    // 8-bit components: 12*2*2 + 4*3*1 = 60.
                    long needed = (long) pointCount * 2 * byteWidth(bitsPerCoord) + 4L * compCount * byteWidth(bitsPerComp);
                    if(pointer + needed > data.length)
                        return;

                    for(int i = 0; i < 12; i++){  //coons
                        floatVal = getDecimal(bitsPerCoord);
                        patch.addPoint(floatVal, getDecimal(bitsPerCoord));
                    }

                    if(type==7){  //coons tensor
                        for(int i = 0; i < 4; i++) {
                            floatVal = getDecimal(bitsPerCoord);
                            patch.addPoint(floatVal, getDecimal(bitsPerCoord));
                        }
                    }

                    for(int i = 0; i < 4; i++){ //create all 4 corner colors
                        for(int c = 0; c < compCount; c++){ //read in each colour

                            floatVal = getDecimal(bitsPerComp);
                            patch.addColorValue(floatVal);
                        }
                    }

                    patches.add(patch);

                    break;
                default:
                    return;
            }

        }
    }

    private static int byteWidth(int bitCount){
        // Widths other than 8, 16 or 32 count as zero bytes, matching getDecimal, which reads
        // nothing for them.
        return (bitCount == 8 || bitCount == 16 || bitCount == 32) ? bitCount / 8 : 0;
    }

    /**
     * Reads bitCount/8 bytes big-endian as a fraction in [0,1), each byte weighted by a further
     * 1/256; e.g. 16 bits of 0x80 0x40 give 128/256 + 64/65536 = 0.5009765625.
     */
    private float getDecimal(int bitCount){

        float numOfBytes;
        float result = 0f;

        switch(bitCount){

            case 32:
                numOfBytes = 256f;
                result = (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;

                numOfBytes = 65536;
                result += (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;

                numOfBytes = 16777216;
                result += (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;

                numOfBytes = 4294967296f;
                result += (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;
                break;

            case 16:
                numOfBytes = 256f;
                result = (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;

                numOfBytes = 65536;
                result += (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;
                break;

            case 8:
                numOfBytes = 256f;
                result = (((int) data[pointer]) & 0xff) / numOfBytes;
                pointer++;
                break;

            // Unsupported widths yield 0 and leave the pointer in place.
            default:
                break;

        }
        return result;
    }
}
