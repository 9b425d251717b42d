/*
 * Static helpers for a MIDP screen: random integers in a range, wrapping text into lines that fit
 * a pixel width, outlined text, small triangle arrows, a shadowed rounded box, a full-screen
 * transition effect and linear colour blending. wrapText walks the text once, breaking at '|' or
 * when the summed glyph widths pass the limit, and copies colour markup onto each continuation
 * line so each line can be coloured alone; its result is also kept in lastLines. The transition is
 * a small state machine: setState starts a state and zeroes its timer, updateState advances it,
 * and drawTransition paints it, so callers update and draw once per frame.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiHelper
{
	public static final Font	defaultFont		= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Width in pixels of one sample glyph in the default font, measured once when the class loads.
	 */
	public static int			charWidth	= defaultFont.stringWidth( "\u6d4b" );
	public static int			fontHeight		= defaultFont.getHeight();
	
	public static int			spacing		= 2;
	private static final Random	random			= new Random();
	
	public static String[] lastLines    = null;

	/**
	 * Returns a value from min up to but excluding max: the remainder of a random int by the span
	 * is made non-negative and added to min. For min 3 and max 7 the remainder is -3..3, giving 3
	 * to 6; a span of zero or less returns min.
	 */
	public static final int randomRange( int min, int max ) 
	{
		if ( ( max - min ) <= 0 )
			return min;
		
		int r = random.nextInt() % ( max - min );
		if ( r < 0 ) 
			r = -r;
		return min + r;
	}
	
	/**
	 * Splits text into lines at most maxWidth pixels wide in font, or the default font when null.
	 * '|' forces a break and is dropped, colour tags are kept in the text but not measured, and
	 * [N/] is replaced by GameBase.playerName, which is then measured like normal text.
	 */
	public static String[] wrapText ( String text, Font font, int maxWidth ) 
	{
		if ( font == null )
			font = defaultFont;

		int pos = 0;
		int line_start = 0;
		int lineWidth = 0;
		Vector res = new Vector();
		// Index in res of the line a colour block started on; -1 while no block needs carrying
		// onto later lines.
		int iFirstColored = -1;
		boolean bIsColored = false;
		String sColorStart = null;
		
		for ( ; pos < text.length(); ) 
		{
			char c = text.charAt( pos );
			
			if ( c == '|' )
			{
				String sAdd = text.substring( line_start, pos );
				
				// Makes each emitted line self-contained: a block still open gets a closing [/C],
				// and any line after the block's first gets the opening tag prefixed. After a
				// closed block's last line is emitted the marker is cleared.
				if ( iFirstColored != -1 )
				{
					if ( bIsColored )
					{
						sAdd = sAdd + "[/C]";
						
						if ( res.size() > iFirstColored )
							sAdd = sColorStart + sAdd;
					}					
					else
					{
						if ( res.size() > iFirstColored )
							sAdd = sColorStart + sAdd;
						
						iFirstColored = -1;
					}
				}
				
				res.addElement( sAdd );
				// Skips the '|' itself, so the next line starts after it with zero width.
				line_start = pos + 1;
				lineWidth = 0;
			}
				
			else if ( c == '[' ) 
			{
				pos++;
				c = text.charAt( pos );
				
				if ( c == 'C' && text.charAt( pos + 1 ) == ':' )
				{
					bIsColored = true;
					pos += 9;	//ignore the [C:RRGGBB] 
					
					// Keeps the whole ten-character opening tag for prefixing later lines; pos now
					// sits just past its ']', so its characters never add to lineWidth.
					sColorStart = text.substring( pos - 1 - 9, pos );
					iFirstColored = res.size();
					continue;
				}
				
				if ( c == '/' && text.charAt ( pos + 1 ) == 'C' ) 
				{
					// [/C] is four characters and pos is on '/', so adding 3 lands just past ']'.
					pos += 3;
					bIsColored = false;
					continue;
				}
				
				if ( c == 'N' && text.charAt ( pos + 1 ) == '/' ) //[N/] is replaced by the player name
				{
					// Splices the name over the three-character tag; stepping pos back to where
					// '[' was makes the loop measure the name's first character next.
					text = text.substring( 0, pos - 1 ) + GameBase.playerName + text.substring( pos + 3 );
					pos--;
				}
				
				// re-examine the character at pos without advancing
				continue;
			}
			
			else if ( ( lineWidth += font.charWidth( c ) ) > maxWidth )
			{
				// Adding c pushed the width past maxWidth, so the line is cut before c and c
				// starts the next line, its width seeding lineWidth.
				String sAdd = text.substring( line_start, pos );
					
				if ( iFirstColored != -1 )
				{
					if ( bIsColored )
					{
						sAdd = sAdd + "[/C]";
						
						if ( res.size() > iFirstColored )
							sAdd = sColorStart + sAdd;
					}					
					else
					{
						if ( res.size() > iFirstColored )
							sAdd = sColorStart + sAdd;
						
						iFirstColored = -1;
					}
				}
						
				res.addElement( sAdd );
					
				lineWidth = font.charWidth( c );
				line_start = pos;
			}
			
			pos++;
		}
		
		// Flushes the remaining text even when it is empty, so the result always has at least one
		// line, even for empty input.
		String sAdd = text.substring( line_start, pos );
		
		if ( iFirstColored != -1 )
		{
			if ( bIsColored )
			{
				sAdd = sAdd + "[/C]";
				
				if ( res.size() > iFirstColored )
					sAdd = sColorStart + sAdd;
			}					
			else
			{
				if ( res.size() > iFirstColored )
					sAdd = sColorStart + sAdd;
			}
		}
		
		res.addElement( sAdd );
		
		String[] lines = new String[ res.size() ];
		for ( int i = 0; i < res.size(); ++i )
	        lines[i] = (String) res.elementAt( i );
		
		res.removeAllElements();
		System.gc();
		
		lastLines = lines;
		return lines;
	}

	/**
	 * Draws text in colour2 over a colour1 backing: outline 0 gives one copy offset a pixel down
	 * and right, any other value four copies shifted one pixel left, right, up and down.
	 */
	public static final void drawOutlinedString( Graphics g, String text, int x, int y, int anchor, int colour1, int colour2, int outline )
	{
		g.setColor( colour1 );
		
		if ( outline == 0 )
			g.drawString( text, x + 1, y + 1, anchor );
		else 
		{
			g.drawString( text, x - 1, y, anchor );
			g.drawString( text, x + 1, y, anchor );
			g.drawString( text, x, y - 1, anchor );
			g.drawString( text, x, y + 1, anchor );
		}
		
		g.setColor( colour2 );
		g.drawString( text, x, y, anchor );
	}
	
	/**
	 * Draws a six-row colour1 triangle with its tip at (x, y), plus a four-row colour2 inner
	 * triangle when the colours differ. dir 0 widens downward, 2 leftward, 4 upward and 6
	 * rightward; any other value draws nothing.
	 */
	public static final void drawArrow( Graphics g, int x, int y, int dir, int colour1, int colour2 )
	{
		g.setColor( colour1 );
		g.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight + 20 + 20 + 20 + 20 );
				
		switch ( dir )
		{
			case 0:
			{
				for ( int i = 0; i < 6; i++ )
					g.drawLine( x - i, y + i, x + i, y + i );
				
				if ( colour1 != colour2 )
				{
					g.setColor( colour2 );
			
					for ( int i = 0; i < 4; i++ )
						g.drawLine( x - i, y + 1 + i, x + i, y + 1 + i );
				}
				
				break;
			}
				
			case 2:
			{
				x -= 1;
				
				for ( int i = 0; i < 6; i++ )
					g.drawLine( x - i, y - i, x - i, y + i );
				
				if ( colour1 != colour2 )
				{
					g.setColor( colour2 );
					
					for ( int i = 0; i < 4; i++ )
						g.drawLine( x - 1 - i, y - i, x - 1 - i, y + i );
				}
				
				break;
			}

			case 4:
			{
				y -= 1;
				
				for ( int i = 0; i < 6; i++ )
					g.drawLine( x - i, y - i, x + i, y - i );
				
				if ( colour1 != colour2 )
				{
					g.setColor( colour2 );
			
					for ( int i = 0; i < 4; i++ )
						g.drawLine( x - i, y - 1 - i, x + i, y - 1 - i );
				}
				
				break;
			}

			case 6:
			{
				for ( int i = 0; i < 6; i++ )
					g.drawLine( x + i, y - i, x + i, y + i );
				
				if ( colour1 != colour2 )
				{
					g.setColor( colour2 );
			
					for ( int i = 0; i < 4; i++ )
						g.drawLine( x + 1 + i, y - i, x + 1 + i, y + i );
				}
				
				break;
			}
		}
	}
	
	/**
	 * The dark shadow is drawn first, two pixels down and right, so the light face painted after
	 * it covers their overlap.
	 */
	public static final void drawRoundedBox( Graphics g, int x, int y, int width, int height )
	{
		g.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
		
		g.setColor( 0x806020 );
		g.fillRoundRect( x + 2, y + 2, width, height, 3, 3 );
		
		g.setColor( 0xD8C8A0 );
		g.fillRoundRect( x, y, width, height, 3, 3 );
	}
	
	/**
	 * Current transition state, one of the STATE_ values; timer counts updateState calls since the
	 * last setState.
	 */
	private static byte		state			= 0;
	
	public static byte		STATE_NONE		= 0;
	public static byte		STATE_WIPE_IN	= 1;
	public static byte		STATE_BLACK		= 2;
	public static byte		STATE_WIPE_OUT	= 3;
	public static byte		STATE_FLASH		= 4;
	public static byte		STATE_BLINK		= 5;
	
	private static int		timer			= 0;
	
	private static byte		wipeDone		= 0;
	
	public static void setState( byte s )
	{
		state = s;
		timer = 0;
		
		if ( state == STATE_WIPE_IN )
			wipeDone = 0;
	}
	
	public static byte getState()
	{
		return state;
	}
	
	/**
	 * Wipe-in and wipe-out each last 11 updates (timer reaches 11) before moving to black or none;
	 * black stays until setState. Flash lasts two updates: the first raises timer to 1, the second
	 * ends it.
	 */
	public static void updateState()
	{
		if ( state == STATE_WIPE_IN )
		{
			timer++;
			
			if ( timer > 10 )
			{
				timer = 0;
				state = STATE_BLACK;
			}
		}
		
		else if ( state == STATE_WIPE_OUT )
		{
			timer++;
			
			if ( timer > 10 )
			{
				timer = 0;
				state = STATE_NONE;
			}
		}
		
		else if ( state == STATE_FLASH )
		{
			if ( timer == 1 )
				state = STATE_NONE;
			
			timer++;
		}
		
		else if ( state == STATE_BLINK )
		{
			timer++;
		}
	}
	
	public static void drawTransition( Graphics g )
	{
		g.setClip( 0, 0, GameData.screenWidth, GameData.screenHeight );
		
		if ( state == STATE_WIPE_IN )
		{
			g.setColor( 0 );
			
			if ( wipeDone != 0 )
				return;
			
			// The black region grows by a tenth of the width per tick, with two bars ahead of it.
			// For width 240 and timer 5: black 0 to 120, a 9-pixel bar at 123, a 4-pixel bar at
			// 139.
			int off = ( ( GameData.screenWidth / 10 ) * timer );
			
			g.fillRect( 0, 0, off, GameData.screenHeight );
			
			off += 3;
			
			g.fillRect( off, 0, 9, GameData.screenHeight );
			
			off += 16;
			
			g.fillRect( off, 0, 4, GameData.screenHeight );
		}
		
		else if ( state == STATE_WIPE_OUT )
		{
			g.setColor( 0 );
			
			if ( wipeDone != 0 )
				return;
			
			int off = ( ( GameData.screenWidth / 10 ) * timer );
			
			g.fillRect( off, 0, 4, GameData.screenHeight );
			
			g.fillRect( off + 11, 0, 9, GameData.screenHeight );
			
			g.fillRect( off + 23, 0, GameData.screenWidth - off, GameData.screenHeight );
		}
		
		else if ( state == STATE_BLACK )
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
		}
		
		else if ( state == STATE_FLASH ||
				  state == STATE_BLINK && ( ( timer & 0x01 ) == 0x01 ) )
		{
			g.setColor( 0xFFFFFF );
			g.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
		}
	}
	
	public static boolean isAllowed(String strType, String strName)
	{
		return true;
	}
	
	/**
	 * True when Class.forName can load a class named XConnection; a failed lookup throws and
	 * yields false.
	 */
	public static boolean hasXConnection()
	{
		try
		{
			Class cls = Class.forName( "XConnection" );
			
			if ( cls == null )
				return false;
		} catch ( Exception ex )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Blends from colDst toward colSrc by crt/max per channel in 16.16 fixed point. crt at or
	 * above max returns colSrc; negative crt counts as 0, giving colDst. Example: src 0xFF0000,
	 * dst 0, crt 1, max 2 gives red (255<<16)/2*1>>16 = 127, so 0x7F0000.
	 */
	public static int blendColor( int colSrc, int colDst, int crt, int max )
	{
		int r1 = ( colSrc >> 16 ) & 0xFF;
		int g1 = ( colSrc >> 8 ) & 0xFF;
		int b1 = ( colSrc ) & 0xFF;
		
		int r2 = ( colDst >> 16 ) & 0xFF;
		int g2 = ( colDst >> 8 ) & 0xFF;
		int b2 = ( colDst ) & 0xFF;
		
		if ( crt < 0 )
			crt = 0;
		if ( crt >= max )
			return colSrc;
		
		int r = ( ( ( r1 - r2 ) << 16 ) / max * crt >> 16 ) + r2;
		int g = ( ( ( g1 - g2 ) << 16 ) / max * crt >> 16 ) + g2;
		int b = ( ( ( b1 - b2 ) << 16 ) / max * crt >> 16 ) + b2;
		
		if ( r < 0 )
			r = 0;
		else if ( r > 255 )
			r = 255;
		
		if ( g < 0 )
			g = 0;
		else if ( g > 255 )
			g = 255;
		
		if ( b < 0 )
			b = 0;
		else if ( b > 255 )
			b = 255;
		
		return ( r << 16 ) | ( g << 8 ) | ( b );
	}
}
