/*
 * Returns one tile's packets in position-component-resolution-layer order, one per getNextPacket
 * call. Its loop counters are kept in fields, so each call resumes where the previous one
 * returned. Unlike CPRL, one position grid serves all components: its step is the smallest scaled
 * precinct size over every component and resolution, and its extent is the largest precinct count.
 * A resolution contributes only at grid positions that land on one of its precinct corners, and
 * its packet collects the matching code blocks from all its subbands.
 */
package com.fenrevia.image.jpeg2000;

/**
 * Implementation of position-component-resolution-layer progression order.
 */
public class PCRL implements Progression {

    Tile tile;
    final int layersCount;
    final int componentsCount;
    final PrecinctSizeInfo precinctsSizes;
    /**
     * Both fields refer to the same object. Per-component sizes come from its components array,
     * while the grid step and extent come from its tile-wide minimum and maximum fields.
     */
    final PrecinctSizeInfo precinctsIterationSizes;
    private final int maxNL;

    // Changing variables
    int l; // layer index
    int r; // resolution index
    int c; // component index
    int px, py; // position indices

    public PCRL(Info info, int tileIndex) {

        SIZ siz = info.siz;
        tile = info.tilesMap.get(tileIndex);
        layersCount = tile.cod.nLayers;
        componentsCount = siz.Csiz;
        maxNL = tile.cod.nDecompLevel;
        // componentsCount and maxNL must be assigned before this call, because the method reads
        // them to size its arrays.
        precinctsSizes = getPrecinctSizesInImageScale(tile, maxNL);
        precinctsIterationSizes = precinctsSizes;
    }

    @Override
    public Packet getNextPacket() {

        // The loops nest py, then px, then component, then resolution, and the layer advances by
        // one per returned packet. After the last position, every call returns null.
        while (py < precinctsIterationSizes.maxNumHigh) {
            while (px < precinctsIterationSizes.maxNumWide) {
                while (c < componentsCount) {
                    TileComponent component = tile.components.get(c);
                    while (r <= maxNL) {
                        TileResolution resolution = component.resolutions.get(r);
                        // Holds the width and height of this resolution's precincts in
                        // full-resolution units.
                        int[] sizeInImageScale = precinctsSizes.components[c].resolutions[r];
                        int k = getPrecinctIndexIfExist(px, py, sizeInImageScale, precinctsIterationSizes, resolution);

                        // No precinct
                        if (k == -1) {
                            r ++;
                            continue;
                        }

                        // The same precinct is returned once per layer before r advances.
                        if (l < layersCount) {
                            Packet packet = createPacket(resolution, k, l);
                            l ++;
                            return packet;
                        }

                        // After all layers processed
                        l = 0;
                        r ++;
                    }
                    // Resetting r and then c when their loops end starts the next component, and
                    // then the next position, from resolution 0.
                    r = 0;
                    c ++;
                }
                c = 0;
                px ++;
            }
            px = 0;
            py ++;
        }
        return null;
    }

    @Override
    public Packet createPacket(TileResolution resolution, int precintNumber, int layerNumber) {
        // Gathers the code blocks whose precinctNumber matches from every subband of the
        // resolution, in subband order.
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
     * Defines maximal offets per precinct for each resolution for every component in tile and returns indices of
     * maximal and minimal precinct for each pair of component and resolution
     */
    private PrecinctSizeInfo getPrecinctSizesInImageScale(Tile tile, int maxNL) {
        // The scale doubles from the highest resolution down to 0, converting each precinct size
        // to full-resolution units. Per-component values go into each SizeComponent, and the
        // running minima and maxima over all components become the tile-wide grid.
        int minWidth = Integer.MAX_VALUE;
        int minHeight = Integer.MAX_VALUE;
        int maxNumWide = 0;
        int maxNumHigh = 0;

        SizeComponent[] sizePerComponent = new SizeComponent[componentsCount];

        for (int cc = 0; cc < componentsCount; cc++) {
            TileComponent component = tile.components.get(cc);
            int[][] sizePerResolution = new int[maxNL + 1][2];
            int minWidthCurrentComponent = Integer.MAX_VALUE;
            int minHeightCurrentComponent = Integer.MAX_VALUE;
            int maxNumWideCurrentComponent = 0;
            int maxNumHighCurrentComponent = 0;
            int scale = 1;

            for (int rr = maxNL; rr >= 0; rr--) {
                TileResolution tr = component.resolutions.get(rr);
                int wcr = scale * tr.precinctInfo.precinctWidth;
                int hcr = scale * tr.precinctInfo.precinctHeight;

                minWidthCurrentComponent = Math.min(minWidthCurrentComponent, wcr);
                minHeightCurrentComponent = Math.min(minHeightCurrentComponent, hcr);
                maxNumWideCurrentComponent = Math.max(maxNumWideCurrentComponent, tr.precinctInfo.numPrecinctsWide);
                maxNumHighCurrentComponent = Math.max(maxNumHighCurrentComponent, tr.precinctInfo.numPrecinctsHigh);

                sizePerResolution[rr][0] = wcr;
                sizePerResolution[rr][1] = hcr;
                scale = scale << 1;
            }

            minWidth = Math.min(minWidth, minWidthCurrentComponent);
            minHeight = Math.min(minHeight, minHeightCurrentComponent);
            maxNumWide = Math.max(maxNumWide, maxNumWideCurrentComponent);
            maxNumHigh = Math.max(maxNumHigh, maxNumHighCurrentComponent);

            sizePerComponent[cc] = new SizeComponent();
            sizePerComponent[cc].resolutions = sizePerResolution;
            sizePerComponent[cc].minWidth = minWidthCurrentComponent;
            sizePerComponent[cc].minHeight = minHeightCurrentComponent;
            sizePerComponent[cc].maxNumWide = maxNumWideCurrentComponent;
            sizePerComponent[cc].maxNumHigh = maxNumHighCurrentComponent;
        }

        PrecinctSizeInfo ps = new PrecinctSizeInfo();

        ps.components = sizePerComponent;
        ps.minWidth = minWidth;
        ps.minHeight = minHeight;
        ps.maxNumWide = maxNumWide;
        ps.maxNumHigh = maxNumHigh;

        return ps;

    }

    /**
     * Returns -1 when the grid position is not a precinct corner of this resolution; otherwise it
     * returns row * numPrecinctsWide + column. For example, with step 32, px 2, py 1, 64x32
     * precincts and 4 wide: posX 64 and posY 32 both divide, so the index is (32 / 32) * 4 + 64 /
     * 64 = 5.
     */
    private int getPrecinctIndexIfExist(int px, int py, int[] sizeInImageScale, PrecinctSizeInfo psi, TileResolution tr) {
        int posX = px * psi.minWidth;
        int posY = py * psi.minHeight;

        if (posX % sizeInImageScale[0] == 0 && posY % sizeInImageScale[1] == 0) {
            int startPrecinctRowIndex = (posY / sizeInImageScale[1]) * tr.precinctInfo.numPrecinctsWide;
            return posX / sizeInImageScale[0] + startPrecinctRowIndex;
        }
        return -1;
    }
}
