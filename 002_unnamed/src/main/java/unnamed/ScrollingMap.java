/*
 * Draws a wrapping tile map through an off-screen buffer one tile larger than the view, redrawing
 * only buffer cells whose tile changed. setViewSize must run first to build the buffer and cache;
 * setMap then loads a map and scrollTo moves the view. draw copies the buffer to the screen in up
 * to four pieces because the buffer is used circularly. The map wraps both ways, so scrolling past
 * an edge shows the opposite side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map of 8x8 tiles drawn through a wrap-around buffer.
 */
public final class ScrollingMap {

    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Tile byte last drawn into each buffer cell, stored row by row; -1 forces a draw.
     */
    public byte cache[];

    public int mapWidth;
    public int mapHeight;

    public byte tiles[];
    public Image tileset;
    public int tilesPerRow;

    public Image buffer;
    public Graphics bufferGraphics;
    public int bufWidthTiles;
    public int bufHeightTiles;
    /**
     * Map tile at the view's top-left corner.
     */
    public int tileX;
    public int tileY;
    /**
     * Buffer column and row that hold that tile; the buffer wraps at this point.
     */
    public int offsetTileX;
    public int offsetTileY;

    public ScrollingMap() {
    }

    public final void setViewSize(int width, int height) {
        scrollX = scrollY = 0;
        viewWidth = width;
        viewHeight = height;
        // The spare tile covers the partial tiles during fine scrolling; for example, a 128x128
        // view gets 17x17 tiles and a 130-wide view gets 18 columns.
        bufWidthTiles = viewWidth / 8 + (viewWidth % 8 != 0 ? 2 : 1);
        bufHeightTiles = viewHeight / 8 + (viewHeight % 8 != 0 ? 2 : 1);
        cache = new byte[bufWidthTiles * bufHeightTiles];
        buffer = Image.createImage(bufWidthTiles * 8, bufHeightTiles * 8);
        bufferGraphics = buffer.getGraphics();
    }

    public final void setMap(byte map[], int mapTilesX, int mapTilesY, Image tileImage, int tilesInRow) {
        tiles = map;
        mapWidth = mapTilesX;
        mapHeight = mapTilesY;
        tileset = tileImage;
        tilesPerRow = tilesInRow;
        tileX = 0;
        tileY = 0;
        offsetTileX = 0;
        offsetTileY = 0;
        // Clearing the cache forces every cell to be drawn for the new map.
        for (int idx = 0; idx < cache.length; idx++)
            cache[idx] = -1;
        redrawDirtyTiles();
    }


    public final void scrollTo(int nx, int ny) {
        // Coordinates wrap into the map; for example, -8 on a 32-tile-wide map becomes 248.
        for (; nx < 0; nx += mapWidth * 8) ;
        for (; ny < 0; ny += mapHeight * 8) ;
        for (; nx >= mapWidth * 8; nx -= mapWidth * 8) ;
        for (; ny >= mapHeight * 8; ny -= mapHeight * 8) ;
        scrollX = nx;
        scrollY = ny;
        tileX = scrollX / 8;
        tileY = scrollY / 8;
        // Because cells are reused circularly, a one-tile scroll changes only the cells of the new
        // row or column.
        offsetTileX = (scrollX / 8) % bufWidthTiles;
        offsetTileY = (scrollY / 8) % bufHeightTiles;
        redrawDirtyTiles();
    }

