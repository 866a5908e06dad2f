/*
 * Returns the packets of one tile in component-position-resolution-layer order, one per
 * getNextPacket call. The constructor precomputes, for each component, every resolution's precinct
 * size scaled to full-resolution units, the smallest such size, and the largest precinct counts.
 * getNextPacket walks a position grid that steps by that smallest size. Its loop counters live in
 * fields, so each call resumes exactly where the previous one returned. A resolution contributes
 * at a grid position only when the position falls on one of its precinct corners, and its packet
 * gathers that precinct's code blocks from all of its subbands.
 */
package com.fenrevia.image.jpeg2000;

import java.awt.Rectangle;

/**
 * Implementation of component-position-resolution-layer progression order.
 */
public class CPRL implements Progression {

    private final int layersCount;
    private final int componentsCount;
    private final Tile tile;
    private final ImagePrecinctInfo precinctsSizes;

    // Changing variables
    int l; // layer index
    /**
     * These counters start at 0 and are the only iteration state. Once c reaches componentsCount,
     * every later call returns null.
     */
    int r; // resolution index
    int c; // component index
    int px, py; // position indices
    int k; // precinct index

    /**
     * componentsCount comes from SIZ, while the size table is built from the tile's component
     * list. getNextPacket indexes both with the same c, so they must hold the same number of
     * components.
     */
    public CPRL(Info info, int tileIndex) {

        SIZ siz = info.siz;
        tile = info.tilesMap.get(tileIndex);
        layersCount = tile.cod.nLayers;
        componentsCount = siz.Csiz;

        precinctsSizes = findImagePrecinctInfo(tile);
    }

    @Override
    public Packet getNextPacket() {

        while (c < componentsCount) {
            TileComponent component = tile.components.get(c);
            SizeComponentInfo precinctsIterationSizes = precinctsSizes.components[c];
            int decompositionLevelsCount = tile.cod.nDecompLevel;

            // The loops nest component, then py, then px, then resolution. The layer advances by
            // one on each call.
            while (py < precinctsIterationSizes.maxNumHigh) {
                while (px < precinctsIterationSizes.maxNumWide) {
                    while (r <= decompositionLevelsCount) {
                        TileResolution resolution = component.resolutions.get(r);
                        Rectangle sizeInImageScale = precinctsIterationSizes.resolutions[r];
                        boolean isP = hasPrecinctIndex(px, py, sizeInImageScale, precinctsIterationSizes);

                        // No precinct
                        if (!isP) {
                            r += 1;
                            continue;
                        }

                        k = getPrecinctIndex(px, py, sizeInImageScale, precinctsIterationSizes, resolution);

                        // Layers are innermost: the same precinct is returned once per layer, with
                        // l advancing on each call, before r moves to the next resolution.
                        if (l < layersCount) {
                            Packet packet = createPacket(resolution, k, l);
                            l += 1;
                            return packet;
                        }

                        // After all layers processed
                        l = 0;
                        r += 1;
                    }
                    // Each inner counter is reset when its loop ends, so the next position, and
                    // later the next component, starts again from resolution 0 and layer 0.
                    r = 0;
                    px += 1;
                }
                px = 0;
                py += 1;
            }
            py = 0;
            c += 1;
        }

        // Null means every component has been walked.
        return null;
    }

    /**
     * Code blocks are matched by precinctNumber across every subband of the resolution, in subband
     * order and then code-block order. A precinct with no matching blocks adds none.
     */
    @Override
    public Packet createPacket(TileResolution resolution, int precintNumber, int layerNumber) {
        Packet packet = new Packet();
        packet.layerNumber = layerNumber;

        for (TileBand subband : resolution.tileBands) {
            for (CodeBlock codeBlock : subband.codeBlocks) {
                if (codeBlock.precinctNumber == precintNumber) {
                    packet.codeBlocks.add(codeBlock);
                }
            }
        }

        return packet;
    }

    /**
     * Checks whether the position lies on a precinct boundary of the given resolution
     */
    private static boolean hasPrecinctIndex(int px, int py, Rectangle sizeInImageScale, SizeComponentInfo precinctIterationSizes) {

        // Defining the indices
        int posX = px * precinctIterationSizes.minWidth;
        // Positions step by the component's smallest precinct size, so larger precincts are hit
        // only on every second, fourth, and so on, step. For example, with sizes 64 and 128, px 1
        // gives 64, which 128 does not divide, so only the 64-wide resolution matches.
        int posY = py * precinctIterationSizes.minHeight;

        return posX % sizeInImageScale.width == 0 && posY % sizeInImageScale.height == 0;

    }

