import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One piece of a menu scene: a box, an image, a block of text, a one-line label, a progress bar,
 * a list, a layout of children one under another or a row of pages. It is made with
 * new Widget() and one builder, each of which returns this.
 *
 * Alignments (align, alignMode) are Graphics anchor bits: HCENTER or RIGHT place content
 * across the box (left otherwise), VCENTER or BOTTOM place it down the box (top otherwise).
 */
public final class Widget {
    /** Event tags of handleInput: confirmTag a confirmed row, moveTag a moved selection. */
    public static Object confirmTag;
    public static Object moveTag;
    /** Centred both ways, as the menus are; text scenes give it to their text lists. */
    public static final int defaultAlign = Graphics.HCENTER | Graphics.VCENTER;

    /**
     * 0 box, 1 layout, 2 image, 3 text (wrapped lines, scrolling when taller than the box),
     * 4 label, 5 progress bar, 6 list, 7 row of pages.
     */
    public int layoutType;
    /** Id of the scene whose hooks this widget calls, or -1 for none. */
    public int ownerScene = -1;
    /** A layout's child that takes the keys (-1 none); a row's current page. */
    public int focusIndex;
    /** Backdrop colour filled on layer 2; any negative value fills nothing. */
    public int fillColor;
    /** Moves layer 3 (the content) away from the widget's place. */
    public int offsetX;
    public int offsetY;
    public int height;
    /** Progress bar: the inside of the padding. */
    public int innerWidth;
    public int innerHeight;
    /** Progress bar: the maximum and the value. */
    public int progressMax;
    public int progressValue;
    /** Image widget without an image: the resource shown. */
    public int imageId;
    public int alignMode;
    /** Label: 0 shows the text, -1 hides it. */
    public int displayMode;
    /** Label: length of its text, 0 with no text. */
    public int textLength;
    /** Id of the row confirmed by the last handleInput, else 0. */
    public int selectedId;
    /** List: one segment per row; index is the selected row, position its middle in pixels. */
    public Scroller selection;
    /** Label: the 6 segments of one showing of the text (see setLabel). */
    public Scroller scroller;
    /** List: [0] holds the row string ids; the rest belongs to the owner scene. */
    public Object[] cellData;

    private int width;
    private BitmapFont font;
    private Image image;
    private String text;
    private int textWidth;
    private String[] lines;
    private int firstLine;
    private Widget[] children;
    private int[] childY;
    private int rowHeight;
    private int cellWidth;
    private int cellHeight;
    private int colorFrom;
    private int colorTo;
    private int borderColor;
    private int borderWidth;

    /**
     * Makes the two event tags; they are compared with ==, so each is its own object.
     */
    public static final void initKeys() {
        confirmTag = new Object();
        moveTag = new Object();
    }

    /**
     * A plain box. fillColor -1 draws nothing; -2 and -3 are drawn by the scene's hook.
     */
    public final Widget setSize(int width, int height, int fillColor) {
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        return this;
    }

    /**
     * An image placed in a width x height box by anchor; with no image it shows imageId.
     */
    public final Widget setImage(Image image, int id, int width, int height, int anchor) {
        setSize(width, height, -1);
        layoutType = 2;
        this.image = image;
        imageId = id;
        alignMode = anchor;
        return this;
    }

    /**
     * A block of wrapped text whose height follows its lines.
     */
    public final Widget initText(String text, BitmapFont font, int width, int align) {
        // With an unbounded height and flag 2 the box is always exactly as tall as the lines.
        return initTextList(text, Integer.MAX_VALUE, align, font, width, 2);
    }

    /**
     * Wrapped text in a box of the given height that scrolls a line with up and down when the
     * lines are taller. Flag 2 shrinks the box to the lines when they are shorter.
     */
    public final Widget initTextList(String text, int height, int align, BitmapFont font, int width, int flags) {
        lines = font.splitLines(text, width);
        int full = lines.length * font.lineHeight;
        // Without flag 2 short text keeps the full box and is placed in it by align.
        setSize(width, (flags & 2) != 0 && full < height ? full : height, -1);
        layoutType = 3;
        this.font = font;
        alignMode = align;
        return this;
    }

