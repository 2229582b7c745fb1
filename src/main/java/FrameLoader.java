/*
 * Loads packed frame tables, then builds sprite tile sets from image resources in four stages.
 * loadFrames must run first: it fills frameIndices and leaves frameCount holding the last group's
 * count, which loadSprites uses as its number of image sets. loadSprites decodes each image range
 * at several scales, binds sprite ids to those images, groups sprites into positioned tiles, and
 * groups tiles into TileData sets. Later stages share the arrays of earlier ones by reference
 * instead of copying them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FrameLoader {
  /**
   * frameData[n][j][i] holds one byte per size row j and frame i of group n, and frameIndices[n]
   * holds that group's packed image ranges.
   */
  public static byte[][][] frameData;
  public static int[][] frameIndices;
  /**
   * Both are overwritten for each group read, so after loadFrames they describe only the last
   * group.
   */
  public static int frameCount,
                    frameSizeCount;
   
  public static final void loadFrames(DataInputStream in) {
    try {
      int count = in.readShort();
      int i, j;

      frameData = new byte[count][][];
      frameIndices = new int[count][];
                  
      for (int n = 0; n < count; n++) {
        frameCount = in.readByte();
        int[] currFrames = new int[frameCount];
                  
        frameIndices[n] = currFrames;
        for (j = 0; j < frameCount; j++) {
          // Each int packs an inclusive image range, with the start in the high 16 bits and the
          // end in the low 16, as decoded in loadSprites.
          currFrames[j] = in.readInt();
        }
        
        frameSizeCount = in.readByte();
        frameData[n] = new byte[frameSizeCount][frameCount];
        for (j = 0; j < frameSizeCount; j++) {
          for (i = 0; i < frameCount; i++) {
            frameData[n][j][i] = in.readByte();
            // Each stored byte is followed by one that is read and discarded.
            in.readByte();
          }
        }
      }
      // The stream is closed only when every group was read; an IOException stops reading and
      // leaves the later groups null.
      in.close();
    }
    catch (IOException e) {}
  }
  
  /**
   * sizes holds percentages, and each image is kept at sizes.length + 1 scales, slot 0 being the
   * original.
   */
  public static final TileData[] loadSprites(int idx, int obfScheme, int[] sizes) {
    int i,
        j,
        k,
        imgSet,
        sizeCount = sizes.length + 1;
    TileData[] ret = null;
    Image[][][] sprites = new Image[frameCount][][];
    // A key is fetched only for a non-zero obfScheme, and each image's bytes then pass through
    // ImageDecoder.embedPayload before decoding.
    byte[] key = obfScheme == 0 ? null : ResourceLoader.getBytes(6, obfScheme);
    DataInputStream in;
    
    // Load image files
    for (imgSet = 0; imgSet < frameCount; imgSet++) {
      System.gc();
      k = frameIndices[idx][imgSet];
      // Example: 0x0003000A gives startIdx 3, endIdx 10 and imgCount 8, loaded from resources 145
      // to 152.
      int startIdx = k >>> 16,
          endIdx = k & 0xFFFF,
          imgCount = endIdx + 1 - startIdx;
      Object[] imgData;

      BaseScreen.setStatusText(StringTable.getString(6), imgCount);
      imgData = ResourceLoader.loadObjects(null, 1, 142 + startIdx, imgCount, true);
      BaseScreen.setStatusText(StringTable.getString(7), imgCount);
      
      sprites[imgSet] = new Image[imgCount][sizeCount];
      for (i = 0; i < imgCount; i++) {
        byte[] data = (byte[])imgData[i];

        if (key != null) {
          ImageDecoder.embedPayload(data, key);
        }
        createScaledImages(data, sprites[imgSet][i], sizes);
        BaseScreen.advanceCounter();
      }
    }
    System.gc();
    
    try {
      // Each idx uses three consecutive data streams, read in order: sprites, tiles, tile sets.
      int heapIdx = 9 + idx * 3;
      
      // Associate sub-images to images to create complete sprites
      in = new DataInputStream(ResourceLoader.getDataStream(5, heapIdx));
      int sprCount = in.readShort();
      short[] sprIds = new short[sprCount];
      byte[] sprFlags = new byte[sprCount],
             sprIdxs = new byte[sprCount];
      Image[][] sprData = new Image[sprCount][sizeCount];
      short[][] sprWidths = new short[sprCount][sizeCount],
                sprHeights = new short[sprCount][sizeCount];

      BaseScreen.setStatusText(StringTable.getString(5), sprCount);
      for (i = 0; i < sprCount; i++) {
        BaseScreen.advanceCounter();
        // j is a global image number; the loop finds the image set whose range holds it and keeps
        // that set's index.
        j = in.readShort();
        sprIds[i] = (short)j;
        sprFlags[i] = in.readByte();
        for (k = 0; k < frameCount; k++) {
          int startIdx = frameIndices[idx][k] >>> 16,
              endIdx = frameIndices[idx][k] & 0xFFFF;

          // An id outside every range keeps null images, zero sizes and set index 0.
          if (j >= startIdx && j <= endIdx) {
            sprIdxs[i] = (byte)k;
            Image[] scaledImgs = sprites[k][j - startIdx];
            
            for (int m = 0; m < sizeCount; m++) {
              Image imgAtScale = scaledImgs[m];

              sprData[i][m] = imgAtScale;
              // Scales skipped by createScaledImages are null here and get width and height 0.
              sprWidths[i][m] = imgAtScale == null
                ? 0
                : (short)imgAtScale.getWidth();
              sprHeights[i][m] = imgAtScale == null
                ? 0
                : (short)imgAtScale.getHeight();
            }
            break;
          }
        }
      }
      in.close();
      System.gc();
      
      // Create tiles from several sprites
      in = new DataInputStream(ResourceLoader.getDataStream(5, heapIdx + 1));
      int tileCount = in.readShort();
      short[][] tileSpriteIds = new short[tileCount][];
      byte[][] tileSpriteFlags = new byte[tileCount][],
               tileSpriteIdxs = new byte[tileCount][];
      Image[][][] tileSpriteData = new Image[tileCount][][];
      short[][][] tileSpriteWidths = new short[tileCount][][],
                  tileSpriteHeights = new short[tileCount][][];
      short[][] tileSpritePosX = new short[tileCount][],
                tileSpritePosY = new short[tileCount][];
          
      BaseScreen.setStatusText(StringTable.getString(8), tileCount);
      for (i = 0; i < tileCount; i++) {
        int parts;

        BaseScreen.advanceCounter();
        parts = in.readByte();
        tileSpriteIds[i] = new short[parts];
        tileSpriteFlags[i] = new byte[parts];
        tileSpriteIdxs[i] = new byte[parts];
        tileSpriteData[i] = new Image[parts][sizeCount];
        tileSpriteWidths[i] = new short[parts][sizeCount];
        tileSpriteHeights[i] = new short[parts][sizeCount];
        tileSpritePosX[i] = new short[parts];
        tileSpritePosY[i] = new short[parts];
        for (j = 0; j < parts; j++) {
          // k indexes the sprite table read above, not a sprite id; the tile shares that sprite's
          // image and size arrays.
          k = in.readShort();
          tileSpriteIds[i][j] = sprIds[k];
          tileSpriteWidths[i][j] = sprWidths[k];
          tileSpriteHeights[i][j] = sprHeights[k];
          tileSpriteFlags[i][j] = sprFlags[k];
          tileSpriteIdxs[i][j] = sprIdxs[k];
          tileSpriteData[i][j] = sprData[k];
          tileSpritePosX[i][j] = in.readShort();
          tileSpritePosY[i][j] = in.readShort();
        }
      }
      in.close();
      System.gc();
      
      // Create the actual tile datasets                    
      in = new DataInputStream(ResourceLoader.getDataStream(5, heapIdx + 2));
      int setCount = in.readShort();
      ret = new TileData[setCount];
      BaseScreen.setStatusText(StringTable.getString(4), setCount);
      for (i = 0; i < setCount; i++) {
        TileData setData;

        BaseScreen.advanceCounter();
        setData = ret[i] = new TileData();
        // j counts the tiles in this set; each entry is a tile index followed by a short kept in
        // sizes.
        j = in.readShort();
        setData.tiles = new short[j][];
        setData.tileFlags = new byte[j][];
        setData.tileKinds = new byte[j][];
        setData.tileImages = new Image[j][][];
        setData.tileWidths = new short[j][][];
        setData.tileHeights = new short[j][][];
        setData.tileX = new short[j][];
        setData.tileY = new short[j][];
        setData.sizes = new int[j];
        for (k = 0; k < j; k++) {
          int elemIdx = in.readShort();

          setData.tiles[k] = tileSpriteIds[elemIdx];
          setData.tileFlags[k] = tileSpriteFlags[elemIdx];
          setData.tileKinds[k] = tileSpriteIdxs[elemIdx];
          setData.tileImages[k] = tileSpriteData[elemIdx];
          setData.tileWidths[k] = tileSpriteWidths[elemIdx];
          setData.tileHeights[k] = tileSpriteHeights[elemIdx];
          setData.tileX[k] = tileSpritePosX[elemIdx];
          setData.tileY[k] = tileSpritePosY[elemIdx];
          setData.sizes[k] = in.readShort();
        }
      }
      in.close();
    }
    catch (IOException e) {}
    // After an IOException ret is null if the set table was never allocated, otherwise it holds
    // the sets read so far and nulls after them.
    return ret;
  }
  
  private static void createScaledImages(byte[] data, Image[] sprites, int[] sizes) {
    Image imgAt100 = Image.createImage(data, 0, data.length);
    int newWidth, newHeight;
    byte[] tmp;

    sprites[0] = imgAt100;
    for (int i = 0; i < sizes.length; i++) {
      int sizeMillis = sizes[i];

      // Percent scaling, rounded to the nearest pixel and at least 1
      newWidth = (sizeMillis * imgAt100.getWidth() + 50) / 100;
      // Example: width 37 at 50 gives (1850 + 50) / 100 = 19; width 1 at 40 gives 0, raised to 1
      // here.
      if (newWidth == 0) {
        newWidth = 1;
      }
      newHeight = (sizeMillis * imgAt100.getHeight() + 50) / 100;
      if (newHeight == 0) {
        newHeight = 1;
      }
      // A scale that comes out at 1 by 1 pixel is not built, so its slot stays null.
      if (newWidth <= 1 && newHeight <= 1) {
        continue;
      }

      tmp = ImageDecoder.rebuildImage(data, newWidth, newHeight);
      sprites[i + 1] = Image.createImage(tmp, 0, tmp.length);
    }
  }
}
