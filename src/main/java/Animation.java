/*
 * Loads a sprite animation from a binary resource named by the caller plus ".bin", optionally
 * fetches its PNG sheet through the FortuneTask image cache, and draws one frame as several
 * clipped pieces of that sheet. The constructor reads one stream in a fixed order (base image
 * name, rectangles, piece lists, timings), so the three read methods must run in that order.
 * Sprite decodes sequenceTimings and passes the resulting index to draw, which resolves it through
 * sequenceFrames and then frameRects. releaseImage and dispose hand the sheet back to the cache
 * and drop the tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Animation {
   public int imageId;
   public String imageName;
   public Image image;
   public short imageWidth;
   public short imageHeight;
   /**
    * Chooses how releaseImage returns the sheet to the cache: by bufferIndex and buffer when true,
    * otherwise by imageName and imageId.
    */
   public boolean ownsBuffer = false;
   public int bufferIndex;
   public byte[] buffer;
   /**
    * Four shorts per rectangle (x, y, width, height on the sheet); draw finds rectangle n at index
    * n * 4.
    */
   private short[] frameRects;
   /**
    * One array per piece list, four shorts per piece: rectangle index, flip flags (bit 0
    * horizontal, bit 1 vertical), x offset and y offset from the drawing point.
    */
   private short[][] sequenceFrames;
   /**
    * Each entry packs a sequenceFrames index in its low 10 bits and a hold time in ticks in its
    * top 6 bits, as Sprite decodes them; 0x0C05 shows piece list 5 for 3 ticks.
    */
   public short[][] sequenceTimings;
   /**
    * Two signed bytes per sequence, at i * 2 and i * 2 + 1.
    */
   public byte[] anchorOffsets;

   public Animation() {
   }

   public Animation(String name, int index, boolean loadImage) {
      try {
         StringBuffer pathBuffer = new StringBuffer();
         pathBuffer.append(name);
         pathBuffer.append(".bin");
         DataInputStream stream = GameUtil.openStream(pathBuffer.toString());
         String baseName = stream.readUTF();
         StringBuffer nameBuffer = new StringBuffer();
         nameBuffer.append(baseName);
         nameBuffer.append(".png");
         this.imageId = index;
         this.imageName = nameBuffer.toString();
         // Without the image, imageWidth and imageHeight stay 0, so draw trims every piece to
         // nothing unless they are set elsewhere.
         if (loadImage) {
            this.image = FortuneTask.getImageIndexed(imageName,
                  this.imageId);
            this.imageWidth = (short) this.image.getWidth();
            this.imageHeight = (short) this.image.getHeight();
         }

         this.readFrameRects(stream);
         this.readSequences(stream);
         this.readTimings(stream);
         stream.close();
      } catch (Throwable error) {
         StarMenu.showErrorLog(new StringBuffer().append("Animation.Animation() error. file = ")
               .append(name).toString(), error);
      }

   }

   public void readFrameRects(DataInputStream stream) throws IOException {
      int count = stream.readInt();
      this.frameRects = new short[count * 4];

      for (int i = 0; i < count; ++i) {
         // Each value is stored as a four-byte int in the resource but truncated to 16 bits here.
         this.frameRects[i * 4] = (short) stream.readInt();
         this.frameRects[i * 4 + 1] = (short) stream.readInt();
         this.frameRects[i * 4 + 2] = (short) stream.readInt();
         this.frameRects[i * 4 + 3] = (short) stream.readInt();
      }

   }

   public void readSequences(DataInputStream stream) throws IOException {
      int sequenceCount = stream.readUnsignedByte();
      this.sequenceFrames = new short[sequenceCount][];

      for (int i = 0; i < sequenceCount; ++i) {
         // These two bytes are not used, but must be consumed to keep the stream aligned with the
         // next field.
         stream.skipBytes(2);
         int frameCount = stream.readUnsignedByte();
         this.sequenceFrames[i] = new short[frameCount * 4];

         for (int j = 0; j < frameCount * 4; ++j) {
            // Read unsigned but stored in a short, so 32768 to 65535 become negative; draw masks
            // the index and flags with 0xffff but uses the offsets signed, so 0xFFF6 gives an
            // offset of -10.
            this.sequenceFrames[i][j] = (short) stream.readUnsignedShort();
         }
      }

   }

   public void readTimings(DataInputStream stream) throws IOException {
      int sequenceCount = stream.readUnsignedByte();
      this.sequenceTimings = new short[sequenceCount][];
      this.anchorOffsets = new byte[sequenceCount * 2];

      for (int i = 0; i < sequenceCount; ++i) {
         stream.skipBytes(1);
         int timingCount = stream.readUnsignedByte();
         this.sequenceTimings[i] = new short[timingCount];

         for (int j = 0; j < timingCount; ++j) {
            // Timings are little-endian, unlike the other reads: bytes 05 then 0C give 0x0C05.
            int low = stream.readUnsignedByte();
            int high = stream.readUnsignedByte();
            this.sequenceTimings[i][j] = (short) ((high << 8) + low);
         }

         // Only the high byte of each short is kept, sign included; 0xFB00 gives -5.
         this.anchorOffsets[i * 2] = (byte) (stream.readShort() >> 8);
         this.anchorOffsets[i * 2 + 1] = (byte) (stream.readShort() >> 8);
      }

   }

   public void releaseImage() {
      if (ownsBuffer) {
         FortuneTask.removeCachedImageByHash(imageName, bufferIndex,
               buffer);
      } else {
         FortuneTask.removeCachedImageIndexed(imageName, imageId);
      }

      this.image = null;
   }

   public void dispose() {
      this.releaseImage();
      this.imageName = null;
      this.frameRects = null;
      // The null checks let dispose run on an object whose constructor failed before the tables
      // were read. After dispose, draw must not be called.
      if (this.sequenceFrames != null) {
         for (int i = 0; i < this.sequenceFrames.length; ++i) {
            this.sequenceFrames[i] = null;
         }

         this.sequenceFrames = null;
      }

      if (this.sequenceTimings != null) {
         for (int i = 0; i < this.sequenceTimings.length; ++i) {
            this.sequenceTimings[i] = null;
         }

         this.sequenceTimings = null;
      }

      this.anchorOffsets = null;
   }

   public void draw(int x, int y, boolean flipX, boolean flipY, int frame) {
      // frame is the low 10 bits of a timing entry as Sprite passes it; an index outside
      // sequenceFrames throws.
      short[] frames = this.sequenceFrames[frame];
      for (int k = 0; k < frames.length; k += 4) {
         int rect = (frames[k] & 0xffff) << 2;
         int flags = frames[k + 1] & 0xffff;
         short srcX = this.frameRects[rect];
         short srcY = this.frameRects[rect + 1];
         short srcW = this.frameRects[rect + 2];
         short srcH = this.frameRects[rect + 3];
         // Trims the piece to the sheet: a rectangle at x 90 with width 20 on a 100-wide sheet
         // keeps 10 columns.
         if (srcX + srcW > this.imageWidth) {
            srcW = (short) (this.imageWidth - srcX);
         }

         if (srcY + srcH > this.imageHeight) {
            srcH = (short) (this.imageHeight - srcY);
         }

         if (srcW > 0 && srcH > 0) {
            boolean drawFlipX = flipX ^ (flags & 1) != 0;
            boolean drawFlipY = flipY ^ (flags & 2) != 0;
            int baseX = x;
            int baseY = y;
            int dx;
            // Flipping the whole sprite mirrors each piece offset around the drawing point. The
            // piece's own flags are combined by XOR, so a piece flagged as mirrored is drawn
            // unmirrored when the sprite is flipped.
            if (flipX) {
               dx = baseX - frames[k + 2];
            } else {
               dx = baseX + frames[k + 2];
            }

            int dy;
            if (flipY) {
               dy = baseY - frames[k + 3];
            } else {
               dy = baseY + frames[k + 3];
            }

            // A mirrored piece extends left of its offset point: x 50, offset 10, width 20 with
            // flipX gives dx 40, then 20.
            if (drawFlipX) {
               dx -= srcW;
            }

            if (drawFlipY) {
               dy -= srcH;
            }

            int transform = GameCanvas.getAnchorFlags(drawFlipX,drawFlipY);
            // Pieces wholly left or right of the screen are skipped. Vertically, drawing is
            // clipped between getViewTop() and getFrameHeight().
            if (dx + srcW >= 0 && dx < GameCanvas.getScreenWidth()) {
               int clipX = dx;
               int clipY = dy;
               int clipW = srcW;
               int clipH = srcH;
               if (dy < GameCanvas.getViewTop()) {
                  // Cuts off the rows above the view top: dy 5, view top 20 and height 30 leave 15
                  // rows starting at 20.
                  clipH = srcH + (dy - GameCanvas.getViewTop());
                  clipY = GameCanvas.getViewTop();
               }

               if (dy + srcH > GameCanvas.getFrameHeight()) {
                  // Measured from clipY, so a piece already cut at the top is also bounded at the
                  // bottom.
                  clipH = GameCanvas.getFrameHeight() - clipY;
               }

               if (dx < 0) {
                  clipW += dx;
                  clipX = 0;
               }

               if (dx + srcW > GameCanvas.getScreenWidth()) {
                  clipW = GameCanvas.getScreenWidth() - clipX;
               }

               // Places the image so the source rectangle lands at dx, dy; the clip limits drawing
               // to that piece. Mirrored, the rectangle starts at imageWidth - srcX - srcW, so
               // width 100, x 10, w 20 gives 70.
               int anchorX = dx - (drawFlipX ? this.imageWidth - srcX
                     - srcW : srcX);
               int anchorY = dy - (drawFlipY ? this.imageHeight - srcY
                     - srcH : srcY);
               GameCanvas.setClipRect(clipX, clipY, clipW,clipH);
               GameCanvas.drawImageAnchored(this.image, transform, anchorX,anchorY, 20);
               // Resetting after each piece keeps this piece's clip from limiting the next piece
               // or later drawing.
               GameCanvas.resetClip();
            }
         }
      }

   }
}