    /**
     * One line of text; its scroller is given the listener, which hears the segments end.
     */
    public final Widget initLabel(String text, BitmapFont font, int width, int align, BaseScreen listener) {
        setSize(width, font.lineHeight, -1);
        layoutType = 4;
        this.font = font;
        alignMode = align;
        // setLabel gives the scroller its segments straight away.
        scroller = new Scroller(null, 0, true, listener);
        setLabel(text);
        return this;
    }

    /**
     * Shows text in a label and restarts its 6 segments: 0 a wait, 1 the text scrolling left
     * until its end shows (only when wider than the box, 20 ms a pixel), 2 a wait, 3 scrolling
     * back, 4 a wait, 5 a last second, at whose end a listener may clear the text. They loop.
     */
    public final void setLabel(String text) {
        this.text = text;
        textLength = text.length();
        textWidth = font.measureWidth(text);
        // 20 ms a pixel: a 150 px text in a 100 px box scrolls 1000 ms each way; text that fits
        // gets 0 ms segments.
        int scroll = Math.max(0, textWidth - width) * 20;
        scroller.setSegments(new int[]{1000, scroll, 1000, scroll, 1000, 1000}, 1, true);
    }

    /**
     * A menu of string ids.
     */
    public final Widget initListDefault(int[] ids, int height, int align, BitmapFont font) {
        return initList(new Object[]{ids}, height, align, font, 0, 0);
    }

    /**
     * A list of the ids in cellData[0]; the owner scene keeps the rest of cellData.
     */
    public final Widget initListData(Object[] cellData, int height, int align, BitmapFont font) {
        return initList(cellData, height, align, font, 0, 0);
    }