    /**
     * Converts the full-resolution position into a raster index: the row (posY / height) times the
     * resolution's numPrecinctsWide, plus the column (posX / width). For example, posX 128, posY
     * 64, 64x64 precincts and 3 precincts wide give 1 * 3 + 2 = 5.
     */
    private static int getPrecinctIndex(int px, int py, Rectangle sizeInImageScale, SizeComponentInfo precinctIterationSizes, TileResolution resolution) {
        int posX = px * precinctIterationSizes.minWidth;
        int posY = py * precinctIterationSizes.minHeight;

        // [x,y] position in precincts scale
        int startPrecinctRowIndex = (posY / sizeInImageScale.height) * resolution.precinctInfo.numPrecinctsWide;
        return posX / sizeInImageScale.width + startPrecinctRowIndex;
    }

    /**
     * The scale starts at 1 for the highest resolution (index nDecompLevel) and doubles on each
     * step towards 0. For example, with 2 levels and 32x32 precincts everywhere, resolutions 2, 1
     * and 0 map to 32, 64 and 128, so minWidth is 32.
     */
    private static ImagePrecinctInfo findImagePrecinctInfo(Tile tile) {
        int componentsCount = tile.components.size();
        int mw = Integer.MAX_VALUE;
        int mh = Integer.MAX_VALUE;
        int mnw = 0;
        int mnh = 0;

        SizeComponentInfo[] sizePerComponent = new SizeComponentInfo[componentsCount];

        for (int c = 0; c < componentsCount; c++) {
            TileComponent component = tile.components.get(c);
            int decompositionLevelsCount = tile.cod.nDecompLevel;
            Rectangle[] sizePerResolution = new Rectangle[decompositionLevelsCount + 1];
            int minWidthCurrentComponent = Integer.MAX_VALUE;
            int minHeightCurrentComponent = Integer.MAX_VALUE;
            int maxNumWideCurrentComponent = 0;
            int maxNumHighCurrentComponent = 0;
            int scale = 1;

            for (int r = decompositionLevelsCount; r >= 0; r--) {
                TileResolution tr = component.resolutions.get(r);
                int widthCurrentResolution = scale * tr.precinctInfo.precinctWidth;
                int heightCurrentResolution = scale * tr.precinctInfo.precinctHeight;

                minWidthCurrentComponent = Math.min(minWidthCurrentComponent, widthCurrentResolution);
                minHeightCurrentComponent = Math.min(minHeightCurrentComponent, heightCurrentResolution);
                // The largest precinct counts over this component's resolutions bound px and py in
                // getNextPacket.
                maxNumWideCurrentComponent = Math.max(maxNumWideCurrentComponent, tr.precinctInfo.numPrecinctsWide);
                maxNumHighCurrentComponent = Math.max(maxNumHighCurrentComponent, tr.precinctInfo.numPrecinctsHigh);

                sizePerResolution[r] = new Rectangle(widthCurrentResolution, heightCurrentResolution);
                scale = scale << 1;
            }

            mw = Math.min(mw, minWidthCurrentComponent);
            mh = Math.min(mh, minHeightCurrentComponent);
            mnw = Math.max(mnw, maxNumWideCurrentComponent);
            mnh = Math.max(mnh, maxNumHighCurrentComponent);

            SizeComponentInfo temp = new SizeComponentInfo();

            temp.resolutions = sizePerResolution;
            temp.minWidth = minWidthCurrentComponent;
            temp.minHeight = minHeightCurrentComponent;
            temp.maxNumHigh = maxNumHighCurrentComponent;
            temp.maxNumWide = maxNumWideCurrentComponent;

            sizePerComponent[c] = temp;
        }

        ImagePrecinctInfo ip = new ImagePrecinctInfo();

        ip.components = sizePerComponent;

        return ip;

    }

    /**
     * resolutions is indexed by resolution number, and each rectangle's width and height are in
     * full-resolution units.
     */
    private static class SizeComponentInfo {
        Rectangle[] resolutions;
        int minWidth, minHeight;
        int maxNumWide, maxNumHigh;
    }

    private static class ImagePrecinctInfo {
        SizeComponentInfo[] components;
    }

}
