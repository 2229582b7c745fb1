import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * This is Resource Loader class. It is responsible for dealing with resources
 * (like picture, MIDI, etc...), you can load new resources DYNAMICALLY using
 * this class instead of loading them in memory at initialize phase.
 */
public final class ResourceLoader
{
    // All known extensions in this game.
    public static final String[] extensions = { null, ".png", ".mid",
            null, null, ".dat", ".plt", ".gtf", ".mmf",
            ".mp3", ".wav", ".qcp", ".ott" };

    // Class used to look up resource streams
    private static Class resourceClass;

    // 資源的快取.
    private static Object[][] resourceCache;

    // 各種資源的數量
    private static int[] resourceCounts;

    // 旗標各位元的意義:
    // 2 (0x02): 需要自獨立檔載入.
    // 4 (0x04): 需要預先載入.
    // 8 (0x08): 已經載入了.
    // 32 (0x20): 以位元組儲存的圖片.
    // 64 (0x40): 需要自大檔載入.
    private static byte[] resourceFlags;

    // (使用在大檔的) 各類資源的起始點.
    private static int[][] resourceOffsets = null;

    // (使用在大檔的) 資源所在的大檔編號.
    private static byte[][] resourcePacks = null;

    // 最近載入大檔的編號.
    private static int lastPack = 2;

    // 目前讀取的位元組.
    private static int bytesRead = 0;

    // 是否為批次載入的.
    private static boolean batchActive = true;

    // 各類資源的起始點.
    private static int[] resourceBase;

    // 在 preloadAll() 內指到目前載入過了幾個檔
    private static int progress = 0;

    // Used to pause preload()
    private static Object lock = new Object();

    // Used to pause preload()
    private static boolean paused = false;

    // MIDlet to notify
    private static GameMidlet listener;

    // Initialize Resource Loader
    public static final void initialize(GameMidlet callback)
    {
        // Initialize
        listener = callback;
        // All resource paths below are absolute ("/..."), looked up through this class.
        resourceClass = callback.getClass();

        // 取得 ResourceData.counts 的資源數量.
        resourceCounts = ResourceData.counts;

        // 取得旗標陣列.
        resourceFlags = ResourceData.flags;

        // 配置緩衝區的記憶空間.
        int t = resourceCounts.length, c = 0;
        // Row 0 of the cache is never used; resourceBase[0] holds the total count.
        resourceCache = new Object[t][];
        resourceBase = new int[t];

        // 配置各類資源的空間.
        for (int i = 1; i < t; ++i)
        {
            // 資源的數量.
            int tc = resourceCounts[i];

            // A type with a count of 0 keeps a null cache row, so looking up any id of that type
            // throws.
            if (tc > 0)
            {
                // For counts {x, 3, 2}: resourceBase[1] = 0, resourceBase[2] = 3 and
                // resourceBase[0] = 5. A resource's flag sits at resourceBase[type] + id.
                resourceCache[i] = new Object[tc];
            }

            // 配置各類資源在陣列中的起始點.
            resourceBase[i] = c;

            // 推進起始點.
            c += tc;
        }

        // 資源總數存於索引 0.
        resourceBase[0] = c;
    }

    /**
     * Preload all resources in game
     */
    private static int preloadAll() throws IOException, RecordStoreException
    {
        // Walks every flag once in type order and loads those marked for preloading. Unmarked or
        // loaded entries still advance progress, so it ends at resourceBase[0].
        try
        {
            // cr: 資源種類; cs: 旗標陣列中的索引.
            int cr = 1, cs = 0;

            // cs advances with i, so it always equals resourceBase[cr] + i.
            for (int t = resourceCounts.length; cr < t; ++cr)
            {
                // 數量在 resourceCounts; 旗標 base 位址在 resourceBase.
                for (int i = 0, li = resourceCounts[cr]; i < li; ++cs, ++i)
                {
                    // 需要在這裡停在程式嗎?
                    waitWhilePaused();

                    // 取出旗標.
                    byte flags = resourceFlags[cs];

                    // 有旗標且尚未載入.
                    if (flags != 0 && (flags & 8) == 0)
                    {
                        // 需要預先載入.
                        if ((flags & 4) != 0)
                        {
                            // i 就是該種類內的編號.
                            if ((flags & 2) != 0)
                            {
                                // 自獨立檔載入.
                                loadResource(cr, i);
                            }
                            else if ((flags & 64) != 0)
                            {
                                // 自大檔中載入.
                                loadPackResource(cr, i);
                            }
                        }

                        // 通知目前進度.
                        GameMidlet.forwardTick(++progress, resourceBase[0]);

                        // Lets other threads run between loads.
                        Thread.yield();
                    }
                    else
                    {
                        // The preload progress should count 100%
                        ++progress;
                    }
                }
            }
        }
        finally
        {
            // 保證大檔必須跟著關閉.
            closePack(null);
        }

        return 0;
    }