    /**
     * A list of the ids in cellData[0]. With a cell size each row is a cell the owner scene
     * draws in drawItemImages, with the row's text over it; without one it is a button.
     */
    public final Widget initList(Object[] cellData, int height, int align, BitmapFont font, int cellWidth, int cellHeight) {
        setSize(GameEngine.screenWidth, height, -1);
        layoutType = 6;
        this.cellData = cellData;
        alignMode = align;
        this.font = font;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // A row fits a line and the cell; button rows also fit the button image. 2 px more keeps
        // rows apart.
        int content = Math.max(font.lineHeight, cellHeight);
        if (cellHeight == 0 && BaseScreen.buttonImage != null) {
            content = Math.max(content, BaseScreen.buttonImage.getHeight());
        }
        rowHeight = content + 2;
        // One segment per row, so the scroller's index is the row its position lies in.
        int[] rows = new int[((int[]) cellData[0]).length];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = rowHeight;
        }
        selection = new Scroller(rows, 1, true, null);
        selectFirst();
        return this;
    }

    /**
     * Pages of which one shows, centred; left and right turn the page.
     */
    public final Widget initRow(Widget[] pages, int width, int flags) {
        int height = 0;
        for (int i = 0; i < pages.length; ++i) {
            height = Math.max(height, pages[i].height);
        }
        setSize(width, height, -1);
        layoutType = 7;
        children = pages;
        focusIndex = 0;
        return this;
    }

    /**
     * A bar of value out of max inside padding padX, padY, drawn by DrawUtil.drawProgressBar.
     */
    public final Widget initProgress(int max, int width, int height, int value, int fillColor, int padX, int padY, int colorFrom, int colorTo, int borderColor, int borderWidth) {
        setSize(width, height, fillColor);
        layoutType = 5;
        innerWidth = width - 2 * padX;
        innerHeight = height - 2 * padY;
        this.colorFrom = colorFrom;
        this.colorTo = colorTo;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        setProgressRange(max, value);
        return this;
    }

    /**
     * Keeps max in progressMax and value in progressValue.
     */
    public final void setProgressRange(int max, int value) {
        progressMax = max;
        progressValue = value;
    }

    /**
     * Children one under another at their left edge (mode 1, the only one); an Integer child is
     * a gap of that many pixels. A height of 0 takes the children's. The first child that takes
     * keys gets them.
     */
    public final Widget layoutFlow(int mode, Vector items, int width, int height) {
        Widget[] found = new Widget[items.size()];
        int[] foundY = new int[found.length];
        int count = 0;
        int y = 0;
        focusIndex = -1;
        for (int i = 0; i < found.length; ++i) {
            Object item = items.elementAt(i);
            if (item instanceof Integer) {
                y += ((Integer) item).intValue();
            } else {
                Widget child = (Widget) item;
                // Only the first key-taking child is ever focused; later ones get no keys.
                if (focusIndex < 0 && child.takesKeys()) {
                    focusIndex = count;
                }
                found[count] = child;
                // focusIndex counts children, not items, since gaps don't become children.
                foundY[count++] = y;
                y += child.height;
            }
        }
        children = new Widget[count];
        childY = new int[count];
        System.arraycopy(found, 0, children, 0, count);
        System.arraycopy(foundY, 0, childY, 0, count);
        // A height of 0 takes the sum of gaps and child heights.
        setSize(width, height != 0 ? height : y, -1);
        layoutType = 1;
        return this;
    }

    /**
     * Lists, rows, text taller than its box and layouts holding one of these take keys.
     */
    private boolean takesKeys() {
        switch (layoutType) {
            case 1:
                return focusIndex >= 0;

            case 3:
                return lines.length * font.lineHeight > height;

            case 6:
            case 7:
                return true;
        }
        return false;
    }

    /**
     * Puts the selection in the middle of the first row.
     */
    private void selectFirst() {
        selection.setSpeed(1);
        selection.advance(rowHeight / 2);
    }

    /**
     * The scene named by ownerScene, or null.
     */
    private BaseScreen owner() {
        return ownerScene < 0 ? null : BaseScreen.scenes[ownerScene];
    }

    /**
     * Lets delta ms pass and handles key (0 for none). Returns null, or for a list
     * Pair(confirmTag, {id, index}) when fire confirms a row (selectedId is then its id) and
     * Pair(moveTag, {id, index}) when up or down moves the selection. Labels scroll with the time.
     */
    public final Pair handleInput(int delta, int key) {
        // Cleared every call so that it only holds on the call that confirmed.
        selectedId = 0;
        Pair event = null;
        switch (layoutType) {
            case 7:
                if (key == 0x20000 || key == 0x40000) {
                    // 0x40000 turns forward, 0x20000 back. Adding length - 1 rather than
                    // subtracting 1 keeps the modulo non-negative: 3 pages, page 0 back -> 2.
                    focusIndex = (focusIndex + (key == 0x40000 ? 1 : children.length - 1)) % children.length;
                    // Used by the row, so the new page does not get the key too.
                    key = 0;
                }
                // falls through
            case 1:
                for (int i = 0; i < children.length; ++i) {
                    // Every child gets the time, so labels keep scrolling; only the focused one
                    // gets the key. A layout with focusIndex -1 passes no keys.
                    Pair childEvent = children[i].handleInput(delta, i == focusIndex ? key : 0);
                    if (i == focusIndex) {
                        event = childEvent;
                        selectedId = children[i].selectedId;
                    }
                }
                break;

            case 3:
                if (key == 0x8000 && firstLine > 0) {
                    --firstLine;
                } else if (key == 0x10000 && firstLine < lines.length - height / font.lineHeight) {
                    ++firstLine;
                }
                break;

            case 4:
                scroller.advance(delta);
                break;

            case 6:
                BaseScreen owner = owner();
                // A list does nothing without a key. When onItemKey returns true the key is the
                // scene's and the list ignores it.
                if (key == 0 || owner != null && owner.onItemKey(this, delta, key)) {
                    break;
                }
                int[] ids = (int[]) cellData[0];
                if (key == 0x8000 || key == 0x10000) {
                    int direction = key == 0x8000 ? -1 : 1;
                    // The scroller is turned to the key's way first, so advancing one row height
                    // moves the selection one row.
                    if (selection.direction != direction) {
                        selection.reverse(1);
                    }
                    selection.advance(rowHeight);
                    event = new Pair(moveTag, new int[]{ids[selection.index], selection.index});
                } else if (key == 0x4000) {
                    selectedId = ids[selection.index];
                    event = new Pair(confirmTag, new int[]{selectedId, selection.index});
                }
                break;
        }
        return event;
    }

    /**
     * The scene is entered: lists go back to their first row, and each widget with an owner
     * scene calls its onListFocus.
     */
    public final void enter(int previous, Pair event) {
        if (layoutType == 6) {
            selectFirst();
        }
        // Children are entered before their parent's own hook runs.
        for (int i = 0; children != null && i < children.length; ++i) {
            children[i].enter(previous, event);
        }
        BaseScreen owner = owner();
        if (owner != null) {
            owner.onListFocus(this, 0, event);
        }
    }

    /**
     * The scene is left: each widget with an owner scene calls its onListConfirm.
     */
    public final void leave(int next, Pair event) {
        for (int i = 0; children != null && i < children.length; ++i) {
            children[i].leave(next, event);
        }
        BaseScreen owner = owner();
        if (owner != null) {
            owner.onListConfirm(this, 0, event);
        }
    }

    /**
     * Paints layer 2 (backdrop) at the widget's place, layer 3 (content) moved by offsetX and
     * offsetY, and layer 4 (top) in screen coordinates. Around each the owner scene's onDrawItem
     * runs with pass 0 (true skips the widget's own drawing) and pass 1.
     */
    public final void paint(Graphics g) {
        BaseScreen owner = owner();
        for (int layer = 2; layer <= 4; ++layer) {
            // Layer 4 undoes the whole current translation to draw in screen coordinates; each
            // layer's shift is undone at the end of the loop.
            int dx = layer == 3 ? offsetX : (layer == 4 ? -g.getTranslateX() : 0);
            int dy = layer == 3 ? offsetY : (layer == 4 ? -g.getTranslateY() : 0);
            g.translate(dx, dy);
            // Pass 0 returning true replaces the widget's own drawing; pass 1 runs either way.
            if (owner == null || !owner.onDrawItem(this, g, layer, 0)) {
                if (layer == 2 && fillColor >= 0) {
                    g.setColor(fillColor);
                    g.fillRect(0, 0, width, height);
                } else if (layer == 3) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    // clipRect only narrows, keeping content inside both the box and the caller's
                    // clip; the old clip is then set back.
                    g.clipRect(0, 0, width, height);
                    paintContent(g, owner);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            if (owner != null) {
                owner.onDrawItem(this, g, layer, 1);
            }
            g.translate(-dx, -dy);
        }
    }

    /**
     * Where content of size size starts in a box of size box, by the alignMode bits centre
     * and end.
     */
    private int place(int size, int box, int centre, int end) {
        // Centre wins over end: 30 px in a 100 px box gives 35 centred, 70 at the end, else 0.
        // Content larger than the box gives a negative start.
        return (alignMode & centre) != 0 ? (box - size) / 2 : ((alignMode & end) != 0 ? box - size : 0);
    }

    private void paintContent(Graphics g, BaseScreen owner) {
        switch (layoutType) {
            case 1:
                for (int i = 0; i < children.length; ++i) {
                    g.translate(0, childY[i]);
                    children[i].paint(g);
                    g.translate(0, -childY[i]);
                }
                break;

            case 2:
                Image shown = image != null ? image : ResourceLoader.getImage(imageId);
                // place has already applied alignMode, so the image is drawn by its top left.
                g.drawImage(shown, place(shown.getWidth(), width, Graphics.HCENTER, Graphics.RIGHT), place(shown.getHeight(), height, Graphics.VCENTER, Graphics.BOTTOM), Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                int lineHeight = font.lineHeight;
                int full = lines.length * lineHeight;
                // Text that fits is aligned in the box; taller text starts firstLine lines up and
                // ignores vertical alignment.
                int y = full <= height ? place(full, height, Graphics.VCENTER, Graphics.BOTTOM) : -firstLine * lineHeight;
                for (int i = 0; i < lines.length; ++i) {
                    font.drawString(g, lines[i], place(font.measureWidth(lines[i]), width, Graphics.HCENTER, Graphics.RIGHT), y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 4:
                if (displayMode == 0) {
                    int over = textWidth - width;
                    int x = place(textWidth, width, Graphics.HCENTER, Graphics.RIGHT);
                    if (over > 0) {
                        // The shift grows through the segment: over = 50 px, halfway through -> 25
                        // px. In segment 2 the end stays shown, in 3 it goes back, otherwise the
                        // text starts at 0. Text wider than the box ignores horizontal alignment.
                        int part = over * scroller.offset / scroller.segmentLength;
                        int index = scroller.index;
                        x = index == 1 ? -part : (index == 2 ? -over : (index == 3 ? part - over : 0));
                    }
                    font.drawString(g, text, x, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 5:
                int padX = (width - innerWidth) / 2;
                int padY = (height - innerHeight) / 2;
                DrawUtil.drawProgressBar(g, padX, padY, innerWidth, innerHeight, progressValue, progressMax, colorFrom, colorTo, borderColor, borderWidth);
                break;

            case 6:
                paintRows(g, owner);
                break;

            case 7:
                Widget page = children[focusIndex];
                // Pages are centred across and kept at the top.
                int pageX = (width - page.width) / 2;
                g.translate(pageX, 0);
                page.paint(g);
                g.translate(-pageX, 0);
                break;
        }
    }

    /**
     * The rows of a list, scrolled so that the selected one shows. Text rows lie on the button
     * image, the selected one on the cursor image; a selected cell gets a frame. Rows the owner
     * scene checks get a tick after them.
     */
    private void paintRows(Graphics g, BaseScreen owner) {
        int[] ids = (int[]) cellData[0];
        int total = ids.length * rowHeight;
        // Rows that fit are aligned; otherwise the selection's middle is centred, clamped to the
        // list's ends. 10 rows of 20 in 100 px with position 150: 150 - 50 = 100, the most
        // allowed, so y = -100.
        int y = total <= height ? place(total, height, Graphics.VCENTER, Graphics.BOTTOM) : -Math.max(0, Math.min(selection.position - height / 2, total - height));
        for (int i = 0; i < ids.length; ++i, y += rowHeight) {
            boolean current = i == selection.index;
            String label = StringTable.getString(ids[i]);
            int labelWidth = font.measureWidth(label);
            int contentWidth = cellHeight > 0 ? cellWidth : labelWidth;
            int x = place(contentWidth, width, Graphics.HCENTER, Graphics.RIGHT);
            if (cellHeight > 0) {
                // The cell is centred down its row.
                int cellY = y + (rowHeight - cellHeight) / 2;
                if (owner != null) {
                    g.translate(x, cellY);
                    owner.drawItemImages(this, g, 0, i, current, cellWidth, cellHeight);
                    g.translate(-x, -cellY);
                }
                if (current) {
                    g.setColor(0xFFA000);
                    // The frame lies one pixel outside the cell.
                    g.drawRect(x - 1, cellY - 1, cellWidth + 1, cellHeight + 1);
                }
            } else {
                Image back = current ? BaseScreen.cursorImage : BaseScreen.buttonImage;
                if (back != null) {
                    // The button is centred on the widget, not on the text.
                    g.drawImage(back, width / 2, y + rowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Text rows have contentWidth equal to labelWidth, so this only centres text over a
            // cell.
            font.drawString(g, label, x + (contentWidth - labelWidth) / 2, y + (rowHeight - font.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
            if (owner != null && owner.isItemChecked(this, 0, i)) {
                // The tick starts 3 px after the content.
                int tickX = x + contentWidth + 3;
                int tickY = y + rowHeight / 2;
                g.setColor(0xFFFFFF);
                g.drawLine(tickX, tickY, tickX + 2, tickY + 2);
                g.drawLine(tickX + 2, tickY + 2, tickX + 6, tickY - 2);
            }
        }
    }
}
