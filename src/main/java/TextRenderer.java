/*
 * Draws text in two bitmap fonts, each cut from one image whose glyphs sit in rows of differing
 * height. Static tables give each row's height and baseline and the x boundaries of its glyphs.
 * loadFontData() must run before any drawing: it loads the images and turns the tables into
 * per-glyph x, width, row y, row height and baseline shift. charIndex() maps a character to its
 * glyph and, for accented Latin-1 vowels, records an accent glyph in static fields that drawText()
 * reads right after. wrapText() splits indexed strings into lines at spaces, and drawWrapped()
 * draws them through drawText().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
	/**
	 * Per font, per glyph row: index 0 is the row height in pixels and index 1 its baseline; both
	 * fonts have six rows.
	 */
	private static byte [][][] rowMetrics 		= new byte [][][]{{{10, 9}, {11, 9}, {11, 9}, {14, 11}, {13, 11}, {13, 11}}, {{9, 9}, {11, 9}, {11, 9}, {13, 11}, {12, 10}, {11, 10}}};
	/**
	 * Indexed by font and by the accentedLetter set in charIndex(), 0 to 9; only index 1 is read,
	 * as an extra vertical shift for the accent glyph.
	 */
	private static byte [][][] accentOffsets 			= new byte [][][]{{{0, -1}, {-1, -1}, {-1, 0}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {-1, 1}, {0, 0}, {0, 0}}, {{0, -3}, {0, -3}, {-1, -3}, {0, -3}, {0, -3}, {0, -1}, {0, -1}, {-1, -1}, {0, -1}, {0, -1}}};
	/**
	 * Per font and row, the x boundaries of glyphs in the image: n entries bound n-1 glyphs, and
	 * each width is the difference of neighbouring entries. Each font totals 100 glyphs, one per
	 * character of glyphOrder.
	 */
	private static byte [][][] glyphPositionTable 	= new byte [][][]{
																	{{0, 6, 12, 18, 24, 30, 36, 42, 48, 51, 57, 63, 69, 76, 82, 88, 94, 101 }, {0, 6, 12, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98}, {0, 6, 9, 15, 21, 24, 31, 37, 43, 49, 55, 61, 67, 73, 79, 85, 92, 98}, {0, 6, 12, 18, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 93, 99}, {0, 3, 10, 14, 18, 22, 26, 31, 35, 39, 45, 54, 57, 63, 68, 71, 78, 82, 87, 94}, {0, 6, 12, 16, 22, 28, 35, 43, 49, 55, 61, 70, 78, 87, 94}}, 
																	{{0, 6, 10, 15, 20, 25, 30, 35, 40, 43, 48, 53, 57, 64, 70, 75, 80, 86, 91}, {0, 5, 12, 17, 22, 29, 34, 39, 44, 49, 54, 59, 64, 69, 74, 79, 84, 87}, {0, 4, 9, 13, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 72, 77, 82, 87}, {0, 5, 9, 14, 19, 24, 29, 34, 39, 44, 49, 55, 60, 65, 70, 76, 79, 84, 88, 92}, {0, 4, 8, 14, 18, 22, 27, 33, 36, 41, 47, 50, 58, 63, 68, 73, 78, 83, 87, 92}, {0, 5, 12, 19, 25, 31, 37, 45, 52, 61, 64}}
																  };
	/**
	 * Filled by loadFontData(): [font][glyph] holds x, width, row y, row height and baseline
	 * shift.
	 */
	private static short [][][] glyphMetrics;
	// height of a font's first glyph row: the height of its letters
	static byte textHeights[];
	/**
	 * Per font, the baseline of row 0; every glyph's shift is measured against it.
	 */
	private static byte [] baselineOffsets;
	// height of a font's tallest glyph row: the height of a line
	static byte lineHeights[];
	static
	{
		textHeights 						= new byte[2];
		baselineOffsets 					= new byte[2];
		lineHeights  					= new byte[2];
		for(int iFont = 0; iFont < 2; ++iFont)
		{
			textHeights[iFont]				= rowMetrics[iFont][0][0];
			baselineOffsets[iFont]			= rowMetrics[iFont][0][1];
			lineHeights[iFont]			= 0;
			// Example for font 0: row heights 10, 11, 11, 14, 13 and 13 give textHeights 10 and
			// lineHeights 14.
			for(int iRow = 0; iRow < rowMetrics[iFont].length; ++iRow)
				if(rowMetrics[iFont][iRow][0] > lineHeights[iFont])
					lineHeights[iFont]	= rowMetrics[iFont][iRow][0];
		}
		
		glyphImages							= new Image[2][5];
		// Accents in the order grave, acute, circumflex, tilde, diaeresis; the second set has no
		// tilde and serves the letters whose Latin-1 runs have four members.
		accentChars = new char[][]{{(char)0x0060, (char)0x00B4, (char)0x02C6, (char)0x02DC, (char)0x00A8},
		                           {(char)0x0060, (char)0x00B4, (char)0x02C6, (char)0x00A8}};
		
		wrappedLines 						= new String[26];
	}
	
	static void loadFontData()
	{
		try
		{
			// If an image fails to load, its slot stays null and the metrics below are still
			// built.
			glyphImages[1][0] = Image.createImage("/smallfnt.png");//Carga todas las imagenes de las fuentes
			glyphImages[0][0] = Image.createImage("/bigfnt.png");//Carga todas las imagenes de las fuentes
		}
		catch(Exception e)
		{}

		try
		{
			// There are 255 slots per font, but only glyphs 0 to 99 exist; charIndex() results are
			// masked with & 255 before use.
			glyphMetrics = new short[rowMetrics.length][255][5];
			for(int iFont = 0; iFont < 2; ++iFont)
			{
				try
				{
					for(int iChar = 0; iChar < glyphMetrics[iFont].length; ++iChar)
					{
						int rowY = 0;
						int rowStart = 0;
						int iRow;
						// Walks the rows, subtracting each row's glyph count until the row holding
						// iChar is found, while rowY adds up the heights of skipped rows. Example,
						// font 0: row 0 holds 17 glyphs, so glyph 17 falls in row 1 at x 0, width
						// 6, row y 10.
						for(iRow = 0; iRow < glyphPositionTable[iFont].length; ++iRow)
						{
							if(iChar < rowStart + glyphPositionTable[iFont][iRow].length - 1)
							{
								break;
							}
							else
							{
								rowStart += (glyphPositionTable[iFont][iRow].length - 1);
								rowY += rowMetrics[iFont][iRow][0];
							}
						}
						// Past glyph 99 no row matches and the lookup throws; the inner catch then
						// stops filling that font, leaving the later slots zero.
						glyphMetrics[iFont][iChar][0] = glyphPositionTable[iFont][iRow][iChar - rowStart];
						glyphMetrics[iFont][iChar][1] = (short)(glyphPositionTable[iFont][iRow][iChar - rowStart + 1] - glyphPositionTable[iFont][iRow][iChar - rowStart]);
						glyphMetrics[iFont][iChar][2] = (short)rowY;
						glyphMetrics[iFont][iChar][3] = rowMetrics[iFont][iRow][0];
						// Aligns a row's baseline with row 0's: for font 0, row 3 gives 9 - 11 =
						// -2.
						glyphMetrics[iFont][iChar][4] = (short)(baselineOffsets[iFont] - rowMetrics[iFont][iRow][1]);
					}
				}
				catch(Exception e){}
			}
		}
		catch (Exception e)
		{}
	}
	
	static int measureWidth(int iFont, String strText, int nSpacing)
	{
		// Sums each glyph's width plus the spacing, then drops the trailing spacing: two 6-pixel
		// glyphs with spacing 1 give 13.
		int iWidth = 0;
		
		int iLen = 0;
		if((iLen = strText.length()) == 0)
			return 0;
		
		for(int j = 0; j < iLen; ++j)
		{
			iWidth += nSpacing + glyphMetrics[iFont][charIndex(strText.charAt(j)) & 255][1];
		}

		return iWidth - nSpacing;
	}

	static void drawText(Graphics gfx, int font, String strText, int xPos, int yPos, int iCharSpacing, int iTextAlign, int iMaxAllowedLength)
	{
		// A negative limit draws the whole string; the alignment below still measures the full
		// string.
		int sLen = iMaxAllowedLength >= 0 ? Math.min(iMaxAllowedLength, strText.length()) : strText.length();

		if((iTextAlign & Graphics.HCENTER) != 0)
			xPos -= measureWidth(font, strText, iCharSpacing) >> 1;

		else if((iTextAlign & Graphics.RIGHT) != 0)
			xPos -= measureWidth(font, strText, iCharSpacing);

		// BASELINE moves up by the font's letter height and VCENTER by half of it.
		if((iTextAlign & Graphics.BASELINE) != 0)
			yPos -= textHeights[font];

		else if((iTextAlign & Graphics.VCENTER) != 0)
			yPos -= textHeights[font] >> 1;
		
		for(int pos = 0; pos < sLen; ++pos)
		{
			// charIndex() also sets accentGlyph and accentedLetter, which the accent step below
			// reads for this same character.
			final int iCharIndex = charIndex(strText.charAt(pos)) & 255;
			// The clip limits drawing to one glyph's cell, and the whole font image is drawn
			// offset so that the cell lands at xPos; 0x14 is TOP | LEFT anchoring.
			gfx.setClip(xPos, yPos + glyphMetrics[font][iCharIndex][4], glyphMetrics[font][iCharIndex][1], glyphMetrics[font][iCharIndex][3]);
			gfx.drawImage(glyphImages[font][0], xPos - glyphMetrics[font][iCharIndex][0], yPos - glyphMetrics[font][iCharIndex][2] + glyphMetrics[font][iCharIndex][4], 0x14);
			if(accentGlyph != 0)
			{
				// The accent is centred over the letter and placed by its own baseline shift plus
				// the per-letter offset; accentGlyph is then cleared so the accent is drawn only
				// once.
				final int accentX = xPos + (glyphMetrics[font][iCharIndex][1] >> 1) - (glyphMetrics[font][accentGlyph][1] >> 1);
				final int accentY = yPos + glyphMetrics[font][accentGlyph][4] + accentOffsets[font][accentedLetter][1];
				gfx.setClip(accentX, accentY, glyphMetrics[font][accentGlyph][1], glyphMetrics[font][accentGlyph][3]);
				gfx.drawImage(glyphImages[font][0], accentX - glyphMetrics[font][accentGlyph][0], accentY - glyphMetrics[font][accentGlyph][2], 0x14);
				accentGlyph = 0;
			}
			xPos += glyphMetrics[font][iCharIndex][1] + iCharSpacing;
		}

		gfx.setClip(0, 0, 128, 160);
	}

	// the characters of the font images, in the order of their glyphs
	private static final String glyphOrder = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789ÑñÇçß!\"().,/:;?_¡¿-|+´`ˆ˜¨'¹°*#€$£%&¤ ";

	private static int charIndex(int iChar)
	{
		int iIndex = glyphOrder.indexOf(iChar);
		accentGlyph = 0;
		// Accented Latin-1 vowels draw as the base letter plus an accent glyph, and the offset
		// within each run picks the accent: 195 (Ã) is 192 + 3, the tilde.
		if(iChar >= 192 && iChar <= 196)
		{
			iIndex = glyphOrder.indexOf("A");
			accentGlyph = glyphOrder.indexOf(accentChars[0][iChar - 192]);
			accentedLetter = 0;
		}
		else if(iChar >= 200 && iChar <= 203)
		{
			iIndex = glyphOrder.indexOf("E");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 200]);
			accentedLetter = 1;
		}
		else if(iChar >= 204 && iChar <= 207)
		{
			iIndex = glyphOrder.indexOf("I");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 204]);
			accentedLetter = 2;
		}
		else if(iChar >= 210 && iChar <= 214)
		{
			iIndex = glyphOrder.indexOf("O");
			accentGlyph = glyphOrder.indexOf(accentChars[0][iChar - 210]);
			accentedLetter = 3;
		}
		else if(iChar >= 217 && iChar <= 220)
		{
			iIndex = glyphOrder.indexOf("U");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 217]);
			accentedLetter = 4;
		}
		else if(iChar >= 224 && iChar <= 228)
		{
			iIndex = glyphOrder.indexOf("a");
			accentGlyph = glyphOrder.indexOf(accentChars[0][iChar - 224]);
			accentedLetter = 5;
		}
		else if(iChar >= 232 && iChar <= 235)
		{
			iIndex = glyphOrder.indexOf("e");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 232]);
			accentedLetter = 6;
		}
		else if(iChar >= 236 && iChar <= 239)
		{
			iIndex = glyphOrder.indexOf("i");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 236]);
			accentedLetter = 7;
		}
		else if(iChar >= 242 && iChar <= 246)
		{
			iIndex = glyphOrder.indexOf("o");
			accentGlyph = glyphOrder.indexOf(accentChars[0][iChar - 242]);
			accentedLetter = 8;
		}
		else if(iChar >= 249 && iChar <= 252)
		{
			iIndex = glyphOrder.indexOf("u");
			accentGlyph = glyphOrder.indexOf(accentChars[1][iChar - 249]);
			accentedLetter = 9;
		}
		// Unmatched characters fall to glyph 99, the space at the end of glyphOrder.
		if(iIndex == -1)
			iIndex = 100 - 1;
		return iIndex;
	}
	
	/**
	 * Set by drawWrapped(): the sum, over the lines drawn, of each line's length minus one.
	 */
	private static int lineCharSum = 0;
	private static int wrapStartY;
	private static String[] wrappedLines;
	/**
	 * Lines produced by the last wrapText(); drawWrapped() with wrap false reuses this count and
	 * wrappedLines.
	 */
	static byte lineCount;
	/**
	 * Characters placed into wrappedLines by the last wrapText().
	 */
	private static short wrappedCharCount;
	private static final char[][] accentChars;
	private static int accentedLetter;
	private static int accentGlyph;
	
	static void drawWrapped(Graphics g, short[] indexes, String[] lines, int x, int y, int maxWidth, int font, int spacing, int lineHeight, int align, int vAlign, boolean wrap)
	{
		lineCharSum = 0;
		int lineH = lineHeight;
		// -1024 means: use the font's line height
		if(lineHeight == -1024)
			lineH = lineHeights[font];
		
		wrapStartY = y;
		
		// With wrap false, the lines from the previous wrapText() are drawn again.
		if(wrap)
			lineCount = wrapText(indexes, lines, maxWidth, font, spacing);
		
		// BASELINE puts the bottom of the text block at y, and VCENTER puts its middle there.
		if((vAlign & Graphics.BASELINE) != 0)
			wrapStartY -= lineH * lineCount;
		else if((vAlign & Graphics.VCENTER) != 0)
			wrapStartY -= (lineH * lineCount) >> 1;
		
		if(wrappedLines == null)
			return;

		int yPos = wrapStartY;
		// Drawing stops at the first empty slot.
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
		int drawWidth = 0, startIndex = 0, endIndex = 0, i = 0, breakIndex = 0;
		byte lineNum = 0;
		
		// Clears every slot, so drawWrapped() stops after the new lines.
		for(int j = 0; j < wrappedLines.length; ++j)
		{
			wrappedLines[j] = null;
		}
		
		wrappedCharCount = 0;
		
		// Each entry of indices selects a string from lines, and each string starts a new output
		// line. A line ends at the last space reached while the width was under maxWidth, once a
		// later space or the last character comes at or past maxWidth.
		while(i < indices.length)
		{
			String line = lines[indices[i]];
			while(endIndex < line.length())
			{
				if((line.charAt(endIndex) == ' ' || endIndex + 1 == line.length()) && drawWidth < maxWidth)
				{
					breakIndex = endIndex + 1;
				}
				
				// Example, with every glyph 5 wide, spacing 0 and maxWidth 20: "abc def" becomes
				// "abc " (the trailing space is kept) and "def".
				if((line.charAt(endIndex) == ' ' && drawWidth >= maxWidth) || endIndex + 1 == line.length())
				{
					wrappedLines[lineNum] = line.substring(startIndex, breakIndex);
					wrappedCharCount += breakIndex - startIndex;
					drawWidth = 0;
					
					// Recounts the width of characters already passed after the break, so the next
					// line starts with their width.
					for(int j = breakIndex; j < endIndex; ++j)
					{
						int index = charIndex(line.charAt(j)) & 255;
						drawWidth += glyphMetrics[font][index][1] + nCharSpacing;
					}
					
					++lineNum;
					startIndex = breakIndex;
					breakIndex = endIndex + 1;
				}
				if(endIndex < line.length())
				{
					int index = charIndex(line.charAt(endIndex)) & 255;
					drawWidth += glyphMetrics[font][index][1] + nCharSpacing;
				}
				
				++endIndex;
				
				if(endIndex < line.length())
				{
					continue;
				}

				// After the last character, whatever remains since the last break becomes a final
				// line.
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
			breakIndex = 0;
			drawWidth = 0;
		}
		// Stores the count in lineCount as well as returning it.
		return lineCount = lineNum;
	}
	
	static Image[][]				glyphImages;
}//end_class