    /**
     * This method is used to pause/resume preload thread
     */
    private static void waitWhilePaused()
    {
        // Polls every 100 ms. The lock only guards reading paused; nothing is notified.
        while (true)
        {
            synchronized (lock)
            {
                if (!paused)
                {
                    break;
                }
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // It's ok if this happens
            }
        }
    }

    /**
     * Close resource pack.
     */
    private static void closePack(OutputStream out)
    {
        // Close stream
        try
        {
            // Ends any batch, so the next pack load closes its stream after reading.
            if (packStream != null)
            {
                packStream.close();
            }
        }
        catch (Exception e)
        {
        }

        // 釋放參考, 讓 GC 可以回收.
        packStream = null;
        packData = null;

        // 結束批次.
        batchActive = false;
    }

    /**
     * 一次載入大量的物件.
     */
    public static final Object[] loadObjects(Object[] objs, int res, int id,
            int amount, boolean free)
    {
        // Keeps the pack stream open between consecutive pack loads. It is cleared before the last
        // item, so that load closes the stream.
        if (objs == null)
        {
            objs = new Object[amount];
        }

        // 需要記得告知為批次中.
        batchActive = true;

        for (int i = 0; i < amount; ++i)
        {
            // Check for pause condition
            waitWhilePaused();

            // 最後一個時, 將批次終止.
            if (i == amount - 1)
            {
                batchActive = false;
            }

            // Drops the old reference first, so it can be collected before the new data is
            // allocated.
            objs[i] = null;

            // 適當的呼叫.
            objs[i] = ResourceLoader.getBytes(res, id);

            if (free)
            {
                // With free set, the cache entry is cleared, but the returned array keeps the
                // object.
                unload(res, id);
            }

            ++id;

            Thread.yield();
            // Reports i, not i + 1, so the last tick is amount - 1 of amount.
            GameMidlet.forwardTick(i, amount);
        }

        return objs;
    }

    /**
     * 一次載入大量的圖檔.
     */
    public static final Image[] loadImages(Image[] imgs, int resId,
            int resAmount, int opt, boolean free)
    {
        // Loads resAmount consecutive images from resId, all with the same palette opt.
        if (imgs == null)
        {
            imgs = new Image[resAmount];
        }

        // 需要記得告知為批次中.
        batchActive = true;

        for (int i = 0; i < resAmount; ++i)
        {
            // Check for pause condition
            waitWhilePaused();

            // 最後一個時, 將批次終止.
            if (i == resAmount - 1)
            {
                batchActive = false;
            }

            imgs[i] = null;

            // 適當的呼叫.
            imgs[i] = ResourceLoader.loadImage(resId, opt);

            if (free)
            {
                unload(1, resId);
            }

            ++resId;

            Thread.yield();
            GameMidlet.forwardTick(i, resAmount);
        }

        return imgs;
    }

    /**
     * Load image by specified Image ID and optionally apply the given skin
     * 
     * @param id
     *            16 bit Image ID, 16 bit Skin ID
     * @return loaded image
     */
    public static final Image getImage(int id)
    {
        if (id == -1)
        {
            return null;
        }
        else
        {
            // Low 16 bits pick the image and high 16 bits the palette, for example 0x00030005
            // gives image 5 with palette 3. The shift keeps the sign.
            return ResourceLoader.loadImage(id & 0xffff, id >> 16);
        }
    }

