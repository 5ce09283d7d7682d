/*
 * Bit flags for media items, each constant a distinct single bit, so several can be ORed into one
 * int and tested with a bitwise AND; for example TECH_HD | LIVE is 0x00001008, and (flags & LIVE)
 * != 0 checks for LIVE.
 */
package ch.brironex.tv.data.traxis.model;

public final class MediaFlags {

	/**
	 * The empty set, with no bit raised.
	 */
	public static final int NONE   				= 0;
	
	// Media
	public static final int TECH_3D				= 0x00000010;
	public static final int TECH_HD				= 0x00000008;
	public static final int TECH_DOLBY			= 0x00000040;
	public static final int TECH_AUDIOSCRIPT	= 0x00000080;
	public static final int NOT_YET_LOADED		= 0x00000004;
	public static final int TECH_4TO3			= 0x00000100;
	public static final int TECH_16TO9			= 0x00000200;
	public static final int TECH_1TO235			= 0x00000400;
	public static final int TECH_STEREO			= 0x00000020;
	
	// Content
	public static final int LIVE				= 0x00001000;
	public static final int PROMOTION			= 0x00000800;
	public static final int REPEAT				= 0x00002000;
	
	// Recording
	public static final int IS_RECORDED			= 0x00100000;
	public static final int NETWORK_RECORDABLE	= 0x01000000;
	
	// Collections
	public static final int AVAILABLE			= 0x00040000;
	public static final int VOD					= 0x00004000;
	public static final int ON_WISHLIST			= 0x00200000;
	public static final int ON_REMINDER			= 0x00080000;
	public static final int RECORDING			= 0x00008000;
	public static final int VIEWED_COMPLETELY	= 0x00020000;
	
	public static final int TV					= 0x00010000;
	public static final int PRODUCT_FREE		= 0x00400000;
	public static final int PRODUCT_SUBSCRIPTION = 0x00800000;

	/**
	 * Private, so the class only holds constants and is never instantiated.
	 */
	private MediaFlags() { }
}
