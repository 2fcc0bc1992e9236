/*
 * Loads, tints and draws game images, either from one packed resource or from separate PNG
 * resources, and keeps the decoded images in slots by index. An index of byte offsets read from
 * the packed file marks where each encoded image begins and ends. getImage decodes an image the
 * first time it is needed. The raw bytes are kept in cached mode or dropped after each decode.
 * decodeFrame recolours a PNG palette in place, rewrites that chunk's CRC so the image still
 * decodes, then restores the original bytes. Every draw goes to the Graphics given to setGraphics,
 * so that must be set first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    
    /**
     * Decoded images by slot; getImage fills a null slot on first access, and decodeFrame may fill
     * a slot whose number differs from the source frame.
     */
    protected Image[]           images;
    private Graphics            graphics;
    /**
     * When true, the packed bytes stay in data between decodes; when false they are released after
     * each one.
     */
    private boolean             cached;
    /**
     * The packed image bytes that follow the offset header; null until loadData runs and again
     * after it is released.
     */
    private byte[]              data;
    /**
     * Image i spans offsets[i] up to offsets[i+1], so there is one more entry than images, and the
     * last value is the size of data.
     */
    private int[]               offsets;
    /**
     * Position in data of the palette chunk's type marker for the frame being tinted, or -1 when
     * none was found.
     */
    private int                 pal_offset = -1;
    /**
     * Palette data length, which Util.toInt builds from the four bytes just before the marker.
     */
    private int                 pal_len;
    /**
     * Copy of the marker, the palette data and the trailing CRC (pal_len + 8 bytes), taken before
     * tinting so cached data can be restored.
     */
    private byte[]              pal_data;
    /**
     * Lookup table built once, on the first writeCrc call.
     */
    private int[]               crc_table;
    
    /***** Constructor *****/
    
    protected SpriteSheet(short length)
    {
        // The slot count is fixed here, and indices passed to other methods must stay below it;
        // the offset index is read at once but the image bytes load lazily.
        this.images = new Image[length];
        this.loadIndex();
    }
    
    /***** Set-up methods *****/
    
    private void loadIndex()
    {
        try
        {
            DataInputStream dis;
            // If the resource can't be opened or read, offsets stays null and loadImage falls back
            // to separate PNG resources.
            if ((dis = Util.openStream("/image.dat")) != null)
            {
                // The stored count is one less than the number of offsets that follow: a stored 3
                // means four offsets bounding three images.
                int num_images = dis.readInt() + 1;
                this.offsets = new int[num_images];
                for (int i = 0; i < num_images; i++)
                {
                    this.offsets[i] = dis.readInt();
                }
                dis.close();
            }
        }
        catch (Exception e) { }
    }
    
    public final void loadImage(int index)
    {
        // The packed bytes are used only when the index has a following offset and a nonzero span;
        // otherwise the resource named after the index is read, e.g. index 7 reads /7.png.
        if (this.offsets != null && 
            index < this.offsets.length - 1 && 
            this.offsets[index + 1] - this.offsets[index] > 0)
        {
            this.loadData();
            this.images[index] =
            Image.createImage(this.data, this.offsets[index], this.offsets[index + 1] - this.offsets[index]);
            
            // In uncached mode the whole resource is read again for every packed load.
            if (!this.cached)
            {
                this.data = null;
            }
        }
        else
        {
            // A missing or unreadable PNG leaves the slot null.
            try
            {
                this.images[index] = Image.createImage("/" + index + ".png");
            }
            catch (Exception e) { }
        }
    }

    /**
     * Decodes the slot on first request; later calls return the stored image until clear empties
     * it.
     */
    private Image getImage(int index)
    {
        if (this.images[index] == null)
        {
            this.loadImage(index);
        }
        return this.images[index];
    }

    public final int getWidth(int index)
    {
        return this.getImage(index).getWidth();
    }
    
    public final int getHeight(int index)
    {
        return this.getImage(index).getHeight();
    }
    
    /**
     * Empties every slot so each image is decoded again on next use; the bytes held in cached mode
     * are kept.
     */
    public final void clear()
    {
        for (int i = 0; i < this.images.length; i++)
        {
            this.images[i] = null;
        }
    }
    
    protected final void setGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }
    
    /***** Drawing routines *****/
    
    public final void drawImage(int index, int x, int y)
    {
        // MIDP treats anchor 0 as top-left, so (x, y) is the image's top-left corner.
        this.graphics.drawImage(this.getImage(index), x, y, 0);
    }
    
    /**
     * Clips to the w by h box at (x, y) and draws the image shifted inside it by the key offsets;
     * the clip stays set afterwards.
     */
    public final void drawAt(int id, int x, int y, int w, int h, int key_x, int key_y)
    {
        this.setClip(x, y, w, h);
        this.drawImage(id, x + key_x, y + key_y);
    }
    
    public final void fillRect(int x, int y, int width, int height)
    {
        this.graphics.fillRect(x, y, width, height);
    }
    
    public final void setClip(int x, int y, int width, int height)
    {
        this.graphics.setClip(x, y, width, height);
    }
    
    public final void resetClip()
    {
        this.graphics.setClip(0, 0, 1000, 1000);
    }
    
    public final void setRgb(int r, int g, int b)
    {
        this.graphics.setColor(r, g, b);
    }
    
    public final void setColor(int color)
    {
        this.graphics.setColor(color);
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        this.graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void translate(int x, int y)
    {
        this.graphics.translate(x, y);
    }
    
    /**
     * Draw an image inside a clipping rectangle, offset within it.
     * Unlike the MIDP method, this draws only the unclipped visible portion
     * of the image.
     * 
     * id: array index of the image file
     * clip_x: x position of the clipping rectangle within the graphics context
     * clip_y: y position of the clipping rectangle within the graphics context
     * clip_width: the width of the clipping rectangle
     * clip_height: the height of the clipping rectangle
     * x_dst: x offset of the image within the clipping rectangle
     * y_dst: y offset of the image within the clipping rectangle
     * flip: the manner of reflection to apply
     * Possible values are:
     *   0 (no flipping)
     *   1 (flip horizontally)
     *   2 (flip vertically)
     */
    public final void drawRegion(int id, int clip_x, int clip_y, int clip_width, int clip_height,
                                 int x_dst, int y_dst, int flip)
    {
        // get width/height from the image file
        int width = this.getWidth(id);
        int height = this.getHeight(id);
        
        int adjusted_x = 0;
        int adjusted_y = 0;
        
        // Source columns and rows to skip when the image starts left of or above the clip: x_dst =
        // -10 gives start_x = 10, and x_dst = 5 gives 0.
        int start_x = -x_dst < 0 ? 0 : -x_dst;
        int start_y = -y_dst < 0 ? 0 : -y_dst;
        // The source width is cut so it doesn't run past the image: width 32, start_x 10 and
        // clip_width 30 give 22, while clip_width 16 stays 16.
        int adjusted_w_src = start_x + clip_width > width ? width - start_x : clip_width;
        int adjusted_h_src = start_y + clip_height > height ? height - start_y : clip_height;
        
        switch (flip)
        {
            /* no flip */
            case 0:
                // Unflipped drawing places the whole image and lets the clip trim it, so the
                // source bounds go unused.
                adjusted_x = clip_x + x_dst;
                adjusted_y = clip_y + y_dst;
                break;
            
            /* flip horizontally */
            case 1:
                if (x_dst > 0)
                {
                    /* image starts right of the clipping rectangle's left side */
                    adjusted_x = clip_x - x_dst;
                }
                else if ((clip_width - x_dst) > width)
                {
                    /* region's width is greater than image's width */
                    adjusted_w_src = width + x_dst;
                    // Only width + x_dst columns remain, and they are right-aligned in the clip:
                    // width 32, clip_width 40 and x_dst -4 give 28 columns drawn at clip_x + 12.
                    adjusted_x = clip_x + (clip_width - adjusted_w_src);
                }
                else
                {
                    /* nominal */
                    adjusted_x = clip_x;
                }
                
                if (y_dst > 0)
                {
                    /* image starts below the clipping rectangle's top */
                    adjusted_y = clip_y + y_dst;
                }
                else if ((clip_height - y_dst) > height)
                {
                    /* region's height is greater than image's height */
                    adjusted_h_src = height + y_dst;
                    // In this case the shortened rows stay aligned with the clip's top.
                    adjusted_y = clip_y;
                }
                else
                {
                    /* nominal */
                    adjusted_y = clip_y;
                }
                break;
            
            /* flip vertically */
            case 2:
                if (y_dst > 0)
                {
                    /* image starts below the clipping rectangle's top */
                    adjusted_y = clip_y - y_dst;
                }
                else if ((clip_height - y_dst) > height)
                {
                    /* region's height is greater than image's height */
                    adjusted_h_src = height + y_dst;
                    // Remaining rows are bottom-aligned: height 16, clip_height 20 and y_dst -2
                    // give 14 rows drawn at clip_y + 6.
                    adjusted_y = clip_y + (clip_height - adjusted_h_src);
                }
                else
                {
                    /* nominal */
                    adjusted_y = clip_y;
                }
                
                if (x_dst > 0)
                {
                    /* image starts right of the clipping rectangle's left side */
                    adjusted_x = clip_x + x_dst;
                }
                else if ((clip_width - x_dst) > width)
                {
                    /* region's width is greater than image's width */
                    adjusted_w_src = width + x_dst;
                    adjusted_x = clip_x;
                }
                else
                {
                    /* nominal */
                    adjusted_x = clip_x;
                }
                break;
            
            /* unexpected */
            default:
                break;
        }
        
        /* set clipping area */
        this.setClip(clip_x, clip_y, clip_width, clip_height);
        // Flips use Graphics.drawRegion with MIDP transform codes, where 2 is TRANS_MIRROR
        // (horizontal) and 1 is TRANS_MIRROR_ROT180 (a vertical mirror); any other flip value
        // draws nothing.
        switch (flip)
        {
            /* no flip */
            case 0:
                this.drawImage(id, adjusted_x, adjusted_y);
                break;
            
            /* flip horizontally */
            case 1:
                this.graphics.drawRegion(this.getImage(id), start_x, start_y, adjusted_w_src, adjusted_h_src, 2,
                                         adjusted_x, adjusted_y, 0);
                break;
            
            /* flip vertically */
            case 2:
                this.graphics.drawRegion(this.getImage(id), start_x, start_y, adjusted_w_src, adjusted_h_src, 1,
                                         adjusted_x, adjusted_y, 0);
                break;
            
            /* unexpected */
            default:
                break;
        }
        this.setClip(clip_x, clip_y, clip_width, clip_height);
    }
    
    /**
     * Draw the whole image at (x, y) with the given flip, then restore
     * the previous clipping rectangle.
     */
    public final void drawClipped(int id, int x, int y, int flip)
    {
        // drawRegion leaves the clip at the image bounds, so the caller's clip is saved here and
        // put back afterwards.
        int clip_x = this.graphics.getClipX();
        int clip_y = this.graphics.getClipY();
        int clip_width = this.graphics.getClipWidth();
        int clip_height = this.graphics.getClipHeight();
        
        // Passing the image's own size as the clip with zero offsets draws it whole.
        this.drawRegion(id, x, y, this.getWidth(id), this.getHeight(id), 0, 0, flip);
        this.setClip(clip_x, clip_y, clip_width, clip_height);
    }
    
    /**
     * Turning caching on loads the bytes at once; turning it off releases them, so later loads
     * read the resource again.
     */
    public final void setCached(boolean cached)
    {
        this.cached = cached;
        if (this.cached)
        {
            this.loadData();
        }
        else
        {
            this.data = null;
        }
    }
    
    /***** Palette Swapping *****/
    
    private void loadData()
    {
        // Does nothing while bytes are already held, so repeated calls in cached mode do no I/O.
        if (this.data == null)
        {
            try
            {
                DataInputStream dis;
                // Reads the same header as loadIndex, then the rest of the stream; its size is the
                // last offset, so offsets count from the first byte after the header. A missing
                // resource or any read failure is swallowed and leaves data null.
                int num_images = (dis = Util.openStream("/image.dat")).readInt() + 1;
                this.offsets = new int[num_images];
                for (int i = 0; i < num_images; i++)
                {
                    this.offsets[i] = dis.readInt();
                }
                this.data = new byte[this.offsets[num_images - 1]];
                dis.readFully(this.data);
                dis.close();
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * Decodes frame index with its palette blended toward (pal_r, pal_g, pal_b) by percent and
     * stores it in slot id, so one frame can yield several tinted copies; an empty frame returns
     * before anything changes.
     */
    public final void decodeFrame(int index, int id, int percent, int pal_r, int pal_g, int pal_b)
    {
        loadData();
        int offset = this.offsets[index];
        int len;
        if ((len = this.offsets[index + 1] - this.offsets[index]) == 0)
        {
            return;
        }
        
        // The palette must be found and copied before tinting, because applyTint overwrites those
        // bytes in data.
        this.locatePalette(offset, len);
        this.applyTint(percent, pal_r, pal_g, pal_b);
        
        try
        {
            this.images[id] = Image.createImage(this.data, offset, len);
        }
        catch (Exception e) { }
        
        // Uncached bytes are dropped; cached bytes get their palette and CRC copied back, so later
        // decodes of this frame start from the original colours.
        if (!this.cached)
        {
            this.data = null;
        }
        else if (this.pal_data != null)
        {
            // restore the untinted palette in the cached data
            System.arraycopy(this.pal_data, 0, this.data, this.pal_offset, this.pal_len + 8);
        }
        // Cleared so that a later frame without a palette never restores stale bytes.
        this.pal_data = null;
    }
    
    private void applyTint(int percent, int pal_r, int pal_g, int pal_b)
    {
        // Without a palette the image is decoded untinted.
        if (this.pal_offset != -1)
        {
            // Each channel becomes (old * (100 - percent) + target * percent) / 100: old 200,
            // target 0 and percent 25 give 150, and percent 100 gives the target itself.
            int r_area = (pal_r * percent);
            int g_area = (pal_g * percent);
            int b_area = (pal_b * percent);
            // The loop skips the four marker bytes and steps through pal_len bytes of palette data
            // as RGB triples.
            int r, g, b;
            // hit each palette entry
            for (int i = this.pal_offset + 4; i < this.pal_len + this.pal_offset + 4; i += 3)
            {
                r = (((this.data[i] & 0xff) * (100 - percent)) + r_area) / 100;
                g = (((this.data[i + 1] & 0xff) * (100 - percent)) + g_area) / 100;
                b = (((this.data[i + 2] & 0xff) * (100 - percent)) + b_area) / 100;

                // Results above 255 can arise only when a target exceeds 255 or percent lies
                // outside 0..100; they are clamped to 255.
                this.data[i]     = (r > 255) ? (byte) 0xff : (byte) r;
                this.data[i + 1] = (g > 255) ? (byte) 0xff : (byte) g;
                this.data[i + 2] = (b > 255) ? (byte) 0xff : (byte) b;
            }
            // The CRC covers the four marker bytes plus the palette data, as a PNG chunk CRC spans
            // type and data, so the altered chunk still carries a matching CRC.
            this.writeCrc(this.data, this.pal_offset, this.pal_len + 4);
        }
    }
    
    private void locatePalette(int offset, int len)
    {
        byte[] PLTE = {0x50, 0x4c, 0x54, 0x45};
        
        // The search covers only this frame's bytes, so a palette in a neighbouring image is never
        // matched.
        this.pal_offset = this.indexOfBytes(this.data, offset, len, PLTE);
        if (this.pal_offset != -1)
        {
            // In a PNG chunk, the length sits in the four bytes just before the type marker.
            this.pal_len = Util.toInt(this.data[this.pal_offset - 4],
                                      this.data[this.pal_offset - 3],
                                      this.data[this.pal_offset - 2],
                                      this.data[this.pal_offset - 1]);
            
            this.pal_data = new byte[this.pal_len + 8];
            // Saves the type, the data and the four CRC bytes that follow them.
            System.arraycopy(this.data, this.pal_offset, this.pal_data, 0, this.pal_len + 8);
        }
    }

    private void writeCrc(byte[] buf, int off, int len)
    {
        // Table-driven CRC-32 with the reflected polynomial, as PNG uses; entry n is n run through
        // eight shift steps.
        if (this.crc_table == null)
        {
            this.crc_table = new int[256];
            int c, k;
            for (int n = 0; n < 256; n++)
            {
                c = n;
                k = 8;
                while (--k >= 0)
                {
                    if ((c & 1) != 0)
                    {
                        c = 0xEDB88320 ^ (c >>> 1);
                    }
                    else
                    {
                        c >>>= 1;
                    }
                }
                crc_table[n] = c;
            }
        }

        // The register starts at all ones and is inverted at the end, as CRC-32 requires.
        int crc = 0xffffffff;
        while (--len >= 0)
        {
            crc = crc_table[(crc ^ buf[off++]) & 0xff] ^ (crc >>> 8);
        }

        // After the loop, off has moved past the summed bytes and len is -1, so off + len + 1
        // equals off and the CRC lands right after them; for the palette that is pal_offset +
        // pal_len + 4, where its old CRC was.
        System.arraycopy(Util.toBytes(crc ^= 0xffffffff), 0, buf, off + len + 1, 4);
    }
    
    /**
     * Returns the absolute position in text of the first match, or -1; only the first four bytes
     * of search are compared.
     */
    private int indexOfBytes(byte[] text, int offset, int length, byte[] search)
    {
        int end = offset + length - search.length;
        for (int i = offset; i < end; i++)
        {
            if (text[i] == search[0] && text[i + 1] == search[1] &&
                text[i + 2] == search[2] && text[i + 3] == search[3])
            {
                return i;
            }
        }
        return -1;
    }
    
} /* End SpriteSheet class. */