    /**
     * Load image by specified res id
     * 
     * @param res
     *            Resource ID
     * @param plt
     *            Skin ID
     * @return loaded image
     */
    public static final Image loadImage(final int res, final int plt)
    {
        Image r = null;

        if (res == -1)
        {
            return null;
        }

        // Load image resource if it is no longer in cache.
        if (resourceCache[1][res] == null)
        {
            loadResource(1, res);
        }

        // Check if this image is kept as bytes with a swappable palette
        if ((resourceFlags[resourceBase[1] + res] & 32) != 0)
        {
            // Swap palette
            byte[] in = (byte[]) resourceCache[1][res];
            // Palette bytes are written into the cached array at byte 41, the image is built, and
            // the original bytes are put back. Until then, the cached bytes hold the swapped
            // palette.
            byte[] temp = null;

            // 切換需要時的外觀資訊.
            // 這些外觀映像的資訊存為資源, 編號為 plt.
            int plte_x = 0;
            // Palette 0 means the image is built from the bytes unchanged.
            if (plt != 0)
            {
                // Get palette
                byte[] plte = ResourceLoader.getBytes(6, plt);

                // Set image palette
                temp = new byte[plte_x = plte.length];
                // The length of the palette resource (type 6) decides how many bytes are replaced.
                System.arraycopy(in, 41, temp, 0, plte_x);
                System.arraycopy(plte, 0, in, 41, plte_x);
            }

            // Create image from the image bytes
            r = Image.createImage(in, 0, in.length);

            // Restore original image palette
            if (plt != 0)
            {
                System.arraycopy(temp, 0, in, 41, plte_x);
            }
        }
        else
        {
            r = (Image) resourceCache[1][res];
        }

        return r;
    }

    /**
     * The lower level get method. if the resource is not loaded to the memory,
     * laod it
     * 
     * @param resourceType
     *            type of resource the loader should be load
     * 
     * @param resourceId
     *            the specific resourceId you want to get
     * 
     * @return the data in byte array format
     * 
     * @see #getDataStream
     */
    public static final byte[] getBytes(int resourceType, int resourceId)
    {
        // Load resource if it is not in cache.
        if (resourceCache[resourceType][resourceId] == null)
        {
            // Load failures are swallowed, so this returns null for a resource that could not be
            // loaded. Only byte[] entries may be fetched here.
            loadResource(resourceType, resourceId);
        }

        // Return from cache
        return (byte[]) resourceCache[resourceType][resourceId];
    }

    /**
     * This function is the same as getBytes() except that it will return a
     * DataInputStream for reading.
     * 
     * @see #getBytes
     */
    public static final DataInputStream getDataStream(int resourceType,
            int resourceId)
    {
        return new DataInputStream(getInputStream(resourceType, resourceId));
    }

    /**
     * This function is the same as getBytes() except that it will return an
     * InputStream for reading.
     * 
     * @see #getBytes
     */
    public static final InputStream getInputStream(int resourceType,
            int resourceId)
    {
        InputStream s;
        byte flags = resourceFlags[resourceBase[resourceType] + resourceId];

        // An unloaded resource is streamed from its file or pack instead of being loaded into the
        // cache.
        if ((flags & 8) == 0 && (flags & 2) != 0)
        {
            // Resource placed in open space.
            s = resourceClass.getResourceAsStream("/" + resourceId
                    + extensions[resourceType]);
        }
        else if ((flags & 8) == 0 && (flags & 64) != 0)
        {
            // Resource placed in pack.
            s = resourceClass.getResourceAsStream("/"
                    + resourcePacks[resourceType][resourceId] + ".rpk");
            try
            {
                // The pack stream is not limited to this resource, so the reader must stop at its
                // end. A negative or zero offset is not skipped.
                int offset = resourceOffsets[resourceType][resourceId];
                if (offset > 0
                        && new DataInputStream(s).skipBytes(offset) < offset)
                {
                    // A short skip means the offset is past the end of the pack.
                    s = null;
                }
            }
            catch (Exception e)
            {
                // A stream that can't reach its offset is not handed out
                s = null;
            }
        }
        else
        {
            // Resource has been loaded.
            s = new ByteArrayInputStream(getBytes(resourceType, resourceId));
        }

        return s;
    }