    private void redrawDirtyTiles() {
        int idx = 0;
        bufferGraphics.setClip(0, 0, bufWidthTiles * 8, bufHeightTiles * 8);
        // Cell column c holds map column tileX + c - offsetTileX when c >= offsetTileX, and the
        // column bufWidthTiles further on otherwise, so tx starts at cell 0's column; rows follow
        // the same rule. With 17 columns, tileX 20 and offsetTileX 3, cells 0-2 show columns 34-36
        // and cells 3-16 show 20-33.
        int tx = tileX + (bufWidthTiles - offsetTileX);
        int ty = tileY + (bufHeightTiles - offsetTileY);
        if (ty < 0)
            ty += mapHeight;
        if (ty >= mapHeight)
            ty -= mapHeight;
        if (tx < 0)
            tx += mapWidth;
        if (tx >= mapWidth)
            tx -= mapWidth;
        for (int y = 0; y < bufHeightTiles; y++) {
            // At the wrap row, ty steps back by the buffer height to reach tileY.
            if (y == offsetTileY) {
                ty -= bufHeightTiles;
                if (ty < 0)
                    ty += mapHeight;
            }
            // Each row is drawn in two passes: the columns before the wrap point, then the rest
            int tx2 = 0;
            int xEnd = offsetTileX;
            for (int pass = 0; pass < 2; pass++) {
                for (; tx2 < xEnd; tx2++) {
                    int mapTile = ty * mapWidth + tx;
                    tx++;
                    if (tx >= mapWidth)
                        tx -= mapWidth;
                    // idx walks the cache in the same row-major order as the cells.
                    if (cache[idx++] != tiles[mapTile]) {
                        int t = tiles[mapTile];
                        cache[idx - 1] = (byte) t;
                        // Tile numbers are unsigned bytes, 0 to 255, laid out tilesPerRow to a row
                        // in the tileset.
                        if (t < 0)
                            t += 256;
                        bufferGraphics.setClip(tx2 * 8, y * 8, 8, 8);
                        bufferGraphics.drawImage(tileset, tx2 * 8 - (t % tilesPerRow) * 8,
                                y * 8 - (t / tilesPerRow) * 8, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // After the first pass tx steps back a buffer width to tileX, so over a whole row
                // it returns to its starting column.
                if (pass == 0) {
                    tx -= bufWidthTiles;
                    if (tx < 0)
                        tx += mapWidth;
                    xEnd = bufWidthTiles;
                    continue;
                }
                ty++;
                if (ty >= mapHeight)
                    ty -= mapHeight;
            }

        }
    }

    public final void draw(Graphics g) {
        int scrollTileOffsetX = scrollX % 8;
        int scrollTileOffsetY = scrollY % 8;
        // The view begins at cell offsetTileX plus the fine offset; viewXCut is the screen width
        // filled by the buffer's right part, and the rest shows the buffer from its left edge.
        // Example: view 128, 17 columns, scrollX 165 gives offsetTileX 3 and fine 5, so screen
        // 0-106 shows buffer x 29 onward and 107-127 shows buffer x 0-20.
        int viewXCut = (bufWidthTiles - offsetTileX) * 8 - scrollTileOffsetX;
        int viewYCut = (bufHeightTiles - offsetTileY) * 8 - scrollTileOffsetY;
        int viewXCutW = viewWidth - viewXCut;
        int viewYCutH = viewHeight - viewYCut;
        int dx = -offsetTileX * 8 - scrollTileOffsetX;
        int dy = -offsetTileY * 8 - scrollTileOffsetY;
        // On an axis with no wrap, one piece covers the view, since the spare tile absorbs the
        // fine offset.
        if (offsetTileY == 0) {
            if (offsetTileX == 0) {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(buffer, dx, dy, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(0, 0, viewXCut, viewHeight);
                g.drawImage(buffer, dx, dy, Graphics.LEFT | Graphics.TOP);
                g.setClip(viewXCut, 0, viewXCutW, viewHeight);
                g.drawImage(buffer, viewXCut, dy, Graphics.LEFT | Graphics.TOP);
            }
        } else if (offsetTileX == 0) {
            g.setClip(0, 0, viewWidth, viewYCut);
            g.drawImage(buffer, dx, dy, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, viewYCut, viewWidth, viewYCutH);
            g.drawImage(buffer, dx, viewYCut, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(0, 0, viewXCut, viewYCut);
            g.drawImage(buffer, dx, dy, Graphics.LEFT | Graphics.TOP);
            g.setClip(viewXCut, 0, viewXCutW, viewYCut);
            g.drawImage(buffer, viewXCut, dy, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, viewYCut, viewXCut, viewYCutH);
            g.drawImage(buffer, dx, viewYCut, Graphics.LEFT | Graphics.TOP);
            g.setClip(viewXCut, viewYCut, viewXCutW, viewYCutH);
            g.drawImage(buffer, viewXCut, viewYCut, Graphics.LEFT | Graphics.TOP);
        }
    }

}
