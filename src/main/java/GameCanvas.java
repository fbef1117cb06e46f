/*
 * Holds one full-screen MIDP canvas that draws everything into an off-screen 240x320 buffer and
 * turns raw key and touch events into per-frame bitmasks. The static drawing helpers all work
 * through the buffer's Graphics. Each adds the shared offsetX/offsetY and resolves its anchor
 * before calling the platform with TOP|LEFT, and paint copies the buffer to the screen with an
 * optional shake. Key callbacks change keyHeldMask between frames, and beginFrame and endFrame
 * bracket each game frame to derive newly pressed keys and to clear pending releases and the
 * pointer. getInstance must run before any static draw call, because it creates the font, buffer
 * and graphics, and loadImages must run before the window, frame and wipe helpers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas //游戏画面管理器
{
	/**
	 * Assigned by the private constructor; getInstance creates it on first use.
	 */
	private static GameCanvas instance; //画面管理器实例
	private static Font font; //画面管理器使用的字体
	/**
	 * backImage is only read in this class. While it is null, the screen size queries return the
	 * fixed screenWidth/screenHeight and paint draws the buffer at the origin.
	 */
	private static Image buffer, backImage; //缓冲区画面和背景画面
	private static Graphics graphics; //画面管理器的Graphics对象
	private static int viewTop = 0; //画面可见区顶端y坐标
	private static int frameHeight, screenWidth, screenHeight, gameAreaWidth, gameAreaHeight; //画面高，画面宽，画面高，游戏区宽，游戏区高
	/**
	 * paint takes one off per repaint, so setting it to N gives N repaints of alternating
	 * horizontal offset.
	 */
	public static int shakeFrames = 0; //闪屏帧数

	private static int offsetX = 0, offsetY = 0; //画面偏移坐标
	private static int shakeOffset = 0, frameTick = 0; //闪屏画面偏移坐标，帧计时器
	/**
	 * keyHeldMask is set by the key callbacks and keyPressedMask holds the bits that rose since
	 * prevKeyHeldMask, the snapshot from the last frame. keyReleasedPending delays releases of
	 * keys that no frame has yet seen held, and keyRepeatMask collects platform key repeats until
	 * release.
	 */
	private static int keyHeldMask = 0, keyPressedMask = 0, prevKeyHeldMask = 0, keyReleasedPending = 0, keyRepeatMask = 0; //按键值
	private static boolean inputPolled = false; //是否已经获取了输入
	private static int[] slotIds = new int[14], slotTimes = new int[14];
	private static boolean[] slotUsed = new boolean[14];
	/**
	 * A value of -1 in either coordinate means no pointer is down; selectedKey is the code sent to
	 * keyPressed and keyReleased for touch selection.
	 */
	private static int selectedKey = -1, pointerX = -1, pointerY = -1; //触摸键值，X坐标，Y坐标
	public static boolean pointerDown = false, pointerDragged = false; //触摸状态，触摸拖动状态

	/**
	 * The constructor's initLineMetrics replaces these values with 0 and 16, which makes
	 * lineHeight 17 for all text alignment.
	 */
	private static int lineTop = 0, lineBottom = 16 - 5, lineHeight = lineBottom - lineTop + 1; //行高度
	private static final String[] loadingDots = { ".", "..", "..." }; //等待提示符
	/**
	 * -1 means the width is not measured yet; drawLoading measures it once, using the longest dot
	 * string.
	 */
	private static int loadingDotIndex = 0, loadingTextWidth = -1; //等待提示符索引，等待提示符长度

	private static Image[] wipeFrames = null; //帧动画图像
	private static int animIndex = 0, animTick = 0; //帧索引，帧计时器
	/**
	 * While true, the next updateWipe picks its start frame from the direction it is given.
	 */
	private static boolean animReset = true; //帧动画状态

	private static Image topCap, bottomCap, cornerTop, cornerBottom, panelBackground; //窗口端头，角部、面板背景
	public static Image sharedImage; //共享图像

	public static final int[] 
			whiteTextColors = {0xFFFFFF, 0x000000}, //白色文本颜色
			highlightTextColors = {0xFEDE00, 0x000000}; //高亮文本颜色
	/**
	 * Four colors, one per pixel of border thickness, used by drawColorBars and drawRoundedBox.
	 */
	private static final int[] frameColors = {0x130D19, 0xE5E7E4, 0xC4C0C1, 0x140F15}; //框架颜色

	public static int getViewTop() //返回可见区顶端y坐标
	{
		return viewTop;
	}
	public static int getFrameHeight() //返回画面高
	{
		return frameHeight;
	}
	public static int getScreenWidth() //返回画面宽
	{
		if (backImage != null)
			return buffer.getWidth(); //若背景图像存在，返回缓存画面宽度
		return screenWidth; //否则返回画面宽度
	}
	public static int getScreenHeight() //返回画面高
	{
		if (backImage != null)
			return buffer.getHeight(); //若背景图像存在，返回缓存画面高度
		return screenHeight; //否则返回画面高度
	}
	public static int getGameAreaWidth() //游戏区宽
	{
		return gameAreaWidth;
	}
	public static int getGameAreaHeight() //游戏区高
	{
		return gameAreaHeight;
	}
	public static int getLineHeight() //行高
	{
		return lineHeight;
	}

	/**
	 * Coordinates are in offset space. setClip followed by clipRect with the same rectangle leaves
	 * the clip equal to that rectangle, and resetClip later restores the full buffer, not any
	 * earlier clip.
	 */
	public static void setClipRect(int x, int y, int width, int height) //设置剪切区域
	{
		int clipX = x + offsetX, clipY = y + offsetY; //剪切区域坐标加上偏移坐标
		graphics.setClip(clipX, clipY, width, height); //剪切区域
		graphics.clipRect(clipX, clipY, width, height);
	}
	public static void resetClip() //重置剪切区域
	{
		graphics.setClip(0, 0, getScreenWidth(), getScreenHeight()); //画面大小
	}
	public static void setOffset(int x, int y) //设置画面偏移
	{
		offsetX = x;
		offsetY = y;
	}

	public static void repaintNow() //重绘图像
	{
		instance.repaint(); //重绘画面
		instance.serviceRepaints(); //完成所有挂起的重绘请求
	}
	/**
	 * Shake example: with shakeFrames 4, the next four repaints see 3, 2, 1, 0 after the decrement
	 * and shift by -3, +3, -3, +3, then the offset returns to 0.
	 */
	protected void paint(Graphics g) //画面绘制回调函数
	{
		if (shakeFrames > 0)
		{
			--shakeFrames; //闪屏画面偏移
			shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
		}
		else
		{
			shakeOffset = 0;
		}

		int bufferX = 0, bufferY = 0; //缓存画面的X，Y坐标

		if (backImage != null)
		{
			// Only a background wider than the buffer is drawn, and only then is the buffer
			// centered over it; otherwise the buffer stays at 0,0.
			if (backImage.getWidth() > buffer.getWidth() || backImage.getWidth() > buffer.getWidth())
			{
				g.drawImage(backImage, shakeOffset, 0, Graphics.TOP | Graphics.LEFT); //背景宽大于缓存画面宽时绘制背景

				// Centers the buffer. For example, a 176 px buffer on the 240 px screen gives bufferX
				// = 32.
				bufferX = (screenWidth - buffer.getWidth()) >> 1; //缓存画面在画面中居中
				bufferY = (screenHeight - buffer.getHeight()) >> 1;
			}
		}

		// The shake applies to x only, so the buffer moves sideways.
		g.drawImage(buffer, bufferX + shakeOffset, bufferY, Graphics.TOP | Graphics.LEFT); //绘制缓存画面
	}



	public static void drawColoredString(String str, int x, int y, int anchor, int color) //参数：要绘制的彩色字符串，位置x，位置y，锚点，颜色
	{
		setColor(color);
		drawString(str, x, y, anchor); //设置颜色并绘制字符串
	}
	/**
	 * The anchor is resolved here from font width and the fixed lineHeight instead of by the
	 * platform. Vertical placement therefore never depends on font ascent, and an anchor of 0
	 * means TOP|LEFT. Example: BOTTOM|LEFT at y 315 gives dy 315-17 = 298.
	 */
	public static void drawString(String str, int x, int y, int anchor) //参数：要绘制的字符串，位置xy，锚点
	{
		if (str == null)
		{
			throw new NullPointerException("GameCanvas.drawString() error! str = null.");
		}

		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		else if (!isValidAnchor(anchor))
		{
			throw new IllegalArgumentException("GameCanvas.drawString() error! anchor = " + anchor);
		}

		// lineTop is 0 after initialization, so dy starts at y.
		int dx = x, dy = y - lineTop;

		// isValidAnchor allows only one flag per axis, so at most one of these adjustments applies
		// on each axis.
		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				dx -= getStringWidth(str);
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				dx -= (getStringWidth(str) >> 1);
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				dy -= lineHeight;
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				dy -= (lineHeight >> 1);
			}
		}

		dx += offsetX;
		dy += offsetY;
		// The position is already fully resolved, so the platform call always uses TOP|LEFT.
		graphics.drawString(str, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
	public static int getCharWidth(char ch)
	{
		return font.charWidth(ch);
	}
	public static int getStringWidth(String str)
	{
		return font.stringWidth(str);
	}



	/**
	 * The nine passes cover every offset from -1 to 1 on both axes, the centre included, in the
	 * outline color. The final pass draws the text color on top, which leaves a 1 px outline
	 * around the glyphs.
	 */
	public static void drawOutlinedString(String str, int x, int y, int anchor, int color, int outlineColor) //参数：要绘制的轮廓字符串，位置x，位置y，锚点，文本颜色，轮廓颜色
	{
		final int[] vx = { -1, 0, 1 }, vy = { -1, 0, 1 }; //长度=3

		setColor(outlineColor);
		for (int i = 0; i < vx.length; ++i)
		{
			for (int j = 0; j < vy.length; ++j)
			{
				drawString(str, x + vx[i], y + vy[j], anchor); //在周围各偏移位置绘制描边
			}
		}
		drawColoredString(str, x, y, anchor, color); //绘制文本
	}
	/**
	 * colors[0] is the text color and colors[1] the outline, so the array needs at least two
	 * entries, as whiteTextColors and highlightTextColors have.
	 */
	public static void drawOutlinedStringWithColors(String str, int x, int y, int anchor, int[] colors) //参数：要绘制的轮廓字符串，位置x，位置y，锚点，文本和轮廓的颜色
	{
		drawOutlinedString(str, x, y, anchor, colors[0], colors[1]);
	}

	/**
	 * Centers on the box midpoint; for example, x 41 and width 158 give a centre x of 41+79 = 120.
	 */
	public static void drawStringInRect(String str, int x, int y, int width, int height, int color) //参数：要绘制的字符串，盒子位置x，盒子位置y，盒子宽，盒子高，文本颜色
	{
		setColor(color); //设置颜色并绘制字符串
		drawString(str, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
	public static void drawOutlinedStringInRect(String str, int x, int y, int width, int height, int[] colors) //参数：要绘制的文本，盒子起始位置x，盒子起始位置y，盒子宽，盒子高，颜色
	{
		drawOutlinedStringWithColors(str, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER, colors);
	}
	public static void drawCenteredText(String str, int color) //参数：要绘制的文本，颜色
	{
		setColor(color);
		drawString(str, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	public static void drawImage(Image img, int x, int y, int anchor) //参数：要绘制的图像，放置位置x，放置位置y，锚点
	{
		drawImageAnchored(img, getAnchorFlags(false, false), x, y, anchor); //不翻转放置图片
	}

	/**
	 * The anchor is resolved against the full image size. An untransformed image is drawn
	 * directly, and any other transform goes to drawImageRegion with the resolved point and
	 * TOP|LEFT, so the anchor is not applied twice.
	 */
	public static void drawImageAnchored(Image img, int transform, int x, int y, int anchor) //参数：要绘制的图像翻转设置，放置位置x，放置位置y，锚点
	{
		if (img == null) //非空检测，若图像为空
		{
			throw new NullPointerException("GameCanvas.drawImage() error! img = null.");
		}

		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		else if (!isValidAnchor(anchor))
		{
			throw new IllegalArgumentException("GameCanvas.drawImage() error! anchor = " + anchor);
		}

		int dx = x, dy = y;

		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) //右对齐
			{
				dx -= img.getWidth(); //减去宽度
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) //水平居中
			{
				dx -= (img.getWidth() >> 1); //减去宽度的一半
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) //下对齐
			{
				dy -= img.getHeight(); //减去高度
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) //垂直居中
			{
				dy -= (img.getHeight() >> 1); //减去高度的一半
			}
		}

		if (transform == getAnchorFlags(false, false)) //若图像翻转设置等于0
		{
			graphics.drawImage(img, dx + offsetX, dy + offsetY, Graphics.TOP | Graphics.LEFT); //绘制普通图像
		}
		else
		{
			// dx and dy are passed without the offset because drawImageRegion adds offsetX/offsetY
			// itself.
			drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, dx, dy, Graphics.TOP | Graphics.LEFT); //按翻转设置绘制整幅图像
		}
	}
	/**
	 * The anchor uses the region's width and height. The transforms getAnchorFlags returns (none,
	 * mirror, rotate 180, mirror-rotate 180) keep width and height, so the untransformed size fits
	 * them.
	 */
	public static void drawImageRegion(Image img, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) //区域绘制参数：要绘制的图像，区域起点x，y，区域的宽，高，图像翻转设置，位置x，y，锚点
	{
		if (img == null)
		{
			throw new NullPointerException("GameCanvas.drawRegion() error! img = null.");
		}

		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		else if (!isValidAnchor(anchor))
		{
			throw new IllegalArgumentException("GameCanvas.drawRegion() error! anchor = " + anchor);
		}

		int dx = x, dy = y;

		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				dx -= width;
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				dx -= (width >> 1);
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				dy -= height;
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				dy -= (height >> 1);
			}
		}

		// An untransformed draw of the whole image takes drawImage instead of drawRegion.
		if (transform == getAnchorFlags(false, false) && sx == 0 && sy == 0 && width == img.getWidth() && height == img.getHeight())
		{
			graphics.drawImage(img, dx + offsetX, dy + offsetY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.drawRegion(img, sx, sy, width, height, transform, dx + offsetX, dy + offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawImageCentered(Image img, int x, int y, int width, int height) //在矩形区域中居中显示图片（通过参数）
	{
		drawImage(img, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
	public static void drawImageAtScreenCenter(Image img) //在矩形区域中居中显示图片（通过画面）
	{
		drawImage(img, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}



	public static void drawLine(int x0, int y0, int x1, int y1) //参数：画出一条线的xy坐标，画线
	{
		x0 += offsetX;
		y0 += offsetY;
		x1 += offsetX;
		y1 += offsetY;
		graphics.drawLine(x0, y0, x1, y1);
	}

	/**
	 * Draws one 1 px line per color, each shifted by 1 across the bar, so the four frameColors
	 * make a 4 px band. Length is reduced by one because drawLine includes both end points; for
	 * example, length 10 from x 0 covers x 0 to 9.
	 */
	public static void drawColorBars(int x, int y, int[] colors, int length, boolean vertical) //绘制一系列平行线，参数：起始线位置x，y，颜色数组，线长，线条垂直？
	{
		--length; //绘制线长减1
		for (int i = 0; i < colors.length; ++i) //根据长度绘制线条
		{
			setColor(colors[i]);
			if (vertical)
			{
				drawLine(x + i, y, x + i, y + length); //竖线
			}
			else
			{
				drawLine(x, y + i, x + length, y + i); //横线
			}
		}
	}
	public static void drawRectColor(int x, int y, int width, int height, int color) //设置矩形颜色
	{
		setColor(color);
		drawRect(x, y, width, height);
	}
	/**
	 * Graphics.drawRect outlines width+1 by height+1 pixels, so passing width-1 makes the outline
	 * cover exactly width by height.
	 */
	public static void drawRect(int x, int y, int width, int height) //绘制矩形线条
	{
		x += offsetX; //起始X坐标加上画面X偏移
		y += offsetY; //起始Y坐标加上画面Y偏移
		graphics.drawRect(x, y, width - 1, height - 1); //根据传进参数绘制矩形
	}
	public static void fillRect(int x, int y, int width, int height) //绘制矩形
	{
		x += offsetX; //起始X坐标加上画面X偏移
		y += offsetY; //起始Y坐标加上画面Y偏移
		graphics.fillRect(x, y, width, height); //根据参数绘制矩形
	}
	public static void fillRectColor(int x, int y, int width, int height, int color) //绘制矩形颜色
	{
		setColor(color);
		fillRect(x, y, width, height);
	}
	/**
	 * The +1 adds a column and a row for partial tiles, and the clip trims the overflow. Example:
	 * width 100 with a 40 px image gives 3 columns covering 120 px, clipped to 100.
	 */
	public static void tileImage(Image img, int x, int y, int width, int height) //绘制重复图像
	{
		int cols = width / img.getWidth() + 1, rows = height / img.getHeight() + 1;

		setClipRect(x, y, width, height);
		for (int i = 0; i < cols; ++i) //根据绘制参数绘制重复图像
		{
			for (int j = 0; j < rows; ++j)
			{
				drawImage(img, x + i * img.getWidth(), y + j * img.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		// This restores the full buffer, not any clip the caller had before.
		resetClip();
	}
	public static void tileFullScreen(Image img) //填充全屏图像
	{
		tileImage(img, 0, 0, getScreenWidth(), getScreenHeight());
	}
	public static void fillScreen(int color) //填充全屏色块
	{
		setColor(color);
		fillRect(0, 0, getScreenWidth(), getScreenHeight());
	}
	public static void setColor(int color) //设置绘制颜色
	{
		graphics.setColor(color);
	}
	/**
	 * Maps flip flags to Sprite transforms; (false,false) gives TRANS_NONE, which the draw helpers
	 * test for as "no transform". TRANS_MIRROR_ROT180 mirrors and then rotates by 180 degrees,
	 * which amounts to a vertical flip.
	 */
	public static int getAnchorFlags(boolean flipHorizontal, boolean flipVertical) //获得图像变换值
	{
		if (flipHorizontal)
		{
			if (flipVertical)
			{
				return Sprite.TRANS_ROT180; //0011
			}
			else
			{
				return Sprite.TRANS_MIRROR; //0010
			}
		}
		else
		{
			if (flipVertical)
			{
				return Sprite.TRANS_MIRROR_ROT180; //0001
			}
			else
			{
				return Sprite.TRANS_NONE; //0000
			}
		}
	}

	/**
	 * Each axis must carry exactly one flag, and t & (t-1) == 0 tests that t has one bit. Example:
	 * TOP|BOTTOM|LEFT fails on the vertical axis, and HCENTER alone fails because its vertical
	 * part is 0.
	 */
	private static boolean isValidAnchor(int anchor) //检测锚点是否有效，有效返回True（垂直和水平方向各只能有一个标志）
	{
		if (anchor == (Graphics.TOP | Graphics.LEFT) || anchor == 0)
		{
			return true;
		}

		boolean valid = true;

		if (valid)
		{
			int t = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);

			valid = (t != 0) && ((t & (t - 1)) == 0);
		}
		if (valid)
		{
			int t = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);

			valid = (t != 0) && ((t & (t - 1)) == 0);
		}
		return valid;
	}
	/**
	 * Call before the frame's game logic so that isKeyPressed sees this frame's new presses; pair
	 * it with endFrame afterwards.
	 */
	public static void beginFrame() //开始绘制
	{
		updateKeyState(); //更新输入状态
		clearFrameHook();
	}
	/**
	 * Applies deferred releases and clears the touch point so that the next frame starts clean.
	 */
	public static void endFrame() //结束绘制
	{
		clearKeyReleases(); //释放按键
		resetInput(); //重置触摸状态
	}


	/**
	 * If the last frame skipped endFrame, inputPolled is still true, so pending releases are
	 * applied first. Example: prevKeyHeldMask 0b0001 and keyHeldMask 0b0101 give keyPressedMask
	 * 0b0100.
	 */
	private static void updateKeyState() //更新按键状态
	{
		if (inputPolled)
		{
			clearKeyReleases();
		}
		keyPressedMask = (~prevKeyHeldMask) & keyHeldMask; //按下的按键
		prevKeyHeldMask = keyHeldMask;
		++frameTick;
		inputPolled = true;
	}
	private static void clearKeyReleases() //释放按键
	{
		// Removes only the deferred releases; keys released while already seen held were cleared
		// in keyReleased.
		keyHeldMask &= ~keyReleasedPending;
		keyReleasedPending = 0;
		inputPolled = false;
	}
	protected void keyPressed(int keyCode) //按键按下
	{
		int keyMask = mapKeyCode(keyCode); //返回键码对应的按键位

		keyHeldMask |= keyMask;
	}
	/**
	 * A key that no frame has seen held is not cleared at once but queued in keyReleasedPending. A
	 * press and release between two frames then still reaches updateKeyState as a press, and
	 * endFrame removes it afterwards.
	 */
	protected void keyReleased(int keyCode) //释放按键
	{
		int keyMask = mapKeyCode(keyCode);

		if ((prevKeyHeldMask & keyMask) != 0)
		{
			keyHeldMask &= ~keyMask;
		}
		else
		{
			keyReleasedPending |= keyMask;
		}
		// Releasing a key ends its repeat state, which isKeyTriggered relies on.
		keyRepeatMask &= ~keyMask;
	}
	protected void keyRepeated(int keyCode) //重复按键
	{
		int keyMask = mapKeyCode(keyCode);

		keyRepeatMask |= keyMask;
	}
	public static boolean isKeyHeld(int keyMask) //按键是否被按住
	{
		return (keyHeldMask & keyMask) != 0;
	}
	public static boolean isKeyPressed(int keyMask) //按键是否被按下
	{
		return (keyPressedMask & keyMask) != 0;
	}
	public static int getPressedMask() //返回被按位
	{
		return keyPressedMask;
	}

	/**
	 * True on the frame a key first goes down, and on every frame after the platform reports a
	 * repeat, until the key is released.
	 */
	public static boolean isKeyTriggered(int keyMask)
	{
		if (isKeyPressed(keyMask))
		{
			return true;
		}
		if ((keyRepeatMask & keyMask) != 0)
		{
			return true;
		}
		return false;
	}
	public static boolean anyKeyPressed() //任意按键被按下
	{
		// 8191 covers bits 1 to 4096, and ORing in 8192 gives 0x3FFF, all fourteen bits mapKeyCode
		// can return.
		return isKeyPressed(8191 | 4096 | 8192); //按下返回true
	}
	/**
	 * Each result is a single bit, so masks can be combined. A negative code maps like its
	 * positive counterpart, and unknown codes give 0, which makes press and release no-ops.
	 */
	private static int mapKeyCode(int keyCode)
	{
		if (keyCode < 0) //取绝对值
		{
			keyCode = -keyCode;
		}

		switch (keyCode)
		{
		case 1:
		case KEY_NUM2: /* 2 */
			return 1; //返回相应按键的按键位
		case 2:
		case KEY_NUM8: /* 8 */
			return 16;
		case 3:
		case KEY_NUM4: /* 4 */
			return 64;
		case 4:
		case KEY_NUM6: /* 6 */
			return 4;
		case 5:
		case KEY_NUM5: /* 5 */
			return 256;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case KEY_POUND: /* # */
			return 512;
		case KEY_STAR: /* * */
			return 2048;
		case KEY_NUM0: /* 0 */
			return 1024;
		case KEY_NUM1: /* 1 */
			return 128;
		case KEY_NUM3: /* 3 */
			return 2;
		case KEY_NUM7: /* 7 */
			return 32;
		case KEY_NUM9: /* 9 */
			return 8;
		default:
			break;
		}

		return 0; //没有对应按键返回0
	}


	/**
	 * Without flipping this tests bit 8192, which key code 7 and the right touch zone produce;
	 * flipped, it tests bit 4096 from code 6.
	 */
	public static boolean isSoftKeyLeftPressed()
	{
		return isKeyboardFlipped() ? isKeyPressed(4096) : isKeyPressed(8192); //是否按下软件左键
	}
	public static boolean isSoftKeyMenuPressed()
	{
		// Also accepts bit 256, produced by code 5 and KEY_NUM5.
		return isKeyPressed((isKeyboardFlipped() ? 8192 : 4096) | 0x100); //是否按下导航软键
	}
	public static boolean isSoftKeyRightPressed()
	{
		return isKeyPressed(isKeyboardFlipped() ? 8192 : 4096); //是否按下软件右键
	}
	/**
	 * Returns the constant false, so callers take their unflipped branch and drawSoftKeyLabels
	 * never swaps.
	 */
	public static boolean isKeyboardFlipped()
	{
		return false;
	}
	/**
	 * Bounds include the right and bottom edge. The bottom 23 px strip acts as two virtual keys 60
	 * px wide; on 240x320, x < 60 with y > 297 sends code 6 and x > 180 with y > 297 sends code 7.
	 * Any other point is stored as the touch position.
	 */
	protected void pointerPressed(int x, int y) //触摸屏按下
	{
		if (!(x < 0 || x > getScreenWidth() || y < 0 || y > getScreenHeight())) //屏幕内
		{
			if (x < 60 && y > screenHeight - 23) //在此虚拟键上（左）
			{
				keyPressed(6); //模拟按下键码6
			}
			else if (x > screenWidth - 60 && y > screenHeight - 23) //在此虚拟键上（右）
			{
				keyPressed(7); //模拟按下键码7
			}
			else
			{
				pointerX = x; //触摸坐标
				pointerY = y;
			}
		}
	}
	protected void pointerReleased(int x, int y) //触摸屏释放
	{
		if (!(x < 0 || x > getScreenWidth() || y < 0 || y > getScreenHeight()))
		{
			if (x < 60 && y > screenHeight - 23) //在此虚拟键上（左）
			{
				keyReleased(6); //模拟松开键码6
			}
			else if (x > screenWidth - 60 && y > screenHeight - 23) //在此虚拟键上（右）
			{
				keyReleased(7); //模拟松开键码7
			}
			else
			{
				// If no key has been selected, selectedKey is still -1, which mapKeyCode folds to
				// 1, so bit 1 is released.
				pointerX = -1; //触摸坐标
				pointerY = -1;
				getInstance().keyReleased(selectedKey); //按键释放
			}
		}
	}
	/**
	 * Only 1 to 5 change the selection. Any other value leaves the previous one, but it is still
	 * pressed again below, and codes 1 to 5 map to bits 1, 16, 64, 4 and 256.
	 */
	public static void setSelectedKey(int key) //设定选定键值
	{
		switch (key)
		{
		case 1:
			selectedKey = 1;
			break;
		case 2:
			selectedKey = 2;
			break;
		case 3:
			selectedKey = 3;
			break;
		case 4:
			selectedKey = 4;
			break;
		case 5:
			selectedKey = 5;
			break;
		default:
			break;
		}
		getInstance().keyPressed(selectedKey);
	}
	public static void clearFrameHook()
	{
	}
	public static void resetInput() //重置输入
	{
		resetPointer(); //重置触摸状态
	}
	public static void resetPointer()
	{
		pointerX = -1; //触摸坐标
		pointerY = -1;
		pointerDown = false; //触摸状态
		pointerDragged = false;
	}
	public static int getPointerX() //返回按下像素点x坐标
	{
		return pointerX;
	}
	public static int getPointerY() //返回按下像素点y坐标
	{
		return pointerY;
	}
	/**
	 * Either coordinate at -1 marks the pointer as inactive.
	 */
	public static boolean isPointerActive() //检测指针是否活跃
	{
		return !(pointerX == -1 || pointerY == -1); //如果x、y不为-1它活跃
	}
	/**
	 * Both edges are inclusive, so a width of 10 at x 0 accepts pointer x 0 to 10.
	 */
	public static boolean isPointerInRect(int x, int y, int width, int height)
	{
		if (isPointerActive())
		{
			return pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height;
		}
		else
		{
			return false;
		}
	}
	protected void hideNotify() //取消显示回调
	{
		GameUtil.onHide();
	}
	protected void showNotify() //显示回调
	{
		// GameUtil.onShow runs only once FortuneTask.loaded is set.
		if (FortuneTask.loaded)
		{
			GameUtil.onShow();
		}
	}
	/**
	 * The screen size must be set before initGraphics, which sizes the buffer from screenWidth and
	 * screenHeight.
	 */
	private GameCanvas()
	{
		instance = this; //初始化画面管理器实例
		initScreenSize();
		initGraphics();
		initLineMetrics();
	}
	/**
	 * The canvas size is fixed at 240x320 whatever the device reports. The 176x208 game area is
	 * where drawMenuFull places a menu when it is not centered.
	 */
	private void initScreenSize()
	{
		setFullScreenMode(true); //打开全屏
		 screenWidth = 240;
		 screenHeight = 320;
		frameHeight = screenHeight; //320
		gameAreaWidth = 176;
		gameAreaHeight = 208;
	}

	private static void initLineMetrics()
	{	
		lineTop = 0;
		lineBottom = 16;
		lineHeight = lineBottom - lineTop + 1;
	}

	/**
	 * Every helper draws into this buffer's Graphics; the font is set once here and is also used
	 * for width measurement.
	 */
	private void initGraphics()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		buffer = GameUtil.createImage(screenWidth, screenHeight);
		graphics = buffer.getGraphics();
		graphics.setFont(font);
	}
	public static GameCanvas getInstance() //获得画面管理器实例
	{
		if (instance == null)
		{
			instance = new GameCanvas(); //创建新画面
		}
		return instance;
	}



	/**
	 * The width is measured with the longest dot string and the text is placed that far from the
	 * right edge. The prefix then stays put as the dots grow, and the dot index still advances
	 * when str is blank.
	 */
	public static void drawLoading(int id, String str) //等待信息绘制
	{
		fillScreen(0); //黑色屏幕
		if (loadingTextWidth == -1)
		{
			loadingTextWidth = getStringWidth("正在加载资源" + loadingDots[loadingDots.length - 1]); //等待提示符长度
		}
		if (!GameUtil.isBlank(str))
		{
			drawCenteredText(str, 0xFFFFFF); //绘制等待文本
			drawColoredString("正在加载资源" + loadingDots[loadingDotIndex], getScreenWidth() - loadingTextWidth - 5, getScreenHeight() - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF); //绘制等待提示符
		}
		++loadingDotIndex;
		// The index passes through GameUtil.wrap with bounds 0 and the last index of loadingDots.
		loadingDotIndex = GameUtil.wrap(loadingDotIndex, 0, loadingDots.length - 1); //等待提示符索引循环
	}
	public static void drawBothLabels(String left, String right) //绘制两个标签
	{
		drawSoftKeyLabelsDefault(left, right, 0, 0, getScreenWidth(), getScreenHeight()); //参数：左标签，右标签，标签起始x坐标，起始y坐标，标签宽，标签高
	}
	/**
	 * Labels sit in the bottom corners, inset by margin on both axes; blank labels are skipped.
	 */
	public static void drawSoftKeyLabels(String left, String right, int x, int y, int width, int height, int margin) //绘制软键标签
	{
		final int offset = margin; //标签偏移
		String first = left, second = right; //第一（左），第2（右）标签
		if (isKeyboardFlipped())
		{
			first = right; //键盘反转，右标签交换到左侧
			second = left; //左标签交换到右边
		}
		if (!GameUtil.isBlank(first))
		{
			drawString(first, x + offset, y + height - offset, Graphics.BOTTOM | Graphics.LEFT); //绘制左标签
		}
		if (!GameUtil.isBlank(second))
		{
			drawString(second, x + width - offset, y + height - offset, Graphics.BOTTOM | Graphics.RIGHT); //绘制右标签
		}
	}
	public static void drawSoftKeyLabelsDefault(String left, String right, int x, int y, int width, int height) //绘制软键标签（默认）
	{
		final int margin = 5;

		drawSoftKeyLabels(left, right, x, y, width, height, margin); //参数：左标签，右标签，标签起始x坐标，起始y坐标，标签宽，标签高，标签间隙
	}


	/**
	 * Digit d is cut from the strip at d*width. Digits advance by spacing, and
	 * digits.length*spacing is the width used for anchoring. Example: "305", width 10, spacing 9,
	 * RIGHT at x 100: sumWidth 27, dx 73, and digits from sx 30, 0, 50 land at 73, 82, 91.
	 */
	public static void drawNumber(Image img, String str, int width, int height, int spacing, int x, int y, int anchor) //绘制数字，参数：图像文件，要显示的字符串，图像宽度，图像高度，图像间隔，坐标X，Y，锚点
	{
		int[] digits = GameUtil.toDigits(str); //根据字符串返回一个整数数组
		int sumWidth = digits.length * spacing; //数组长度*间隔

		if (str == null || img == null)
		{
			throw new NullPointerException("GameCanvas.drawNumber() error!"); //非空检测
		}

		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		else if (!isValidAnchor(anchor))
		{
			throw new IllegalArgumentException("GameCanvas.drawNumber() error! anchor = " + anchor);
		}

		int dx = x, dy = y;

		if ((anchor & Graphics.LEFT) != Graphics.LEFT)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				dx -= sumWidth; //总宽
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				dx -= (sumWidth >> 1); //总宽的一半
			}
		}
		if ((anchor & Graphics.TOP) != Graphics.TOP)
		{
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				dy -= height; //高
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				dy -= (height >> 1); //高的一半
			}
		}

		for (int i = 0; i < digits.length; ++i) //依次绘制该数字
		{
			drawImageRegion(img, digits[i] * width, 0, width, height, getAnchorFlags(false, false), dx + i * spacing, dy, Graphics.TOP | Graphics.LEFT);
		}
	}



	public static void drawMenu(String info, String[] menuItems, int selectedItem, boolean center, int tick) //绘制菜单，参数：菜单标题，菜单显示项数组，选定的项，是否居中，动画帧计数
	{
		drawMenuFull(info, menuItems, selectedItem, center, true, tick);
	}

	/**
	 * Height grows by 45 for a title and 4 otherwise, plus 21 per non-blank item, minus 1, plus a
	 * 4 px bottom border. Example: a title and 3 items give 45+63-1+4 = 111; centered on 240x320,
	 * menuX = 41 and menuY = ((320-111)>>1)-10 = 94.
	 */
	public static void drawMenuFull(String info, String[] menuItems, int selectedItem, boolean center, boolean tiledPanel, int tick) //绘制菜单，参数：菜单标题，菜单显示项数组，选定的项，是否居中，是否平铺面板背景，动画帧计数
	{
		int border = 4, menuWidth = 158, menuHeight = 0, titleHeight = 30;
		int infoHeight = titleHeight + 1, itemHeight = 20, itemStep = itemHeight + 1, menuItemX = 0, infoY = 0;
		int menuItemY = 0;
		boolean hasInfo;
		if (!GameUtil.isBlank(info))
		{
			menuHeight += infoHeight + border + 10;
			hasInfo = true;
		}
		else
		{
			menuHeight += border;
			hasInfo = false;
		}
		if (menuItems != null)
		{
			for (int i = 0; i < menuItems.length; ++i)
			{
				if (!GameUtil.isBlank(menuItems[i]))
				{
					menuHeight += itemStep;
				}
			}
			// Drops the 1 px gap after the last row; it is also subtracted when the array has no
			// non-blank items.
			--menuHeight;
		}
		menuHeight += border;

		int menuX = (getGameAreaWidth() - menuWidth) >> 1, menuY = ((getGameAreaHeight() - menuHeight) >> 1) - 10;
		if (center)
		{
			menuX = (getScreenWidth() - menuWidth) >> 1;
			menuY = ((getScreenHeight() - menuHeight) >> 1) - 10;
		}

		int infoX = menuX;
		infoY = menuY + border;
		menuItemX = menuX;
		if (!hasInfo)
		{
			menuItemY = menuY + border;
		}
		else
		{
			menuItemY = menuY + border + infoHeight;
		}

		// The window extends 45 px above the menu and 20 px below it, so the example draws a 176
		// px window from y 49.
		drawWindowFull(menuX, menuY - 45, menuWidth, menuHeight + 65, true, true, tiledPanel);

		// The arrow image is fetched on every call. Both arrows sit at x = screen width/2 - 5, and
		// the top one is flipped vertically; in the example they are at y 89 and y 200 before
		// bobbing.
		Image image = FortuneTask.getImage("/u_36.png");
		int arrowX1 = (getScreenWidth() / 2) - 5;
		int arrowX2 = arrowX1;
		int arrowY1 = menuY - 5;
		int arrowY2 = menuY + menuHeight - 5;		 
		// tick % 3 makes the two arrows bob 0 to 2 px away from the menu.
		int arrowBob = tick % 3;
		drawImageAnchored(image, getAnchorFlags(false, true), arrowX1, arrowY1 - arrowBob, 0);
		drawImageAnchored(image, getAnchorFlags(false, false), arrowX2, arrowY2 + arrowBob, 0);


		if (!GameUtil.isBlank(info))
		{
			drawOutlinedStringInRect(info, infoX, infoY, menuWidth, titleHeight, highlightTextColors); //绘制菜单标题
		}
		if (menuItems != null)
		{
			for (int i = 0; i < menuItems.length; ++i) //逐一绘制菜单项
			{
				if (!GameUtil.isBlank(menuItems[i]))
				{
					if (i == selectedItem)
					{
						drawOutlinedStringInRect(menuItems[i], menuItemX, menuItemY + itemStep * i, menuWidth, itemHeight, highlightTextColors); //绘制被选定的菜单项（绘制高亮选定菜单）
					}
					else
					{
						drawOutlinedStringInRect(menuItems[i], menuItemX, menuItemY + itemStep * i, menuWidth, itemHeight, whiteTextColors); //绘制菜单其他项
					}
				}
			}
		}
	}



	//////////////////////////////////////////////////////////////
	private static void loadWipeFrames()
	{
		// Builds fourteen 32x32 frames. The same int array is refilled by GameUtil.fillPixels with
		// i*8 (0 to 104) before each frame is created, and createRGBImage is passed true for
		// alpha.
		final int frameSize = 8;
		int[] imgData = new int[(frameSize * 4) * (frameSize * 4)];
		wipeFrames = new Image[frameSize + 6];
		for (int i = 0; i < wipeFrames.length; ++i) //逐帧生成图像
		{
			GameUtil.fillPixels(imgData, i * frameSize);
			wipeFrames[i] = GameUtil.createRGBImage(imgData, frameSize * 4, frameSize * 4, true);
		}
	}	
	
	/**
	 * Returns null until loadImages has run.
	 */
	public static Image getWipeFrame()
	{
		return wipeFrames != null ? wipeFrames[11] : null;
	}
	
	/**
	 * Each call tiles the current frame over the whole screen and then steps one frame in the
	 * given direction. It returns true once it steps past the end, or at once if frames were never
	 * loaded. Going outward, calls 1 to 14 draw frames 0 to 13, and the 14th returns true and
	 * re-arms the next run; the direction must not change mid-run.
	 */
	public static boolean updateWipe(boolean buildOutwards)
	{
		final int ticksPerFrame = 1;

		if (wipeFrames == null)
		{
			return true;
		}
		
		if (animReset)
		{
			if (buildOutwards)
			{
				animIndex = 0;
			}
			else
			{
				animIndex = wipeFrames.length - 1;
			}
			animReset = false;
		}
		
		GameCanvas.tileFullScreen(wipeFrames[animIndex]);
		
		if (buildOutwards)
		{
			if (++animTick >= ticksPerFrame)
			{
				animTick = 0;
				++animIndex;
				if (animIndex >= wipeFrames.length)
				{
					animReset = true;
				}
			}
		}
		else
		{
			if (++animTick >= ticksPerFrame)
			{
				animTick = 0;
				--animIndex;
				if (animIndex < 0)
				{
					animReset = true;
				}
			}
		}
		
		return animReset;
	}
	//////////////////////////////////////////////////////////////
	

	public static void loadImages()
	{
		// Must run before any window, frame or panel helper, since those dereference these images.
		topCap = FortuneTask.boardView.loadImage("/u_3.png");
		bottomCap = FortuneTask.boardView.loadImage("/u_4.png");
		cornerBottom = FortuneTask.boardView.loadImage("/u_2.png");
		cornerTop = FortuneTask.boardView.loadImage("/u_1.png");
		panelBackground = GameUtil.createColorImage(40, 40, 0x42, 0xFFFFFF);
		loadWipeFrames();
	}
	public static void drawPanelBackground(int x, int y, int width, int height)
	{
		tileImage(panelBackground, x, y, width, height);
	}

	public static void drawPanel(int x, int y, int width, int height, boolean tiled) //框架用背景绘制
	{
		if (tiled)
		{
			tileImage(panelBackground, x, y, width, height); //绘制重复的背景图案
		}
		else
		{
			fillRectColor(x, y, width, height, 0xB0AFD1); //绘制矩形背景色
		}
	}

	/**
	 * topOffset shifts the framed body down and, when nonzero, adds a second top bar at by+18. The
	 * caps stay centered on the unshifted x, y and height. Side bars run between the corner
	 * images, 3 px in from each edge.
	 */
	public static void drawFramedPanel(int x, int y, int width, int height, int topOffset, boolean drawPanel)
	{
		int bx = x, by = y + topOffset, bw = width, bh = height - topOffset;

		if (drawPanel)
		{
			if (topOffset != 0)
			{
				drawPanelBackground(bx + 3, by + 18, bw - 6, bh - 42);
			}
			else
			{ 
				drawPanelBackground(bx + 3, by + 6, bw - 6, bh - 30);
			}
		}

		drawColorBars(bx + 33, by + 6, frameColors, bw - 66, false); //上

		if (topOffset != 0)
		{
			drawColorBars(bx + 22, by + 18, frameColors, bw - 44, false); //第2
		}

		drawColorBars(bx + 3, by + cornerTop.getHeight(), frameColors, bh - cornerTop.getHeight() - cornerBottom.getHeight(), true); //左
		// bx+bw-3-4 starts the 4 px band so that it ends 3 px inside the right edge, mirroring the
		// left bar.
		drawColorBars(bx + bw - 3 - frameColors.length, by + cornerTop.getHeight(), frameColors, bh - cornerTop.getHeight() - cornerBottom.getHeight(), true); //右

		drawColorBars(bx + 28, by + bh - 28, frameColors, bw - 56, false); //第2
		drawColorBars(bx + 29, by + bh - 10, frameColors, bw - 58, false); //下

		drawImageAnchored(cornerTop, getAnchorFlags(false, false), bx, by, Graphics.TOP | Graphics.LEFT); //上左
		// The mirrored corner is anchored at its right edge, so it ends at bx+bw whatever its
		// width.
		drawImageAnchored(cornerTop, getAnchorFlags(true, false), bx + bw, by, Graphics.TOP | Graphics.RIGHT); //上右

		drawImageAnchored(cornerBottom, getAnchorFlags(false, true), bx, by + bh - 1, Graphics.BOTTOM | Graphics.LEFT); //底部左
		drawImageAnchored(cornerBottom, getAnchorFlags(true, true), bx + bw, by + bh - 1, Graphics.BOTTOM | Graphics.RIGHT); //底部右

		drawImage(topCap, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER); //上端
		drawImage(bottomCap, x + (width >> 1), y + height, Graphics.BOTTOM | Graphics.HCENTER); //底部帽
	}
	public static void drawFrame(int x, int y, int width, int height, boolean drawPanel)
	{
		drawFramedPanel(x, y, width, height, 11, drawPanel);
	}
	public static void drawBorder(int x, int y, int width, int height, boolean drawPanel)
	{
		drawFramedPanel(x, y, width, height, 0, drawPanel);
	}
	public static void drawWindow(int x, int y, int width, int height, boolean drawTop, boolean drawPanel)
	{
		drawWindowFull(x, y, width, height, drawTop, drawPanel, true);
	}
	/**
	 * Uses cornerBottom for all four corners, flipped as needed. The panel is inset 3 px at the
	 * sides and 7 px at top and bottom, and the side bars span the height minus two corner
	 * heights.
	 */
	public static void drawWindowFull(int x, int y, int width, int height, boolean drawTop, boolean drawPanel, boolean tiledPanel)
	{
		final int topOffset = 0;

		int bx = x, by = y + topOffset, bw = width, bh = height - topOffset;

		if (drawPanel)
		{ 
			drawPanel(bx + 3, by + 7, bw - 6, bh - 14, tiledPanel);
		}

		drawColorBars(bx + 31, by + 7, frameColors, bw - 62, false); //上

		drawColorBars(bx + 3, by + cornerBottom.getHeight(), frameColors, bh - cornerBottom.getHeight() - cornerBottom.getHeight(), true); //左
		drawColorBars(bx + bw - 3 - frameColors.length, by + cornerBottom.getHeight(), frameColors, bh - cornerBottom.getHeight() - cornerBottom.getHeight(), true); //右

		drawColorBars(bx + 29, by + bh - 10, frameColors, bw - 58, false); //下


		drawImageAnchored(cornerBottom, getAnchorFlags(false, false), bx, by + 2, Graphics.TOP | Graphics.LEFT); //上左
		drawImageAnchored(cornerBottom, getAnchorFlags(true, false), bx + bw, by + 2, Graphics.TOP | Graphics.RIGHT); //上右

		drawImageAnchored(cornerBottom, getAnchorFlags(false, true), bx, by + bh - 1, Graphics.BOTTOM | Graphics.LEFT); //底部左
		drawImageAnchored(cornerBottom, getAnchorFlags(true, true), bx + bw, by + bh - 1, Graphics.BOTTOM | Graphics.RIGHT); //底部右

		if (drawTop)
		{	
			drawImage(topCap, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER); //上端
		}
	}


	/**
	 * Only the bottom-right corner image is drawn; the left bar starts flush at bx instead of 3 px
	 * in.
	 */
	public static void drawCompactWindow(int x, int y, int width, int height, boolean drawPanel)
	{
		final int topOffset = 0;

		int bx = x, by = y + topOffset, bw = width, bh = height - topOffset;

		if (drawPanel)
		{	
			drawPanelBackground(bx + 3, by, bw - 6, bh - 7);
		}

		drawColorBars(bx, by, frameColors, bh - 6, true); //左
		drawColorBars(bx + bw - 3 - frameColors.length, by, frameColors, bh - cornerBottom.getHeight(), true); //右

		drawColorBars(bx + 1, by, frameColors, bw - 3 - 2, false); //上
		drawColorBars(bx + 1, by + bh - 10, frameColors, bw - cornerBottom.getWidth() - 1, false); //下

		drawImageAnchored(cornerBottom, getAnchorFlags(true, true), bx + bw, by + bh - 1, Graphics.BOTTOM | Graphics.RIGHT); //底部右
	}
	
	/**
	 * The origin moves to (120,150), so the tables hold positions relative to the ring centre:
	 * twelve points, and a half-step set midway between them for the moment of turning. Example,
	 * zodiac 3 unstepped: slot 0 at (0,-110) draws cell 3 from selectedStrip, and slot 1 at
	 * (55,-95) draws cell 4.
	 */
	public static void drawRingIcons(Image normal, Image selectedStrip, int zodiac, boolean stepLeft, boolean stepRight)
	{
		setOffset(120, 150);

		int[][] ringPosNormal =
		{
			{ 0, 55, 86, 99, 86, 55, 0, -55, -86, -99, -86, -55 },
			{ -110, -95, -49, 0, 49, 95, 110, 95, 49, 0, -49, -95 }
		}, ringPosHalfStep =
		{
			{ 28, 73, 94, 94, 73, 28, -28, -73, -94, -94, -73, -28 },
			{ -104, -73, -25, 25, 73, 104, 104, 73, 25, -25, -73, -104 }
		};

		int[][] ringPos = ringPosNormal;
		int cellIndex = zodiac;

		if (stepLeft | stepRight)
		{
			ringPos = ringPosHalfStep;

			// A step to the right starts one cell later, so the half-step positions show the ring
			// turning the other way.
			if (!stepLeft)
			{
				++cellIndex;
				cellIndex = GameUtil.wrap(cellIndex, 0, FortuneTask.zodiacNames.length - 1);
			}
		}		

		// The strip is read as twelve equal cells side by side, one per ring position.
		final int w = normal.getWidth() / ringPosNormal[0].length, h = normal.getHeight();
		for (int i = 0; i < ringPosNormal[0].length; ++i)
		{
			Image strip = normal;

			if (i == 0)
			{
				// Only in the plain layout does the first slot use the selectedStrip image.
				if (!(stepLeft | stepRight))
				{
					strip = selectedStrip;
				}
			}
			drawImageRegion(strip, cellIndex * w, 0, w, h, getAnchorFlags(false, false), ringPos[0][i], ringPos[1][i], Graphics.HCENTER | Graphics.VCENTER);
			++cellIndex;
			cellIndex = GameUtil.wrap(cellIndex, 0, FortuneTask.zodiacNames.length - 1);
		}
		
		// Restores the zero offset so that later draws are not shifted to the ring centre.
		setOffset(0, 0);
	}
	
	/**
	 * Draws four nested 1 px rectangles, each 1 px further in, in frameColors order, and
	 * optionally fills the interior inside them with white. Example: 100x50 at 0,0 fills 92x42 at
	 * 4,4, and the outlines go from 100x50 down to 94x44 at 3,3.
	 */
	public static void drawRoundedBox(int x, int y, int width, int height, boolean clear)
	{
		if (clear)
		{
			fillRectColor(x + frameColors.length, y + frameColors.length, width - (frameColors.length << 1), height - (frameColors.length << 1), 0xFFFFFF);
		}
		for (int i = 0; i < frameColors.length; ++i)
		{
			drawRectColor(x + i, y + i, width - (i << 1), height - (i << 1), frameColors[i]);
		}
	}

}
