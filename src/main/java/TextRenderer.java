import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	private static byte [][][] metricsTable 		= new byte [][][]{{{10, 9}, {11, 9}, {11, 9}, {14, 11}, {13, 11}, {13, 11}}, {{9, 9}, {11, 9}, {11, 9}, {13, 11}, {12, 10}, {11, 10}}};
	private static byte [][][] offsetTable 			= new byte [][][]{{{0, -1}, {-1, -1}, {-1, 0}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {-1, 1}, {0, 0}, {0, 0}}, {{0, -3}, {0, -3}, {-1, -3}, {0, -3}, {0, -3}, {0, -1}, {0, -1}, {-1, -1}, {0, -1}, {0, -1}}};
	private static byte [][][] glyphPositionTable 	= new byte [][][]{
																	{{0, 6, 12, 18, 24, 30, 36, 42, 48, 51, 57, 63, 69, 76, 82, 88, 94, 101 }, {0, 6, 12, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98}, {0, 6, 9, 15, 21, 24, 31, 37, 43, 49, 55, 61, 67, 73, 79, 85, 92, 98}, {0, 6, 12, 18, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 93, 99}, {0, 3, 10, 14, 18, 22, 26, 31, 35, 39, 45, 54, 57, 63, 68, 71, 78, 82, 87, 94}, {0, 6, 12, 16, 22, 28, 35, 43, 49, 55, 61, 70, 78, 87, 94}}, 
																	{{0, 6, 10, 15, 20, 25, 30, 35, 40, 43, 48, 53, 57, 64, 70, 75, 80, 86, 91}, {0, 5, 12, 17, 22, 29, 34, 39, 44, 49, 54, 59, 64, 69, 74, 79, 84, 87}, {0, 4, 9, 13, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 72, 77, 82, 87}, {0, 5, 9, 14, 19, 24, 29, 34, 39, 44, 49, 55, 60, 65, 70, 76, 79, 84, 88, 92}, {0, 4, 8, 14, 18, 22, 27, 33, 36, 41, 47, 50, 58, 63, 68, 73, 78, 83, 87, 92}, {0, 5, 12, 19, 25, 31, 37, 45, 52, 61, 64}}
																  };
	// system fonts
	private static Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
									Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
	private static short [][][] glyphMetrics;
	private static byte [] baseHeights;
	private static byte [] baselineOffsets;
	private static byte[] maxGlyphWidths;
	static
	{
		int[] rgb0 = { 0xFFFFFF, 0x5555FF
		             , 0xFFFF00, 0xBBBBBB, 0x010101 };
		
		int [] numericFontHeights = new int[] { fonts[0].getHeight() , fonts[1].getHeight() };
		int [] numericFontHeight = new int[] { fonts[0].getHeight() , fonts[1].getHeight() };
		int [] numericFontBaseline = new int[] { fonts[0].getBaselinePosition(), fonts[1].getBaselinePosition() };
		baseHeights 						= new byte[2];
		baselineOffsets 					= new byte[2];
		maxGlyphWidths  					= new byte[2];
		for(int iFont = 0; iFont < 2; ++iFont)
		{
			baseHeights[iFont]				= metricsTable[iFont][0][0];
			baselineOffsets[iFont]			= metricsTable[iFont][0][1];
			maxGlyphWidths[iFont]			= 0;
			for(int iChar = 0; iChar < metricsTable[iFont].length; ++iChar)
				if(metricsTable[iFont][iChar][0] > maxGlyphWidths[iFont])
					maxGlyphWidths[iFont]	= metricsTable[iFont][iChar][0];
		}
		lineSpacing 						= baseHeights;
		maxWidths 							= maxGlyphWidths;
		
		glyphImages							= new Image[2][5];
		accentChars = new char[][]{{(char)0x0060, (char)0x00B4, (char)0x02C6, (char)0x02DC, (char)0x00A8},
		                           {(char)0x0060, (char)0x00B4, (char)0x02C6, (char)0x00A8}};
		
		wrappedLines 						= new String[26];
	}
	
	static void loadFontData()
	{
		try
		{
			glyphImages[1][0] = Image.createImage("/smallfnt.png");//Carga todas las imagenes de las fuentes
			glyphImages[0][0] = Image.createImage("/bigfnt.png");//Carga todas las imagenes de las fuentes
		}
		catch(Exception e)
		{}

		try
		{
			final byte [][][] metrics = metricsTable;
			glyphMetrics = new short[metricsTable.length][255][5];
			for(int iFont = 0; iFont < 2; ++iFont)
			{
				try
				{
					for(int iChar = 0; iChar < glyphMetrics[iFont].length; ++iChar)
					{
						int lineCount = 0;
						int linePos = 0;
						int iLine;
						for(iLine = 0; iLine < glyphPositionTable[iFont].length; ++iLine)
						{
							if(iChar < linePos + glyphPositionTable[iFont][iLine].length - 1)
							{
								break;
							}
							else
							{
								linePos += (glyphPositionTable[iFont][iLine].length - 1);
								lineCount += metricsTable[iFont][iLine][0];
							}
						}
						glyphMetrics[iFont][iChar][0] = glyphPositionTable[iFont][iLine][iChar - linePos];
						glyphMetrics[iFont][iChar][1] = (short)(glyphPositionTable[iFont][iLine][iChar - linePos + 1] - glyphPositionTable[iFont][iLine][iChar - linePos]);
						glyphMetrics[iFont][iChar][2] = (short)lineCount;
						glyphMetrics[iFont][iChar][3] = metricsTable[iFont][iLine][0];
						glyphMetrics[iFont][iChar][4] = (short)(baselineOffsets[iFont] - metricsTable[iFont][iLine][1]);
					}
				}
				catch(Exception e){}
			}
		}
		catch (Exception e)
		{}
	}
	
	static byte lineSpacing[];
	
	static byte maxWidths[];
	
	static int measureWidth(int iFont, String strText, int nSpacing)
	{
		int iWidth = 0;
		
		int iLen = 0;
		if((iLen = strText.length()) == 0)
			return 0;
		
		char c;
		for(int j = 0; j < iLen; ++j)
		{
			iWidth += nSpacing + glyphMetrics[iFont][charIndex(c = strText.charAt(j)) & 255][1];
		}

		return iWidth -= nSpacing;
	}

	static void drawText(Graphics graphics, int iFont, String strText, int iStartX, int iStartY, int nSpacing, int iAlign, int nMaxAllowedLength)
	{
		int iMaxAllowedLength = nMaxAllowedLength;
		int iTextAlign = iAlign;
		int iCharSpacing = nSpacing;
		int yStartPos = iStartY;
		int xStartPos = iStartX;
		String strString = strText;
		int firstChar = 0;
		int fontIndex = iFont;
		Graphics gfx = graphics;
		int xPos = xStartPos;
		int yPos = yStartPos;

		
		int sLen = iMaxAllowedLength >= 0 ? Math.min(iMaxAllowedLength, strString.length()) : strString.length();

		// horizontal: 1 = centre, 8 = right
		if((iTextAlign & 1) != 0)
			xPos -= measureWidth(fontIndex, strText, iCharSpacing) >> 1;

		else if((iTextAlign & 8) != 0)
			xPos -= measureWidth(fontIndex, strText, iCharSpacing);

		// vertical: 0x40 = bottom, 2 = centre
		if((iTextAlign & 0x40) != 0)
			yPos -= baseHeights[fontIndex];

		else if((iTextAlign & 2) != 0)
			yPos -= baseHeights[fontIndex] >> 1;
		
		final int font = fontIndex;
		char ch;
		
		for(int pos = firstChar; pos < sLen; ++pos)
		{
			ch = strString.charAt(pos);
			final int iCharIndex = charIndex(ch) & 255;
			gfx.setClip(xPos, yPos + glyphMetrics[font][iCharIndex][4], glyphMetrics[font][iCharIndex][1], glyphMetrics[font][iCharIndex][3]);
			gfx.drawImage(glyphImages[font][0], xPos - glyphMetrics[font][iCharIndex][0], yPos - glyphMetrics[font][iCharIndex][2] + glyphMetrics[font][iCharIndex][4], 0x14);
			if(accentGlyph != 0)
			{
				final int accentX = xPos + (glyphMetrics[font][iCharIndex][1] >> 1) - (glyphMetrics[font][accentGlyph][1] >> 1);
				final int accentY = yPos + glyphMetrics[font][accentGlyph][4] + offsetTable[font][accentType][1];
				gfx.setClip(accentX, accentY, glyphMetrics[font][accentGlyph][1], glyphMetrics[font][accentGlyph][3]);
				gfx.drawImage(glyphImages[font][0], accentX - glyphMetrics[font][accentGlyph][0], accentY - glyphMetrics[font][accentGlyph][2], 0x14);
				accentGlyph = 0;
			}
			xPos += glyphMetrics[font][iCharIndex][1] + iCharSpacing;
		}

		gfx.setClip(0, 0, 128, 160);
	}

	private static int charIndex(int iChar)
	{
		int iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(iChar);
		accentGlyph = 0;
		if(iChar >= 192 && iChar <= 196)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("A");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[0][iChar - 192]);
			accentType = 0;
		}
		else if(iChar >= 200 && iChar <= 203)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("E");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 200]);
			accentType = 1;
		}
		else if(iChar >= 204 && iChar <= 207)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("I");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 204]);
			accentType = 2;
		}
		else if(iChar >= 210 && iChar <= 214)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("O");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[0][iChar - 210]);
			accentType = 3;
		}
		else if(iChar >= 217 && iChar <= 220)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("U");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 217]);
			accentType = 4;
		}
		else if(iChar >= 224 && iChar <= 228)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("a");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[0][iChar - 224]);
			accentType = 5;
		}
		else if(iChar >= 232 && iChar <= 235)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("e");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 232]);
			accentType = 6;
		}
		else if(iChar >= 236 && iChar <= 239)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("i");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 236]);
			accentType = 7;
		}
		else if(iChar >= 242 && iChar <= 246)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("o");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[0][iChar - 242]);
			accentType = 8;
		}
		else if(iChar >= 249 && iChar <= 252)
		{
			iIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf("u");
			accentGlyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ".indexOf(accentChars[1][iChar - 249]);
			accentType = 9;
		}
		if(iIndex == -1)
			iIndex = 100 - 1;
		return iIndex;
	}
	
	private static int lineCharSum = 0;
	private static int wrapStartY;
	private static String[] wrappedLines;
	static byte lineCount;
	private static short wrappedCharCount;
	private static final char[][] accentChars;
	private static int accentType;
	private static int accentGlyph;
	
	static void drawWrapped(Graphics g, short[] indexes, String[] lines, int x, int y, int maxWidth, int font, int spacing, int lineHeight, int align, int vAlign, boolean wrap)
	{
		lineCharSum = 0;
		int lineH = lineHeight;
		// -1024 means: use the widest glyph of the font as line height
		if(lineHeight == -1024)
			lineH = maxWidths[font];
		
		wrapStartY = y;
		
		if(wrap)
			lineCount = wrapText(indexes, lines, maxWidth, font, spacing);
		
		if((vAlign & 0x40) != 0)
			wrapStartY -= lineH * lineCount;
		else if((vAlign & Graphics.VCENTER) != 0)
			wrapStartY -= (lineH * lineCount) >> 1;
		
		if(wrappedLines == null)
			return;

		int yPos = wrapStartY;
		for(int i = 0; i < wrappedLines.length; ++i)
		{
			if(wrappedLines[i] != null)
			{
				lineCharSum += wrappedLines[i].length() - 1;
				drawText(g, font, wrappedLines[i], x, yPos, spacing, align, -1);
				yPos += lineH;
			}
			else
				break;
		}
	}

	static byte wrapText(short[] indices, String[] lines, int maxWidth, int font, int nCharSpacing)
	{
		int drawWidth = 0, startIndex = 0, endIndex = 0, i = 0, drawHeight = 0;
		byte lineNum = 0;
		
		for(int j = 0; j < wrappedLines.length; ++j)
		{
			wrappedLines[j] = null;
		}
		
		wrappedCharCount = 0;
		
		while(i < indices.length)
		{
			String line = lines[indices[i]];
			while(endIndex < line.length())
			{
				if((line.charAt(endIndex) == ' ' || endIndex + 1 == line.length()) && drawWidth < maxWidth)
				{
					drawHeight = endIndex + 1;
				}
				
				if((line.charAt(endIndex) == ' ' && drawWidth >= maxWidth) || endIndex + 1 == line.length())
				{
					wrappedLines[lineNum] = line.substring(startIndex, drawHeight);
					wrappedCharCount += drawHeight - startIndex;
					drawWidth = 0;
					
					for(int j = drawHeight; j < endIndex; ++j)
					{
						int index;
						final char c;
						index = charIndex((int)(c = line.charAt(j))) & 255;
						drawWidth += glyphMetrics[font][index][1] + nCharSpacing;
					}
					
					++lineNum;
					startIndex = drawHeight;
					drawHeight = endIndex + 1;
				}
				if(endIndex < line.length())
				{
					int index;
					char c;
					index = charIndex((int)(c = line.charAt(endIndex))) & 255;
					drawWidth += glyphMetrics[font][index][1] + nCharSpacing;
				}
				
				++endIndex;
				
				if(endIndex < line.length())
				{
					continue;
				}

				if(startIndex < endIndex)
				{
					wrappedLines[lineNum] = line.substring(startIndex, endIndex);
					wrappedCharCount += endIndex - startIndex;
					++lineNum;
				}
			}
			++i;
			startIndex = 0;
			endIndex = 0;
			drawHeight = 0;
			drawWidth = 0;
		}
		return lineCount = lineNum;
	}
	
	static Image[][]				glyphImages;
}//end_class
