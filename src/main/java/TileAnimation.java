/*
 * Builds and draws horizontally scrolling tile layers stacked upward from the floor line. build
 * loads every layer's tiles in one batch, keeps the selected row of each layer, sizes a frame
 * sequence per layer and calls setOffsets to record the selected rows and y positions. shuffle
 * fills the sequences with random frame numbers, and draw tiles each layer across the screen from
 * them. All three share the seven-slot data array, so build must run before draw or shuffle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation {
    // Slots of the returned data: 0 tile widths, 1 tile heights, 2 layer y positions,
    // 3 frames per layer [row][column], 4 frame sequences, 5 flags, 6 selected row per layer.
    public static final Object[] build(int[] startIndexes, int[] rowCounts, int[] scrollRows, int[] columnCounts, boolean[] loopLastFrameFlags) {
        int length = startIndexes.length;
        Object[] data = new Object[7];

        data[0] = new int[length];
        data[1] = new int[length];
        data[2] = new int[length];
        data[3] = new Image[length][][];
        data[4] = new int[length][];
        data[5] = loopLastFrameFlags;

        int totalTiles = 0;
        for (int i = 0; i < length; i++) {
            totalTiles += rowCounts[i] * columnCounts[i];
        }

        // Images load as one contiguous run starting at the first layer's index, so layers must
        // lie back to back in resource order; the count is the sum of rows times columns.
        Image[] sourceImages = ResourceLoader.loadImages(null, startIndexes[0], totalTiles, 0, true);

        for (int row = 0; row < length; row++) {
            // Position of this layer within the batch, e.g. start indexes 10 and 16 put the second
            // layer at offset 6.
            int imageOffset = startIndexes[row] - startIndexes[0];
            int rows = rowCounts[row];
            int columns = columnCounts[row];
            Image[][] tileFrames = new Image[rows][columns];

            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    // With scroll rows given, only the chosen row of each layer keeps its images
                    // and the other rows stay null.
                    if (scrollRows == null || y == scrollRows[row]) {
                        tileFrames[y][x] = sourceImages[imageOffset + y * columns + x];
                    }
                }
            }

            // The layer's first image sets its tile width; the sequence gets one entry per tile
            // across 800 pixels, e.g. width 32 gives 25, and holds frame 0 until shuffle runs.
            int tileWidth = sourceImages[imageOffset].getWidth();
            ((int[]) data[0])[row] = tileWidth;
            ((Image[][][]) data[3])[row] = tileFrames;
            ((int[][]) data[4])[row] = new int[800 / tileWidth];
        }

        setOffsets(data, scrollRows);
        return data;
    }

    public static final void draw(Object[] data, Graphics graphics, int scrollX) {
        // Layers are drawn from last to first, so layer 0 at the floor is painted last.
        for (int row = ((int[]) data[0]).length - 1; row >= 0; row--) {
            int rowIndex = ((int[]) data[6])[row];
            Image[] rowFrames = ((Image[][][]) data[3])[row][rowIndex];
            int[] sequence = ((int[][]) data[4])[row];
            int y = ((int[]) data[2])[row];
            // Scroll 70 with width 32 gives start -6 and sequence index 2, so the partly scrolled
            // tile is cut at the left edge.
            int startX = -(scrollX % ((int[]) data[0])[row]);
            int sequenceIndex = scrollX / ((int[]) data[0])[row];

            for (int x = startX; x < GameScreen.screenWidth; x += ((int[]) data[0])[row]) {
                // Anchor 20 is TOP | LEFT.
                graphics.drawImage(rowFrames[sequence[sequenceIndex]], x, y, 20);
                // The index wraps at the sequence length, so the pattern repeats.
                sequenceIndex = (sequenceIndex + 1) % (800 / ((int[]) data[0])[row]);
            }
        }
    }

    public static final void shuffle(Object[] data) {
        for (int row = 0; row < ((int[]) data[0]).length; row++) {
            int[] sequence = ((int[][]) data[4])[row];
            int rowIndex = ((int[]) data[6])[row];
            int frameCount = ((Image[][][]) data[3])[row][rowIndex].length;
            boolean loopAtEdge = ((boolean[]) data[5])[row];
            boolean edgeUsed = false;

            for (int i = 0; i < sequence.length; i++) {
                int nextFrame = RandomUtil.nextRandom(frameCount);

                // A frame equal to its left neighbour is bumped by one, avoiding immediate repeats
                // when the row has two or more frames.
                if (i > 0 && nextFrame == sequence[i - 1]) {
                    nextFrame = (nextFrame + 1) % frameCount;
                }

                // When the layer's flag is set, frame 1 may appear once per sequence; later picks
                // of it become frame 2, or 0 when there are only two frames.
                if (loopAtEdge && nextFrame == 1) {
                    if (!edgeUsed) {
                        edgeUsed = true;
                    } else {
                        nextFrame = (nextFrame + 1) % frameCount;
                    }
                }

                sequence[i] = nextFrame;
            }
        }
    }

    public static final void setOffsets(Object[] data, int[] scrollRows) {
        if (scrollRows != null) {
            // These rows become the selected row per layer that draw and shuffle read.
            data[6] = scrollRows;

            for (int row = 0; row < scrollRows.length; row++) {
                int rowOffset = scrollRows[row];
                // Height comes from the first frame of the selected row; row 0 sits at the floor
                // and each later layer sits above the previous by its own height, e.g. floor 200
                // with heights 40 and 30 gives y 200 and 170.
                int height = ((Image[][][]) data[3])[row][rowOffset][0].getHeight();
                ((int[]) data[1])[row] = height;
                ((int[]) data[2])[row] = row == 0 ? GameScreen.floorY : ((int[]) data[2])[row - 1] - height;
            }
        }
    }
}