    /**
     * Load resource pack tables
     */
    public static final void loadPackTable() throws IOException
    {
        // Open pack resource stream
        InputStream s = resourceClass.getResourceAsStream("/1.rpk");
        // Table layout: for each type from 1, an int count, then per entry an int offset and a
        // pack number byte.
        DataInputStream ds = new DataInputStream(s);

        resourceOffsets = new int[resourceCounts.length][];
        resourcePacks = new byte[resourceCounts.length][];

        // Start with 1
        for (int i = 1; i < resourceCounts.length; i++)
        {
            int size = ds.readInt();
            // Index 0 keeps offset 0, so entry id spans offsets[id] to offsets[id + 1]. The extra
            // slot keeps id + 1 in range.
            resourceOffsets[i] = new int[size + 1];
            resourcePacks[i] = new byte[size + 1];

            // Read resource
            for (int j = 1; j <= size; j++)
            {
                resourceOffsets[i][j] = ds.readInt();
                resourcePacks[i][j] = ds.readByte();
            }
        }

        // Close loading stream
        ds.close();
    }

    private static InputStream packStream;
    private static DataInputStream packData;

    // This function will load data to resourceCache. It will load from
    // packed resource.
    public static final void loadPackResource(int resourceType, int resourceId)
    {
        try
        {
            int flagBase = resourceBase[resourceType];
            byte flags = resourceFlags[flagBase + resourceId];
            // An entry that is already loaded is left as it is.
            if ((flags & 8) == 0)
            {
                // Check if resource is placed in a pack.
                if ((flags & 64) != 0)
                {
                    // Load resource table
                    if (resourceOffsets == null)
                    {
                        // The pack table is loaded on the first pack access.
                        loadPackTable();
                    }

                    int rawStart, start, end;

                    // Get start offset
                    rawStart = resourceOffsets[resourceType][resourceId];
                    start = rawStart;
                    // With start 100 and end 250, 150 bytes are read. With a negative start,
                    // reading begins at 0 and end is the length. With end -40, 40 bytes are read
                    // from start.
                    if (start < 0)
                    {
                        start = 0;
                    }

                    // Get end offset
                    end = resourceOffsets[resourceType][resourceId + 1];

                    // Reuse the open stream when seeking forward in the same pack
                    if (packStream != null
                            && lastPack == resourcePacks[resourceType][resourceId]
                            && bytesRead <= start)
                    {
                        // Skip bytes for forward seeking
                        bytesRead += packData.skipBytes(start - bytesRead);
                    }
                    else
                    {
                        // Close prevous stream
                        if (packStream != null)
                        {
                            packStream.close();
                            packStream = null;
                        }

                        // Open pack stream
                        packStream = resourceClass
                                .getResourceAsStream("/"
                                        + resourcePacks[resourceType][resourceId]
                                        + ".rpk");

                        // Create data stream
                        packData = new DataInputStream(packStream);

                        // Skip to data start offset
                        bytesRead = packData.skipBytes(start);
                    }

                    lastPack = resourcePacks[resourceType][resourceId];

                    // get real data size
                    int realLen;
                    if (end < 0)
                    {
                        // 若是負數, 長度為其絕對值.
                        realLen = -end;
                    }
                    else if (rawStart < 0)
                    {
                        realLen = end;
                    }
                    else
                    {
                        realLen = end - start;
                    }

                    // Read bytes
                    byte[] data = new byte[realLen];
                    // A short pack throws here, so nothing is cached and the loaded flag stays
                    // clear.
                    packData.readFully(data, 0, realLen);
                    bytesRead += realLen;

                    // 非批次時才關閉.
                    if (!batchActive)
                    {
                        try
                        {
                            packStream.close();
                        }
                        catch (IOException e)
                        {
                        }
                        // 必須清除.
                        packData = null;
                        packStream = null;
                    }

                    // 以位元組儲存的圖片不建立 Image.
                    switch (((flags & 32) != 0) ? 0 : resourceType)
                    {
                    case 1:
                        resourceCache[resourceType][resourceId] = Image
                                .createImage(data, 0, realLen);
                        break;
                    default:
                        resourceCache[resourceType][resourceId] = data;
                    }

                    resourceFlags[flagBase + resourceId] |= 8;
                }
                else
                {
                    // Invalid state
                    throw new IOException("err res:" + resourceType + ","
                            + resourceId);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are not thrown to the caller
        }
    }

    // This function loads a resource into the cache, either from its own
    // file or from a pack.
    public static final void loadResource(final int resourceType,
            final int resourceId)
    {
        try
        {
            int flagBase = resourceBase[resourceType];
            byte flags = resourceFlags[flagBase + resourceId];
            if ((flags & 8) == 0)
            {
                if ((flags & 2) != 0)
                {
                    // For example, type 1 id 12 gives "/12.png".
                    StringBuffer resourceName = new StringBuffer(8);
                    resourceName.append("/");
                    resourceName.append(resourceId);
                    // 加上副檔名.
                    resourceName.append(extensions[resourceType]);

                    // 以位元組儲存的圖片不建立 Image.
                    switch (((flags & 32) != 0) ? 0 : resourceType)
                    {
                    case 1:
                        resourceCache[1][resourceId] = Image
                                .createImage(resourceName.toString());
                        break;
                    default:
                        resourceCache[resourceType][resourceId] = readResource(resourceName
                                .toString());
                    }
                }
                // Resource placed in pack.
                else if ((flags & 64) != 0)
                {
                    loadPackResource(resourceType, resourceId);
                }
                else
                {
                    // Invalid state
                    throw new IOException("err res:" + resourceType + ","
                            + resourceId);
                }

                // 請註明為已載入.
                // A pack load that failed left nothing: it is not marked, so it is tried again.
                if (resourceCache[resourceType][resourceId] != null)
                {
                    resourceFlags[flagBase + resourceId] |= 8;
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are not thrown to the caller
        }
    }

    /**
     * Read resource in input stream to buffer
     */
    public static final byte[] readResource(final String resourceName)
            throws IOException
    {
        final byte tmpBuf[] = new byte[5120];
        InputStream s = resourceClass.getResourceAsStream(resourceName);
        DataInputStream ds = new DataInputStream(s);
        ByteArrayOutputStream temp = new ByteArrayOutputStream();

        // Read into memory
        int i;
        final int len = tmpBuf.length;

        // Reads 5120-byte chunks until read returns -1, keeping the whole resource in memory.
        while ((i = ds.read(tmpBuf, 0, len)) > 0)
        {
            temp.write(tmpBuf, 0, i);
        }

        // Close input stream
        s.close();

        // Return bytes
        return temp.toByteArray();
    }

    /**
     * Clears the loaded flag, so the next access loads the resource again. Returns true only when
     * something was cached.
     */
    public static final boolean unload(int resourceType, int resourceId)
    {
        // Check if the resourceId is invalid
        if (resourceId == -1)
        {
            return false;
        }

        if (resourceCache[resourceType][resourceId] != null)
        {
            int flagBase = resourceBase[resourceType];
            resourceCache[resourceType][resourceId] = null;
            // Reset loaded flag
            resourceFlags[flagBase + resourceId] &= ~8;
            return true;
        }
        else
        {
            // Resource was already unloaded / no need to unload.
            return false;
        }
    }

    /**
     * Unloads count consecutive ids from beginId upward; a count of 0 or less does nothing.
     */
    public static final void unloadRange(int resourceType, int beginId,
            int count)
    {
        // 以遞減的方式去卸載資源.
        for (int i = count - 1; i >= 0; --i)
        {
            // 實質卸載這個資源.
            unload(resourceType, beginId);

            // 累加編號.
            ++beginId;
        }
    }

    /**
     * All failures are swallowed, and anything not preloaded is loaded on first use.
     */
    public static final void preload()
    {
        try
        {
            // Load all resources marked for preloading
            preloadAll();
        }
        catch (RecordStoreFullException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
        catch (Exception e)
        {
        }
    }
}
