/*
 * Plain holder of public tile arrays for images, sizes, flags, kinds and positions, with no
 * methods or checks.
 */
import javax.microedition.lcdui.Image;

public final class TileData {
   public Image[][][] tileImages;
   public short[][][] tileWidths;
   public short[][][] tileHeights;
   public int[] sizes;
   public short[][] tiles;
   public byte[][] tileFlags;
   public byte[][] tileKinds;
   public short[][] tileX;
   public short[][] tileY;
}
