/*
 * Picks a product-variant object and exposes its fixed settings: license policy, purchase keys, ad
 * unit, web-server port, external-display policy, jump gaps and feature switches. getInstance
 * chooses a subclass by comparing a code string, and its choice also sets the static code that
 * prefixes every persisted key. Order IDs and the payment status are read and written through Env
 * under keys built as that code plus a three-digit suffix. Most settings are protected static
 * fields, so each instance reads the same values.
 */
package com.priravel.dvdplayer.sku;

import android.app.Activity;
import android.content.Context;

import com.priravel.util.Env;

public class SkuBase 
{
	private static String mSkuCode;
	private static SkuBase mSkuInstance = null;
	
	/**
	 * Returns null for a null activity and returns mSkuInstance when it is already set. Otherwise
	 * it sets the code to "Logitec" and builds the subclass that matches it.
	 */
	public static SkuBase getInstance (Activity activity)
	{
		if (activity == null) return null;

		if (mSkuInstance != null) return mSkuInstance;		
		mSkuCode = "Logitec";
		
		
		// compareTo returns 0 only on an exact match, and the first matching test wins. A code
		// that matches none of the five names falls through to SkuSaltLake.
		if (mSkuCode.compareTo(TSBTIH) == 0) return new SkuAmazon();
		if (mSkuCode.compareTo(SaltLake) == 0) return new SkuSaltLake();
		if (mSkuCode.compareTo(LonelyMountain) == 0) return new SkuLonelyMountain();
		if (mSkuCode.compareTo(Rivendell) == 0) return new SkuRivendell();
		if (mSkuCode.compareTo(Logitec) == 0) return new SkuLogitec();
		
		// default
		return new SkuSaltLake();
	}
	
	/**
	 * Holds whatever getInstance last assigned. Until getInstance has run, the field is null, and
	 * string concatenation then turns it into "null" inside registry keys.
	 */
	public String getSkuCode ()
	{
		return mSkuCode;
	}

	public String getKey ()
	{
		return m8ase64;
	}

	public String getKeyChecker ()
	{
		return m8ase64Checker;
	}

	public String getProductId ()
	{
		return mIabProductId;
	}

	public void setPrice (String price)
	{
		mIabProductPrice = price;
	}
	
	public String getPrice ()
	{
		return mIabProductPrice;
	}
	
	/**
	 * With code "Logitec", the two IDs are stored under "Logitec010" and "Logitec011".
	 */
	public void setOrderId (Context context, String orderId, String orderId_subs)
	{
		Env.setRegString (context, getSkuCode()+"010", orderId);	
		Env.setRegString (context, getSkuCode()+"011", orderId_subs);	
	}

	/**
	 * Always returns a two-element array: the first ID, then the subscription ID. Either slot
	 * holds the default passed to Env.getRegString when nothing was stored.
	 */
	public String[] getOrderId (Context context)
	{
		String[] orderIds = new String[]{"",""};
		orderIds[0] = Env.getRegString (context, getSkuCode()+"010", "");
		orderIds[1] = Env.getRegString (context, getSkuCode()+"011", "");
		return orderIds;
	}
	
	/**
	 * Passing true stores APP_PREMIUM (18), and passing false stores APP_TRIAL (17), under the
	 * code plus "012".
	 */
	public void setPaymentStatus (Context context, boolean isDemo)
	{
		if (isDemo)
				Env.setRegInt (context, getSkuCode()+"012",  APP_PREMIUM);
		else	Env.setRegInt (context, getSkuCode()+"012",  APP_TRIAL);
	}

	/**
	 * The first read finds nothing and gets APP_DEFAULT (16), then persists APP_TRIAL (17) and
	 * returns false. A stored 17 also gives false, while 18 or any other value gives true.
	 */
	public boolean getPaymentStatus (Context context)
	{
			int paymentStatus = Env.getRegInt (context, getSkuCode()+"012", APP_DEFAULT);
			if (paymentStatus == APP_DEFAULT) {
				Env.setRegInt (context, getSkuCode()+"012",  APP_TRIAL);
				paymentStatus = APP_TRIAL;
			}
			
			if ((paymentStatus == APP_TRIAL) || (paymentStatus == APP_DEFAULT)) return false;
			return true;
	}

	/**
	 * These three consecutive values, 16, 17 and 18, are the only ones the payment-status methods
	 * write.
	 */
	protected static int APP_DEFAULT = 16;
	protected static int APP_TRIAL = APP_DEFAULT + 1; 
	protected static int APP_PREMIUM = APP_DEFAULT + 2; 

	/**
	 * Static, so a value assigned through one instance is returned by getKey and getKeyChecker on
	 * every other instance.
	 */
	protected static String m8ase64;
	protected static String m8ase64Checker;
	private static boolean mbIsPlaybackTimebomb = false;
	
	protected	static String mIabProductId;
	protected	static String mIabProductPrice;
	
	/**
	 * The license policies run from 0x20 to 0x25. For example, LCNS_LVL_CHECK_GOOGLE_PLAY is 0x20
	 * + 5 = 0x25 (37).
	 */
	public static final int LCNS_DEFAULT = 0x20;
	public static final int LCNS_CHECK_SN = LCNS_DEFAULT + 1;
	public static final int LCNS_IAB_CHECK_CSS_SVR	= LCNS_DEFAULT + 2;
	public static final int LCNS_IAB_CHECK_LOCAL_REGISTRY = LCNS_DEFAULT + 3;
	public static final int LCNS_IAB_CHECK_PRIRAVEL_KEY_SVR = LCNS_DEFAULT + 4;
	public static final int LCNS_LVL_CHECK_GOOGLE_PLAY = LCNS_DEFAULT + 5;
	
	/**
	 * Starts at LCNS_DEFAULT (0x20), and getLicenseCheckPolicy returns it unchanged unless a
	 * subclass assigns it.
	 */
	protected static int mnLicenseCheckPolicy = LCNS_DEFAULT;

	public SkuBase () {}
	public int getLicenseCheckPolicy () { return mnLicenseCheckPolicy; }
	public boolean isPlaybackTimebomb () { return mbIsPlaybackTimebomb; }


	/**
	 * getInstance compares these names against mSkuCode to select the subclass.
	 */
	private static String TSBTIH = "TSBTIH";
	private static String SaltLake = "SaltLake";
	private static String LonelyMountain = "LonelyMountain";
	private static String Rivendell = "Rivendell";
	private static String Logitec = "Logitec";

	
	
	
	/////////////////////////////////////////////////////////////////////////////
	// For AdMob 
	protected static String mAdMobUnitId;
	
	public final String getAdMobUnitId () { return mAdMobUnitId; }
	/////////////////////////////////////////////////////////////////////////////

	
	/////////////////////////////////////////////////////////////////////////////
	// For Smart Phone User Interface 
	protected static String mWebSvrPortNum = "8080";

	/**
	 * The port is kept as a string, not an int, so callers that need a number must parse it.
	 */
	public static final String getWebSvrPortNum ()	{ return mWebSvrPortNum; }
	public boolean useAuthentication () { return false; }
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// For External Server Locator 
	protected static boolean mbUseExternalSvrLocator = false;
	public boolean hasExternalSvrLocator () { return mbUseExternalSvrLocator; }

	/**
	 * These values, 0x40 and 0x41, sit apart from the 0x20 and 0x30 groups, so constants from
	 * different groups never collide.
	 */
	public static final int SNF_USE_TOAST = 0x40;
	public static final int SNF_USE_DIALOG = SNF_USE_TOAST + 1;
	/**
	 * Unlike most settings here, this is a per-instance field and defaults to showing a toast.
	 */
	int m_nServerNotFoundBehavior = SNF_USE_TOAST;
	public int getServerNotFoundBehavior () { return m_nServerNotFoundBehavior; }
	/////////////////////////////////////////////////////////////////////////////

	

	/////////////////////////////////////////////////////////////////////////////
	// For Display on external display
	public static final int EXTDISP_DEFAULT = 0x30;
	/**
	 * EXTDISP_DO_NOTHING equals EXTDISP_DEFAULT (0x30), while the default policy is
	 * EXTDISP_STOP_IF_DETECTED (0x31).
	 */
	public static final int EXTDISP_DO_NOTHING = EXTDISP_DEFAULT;
	public static final int EXTDISP_STOP_IF_DETECTED = EXTDISP_DEFAULT + 1;

	protected static int mnExtDisplayPolicy = EXTDISP_STOP_IF_DETECTED;
	public int getExternalDisplayPolicy () { return mnExtDisplayPolicy; } 
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// Forward Jump Time Gap 
	int m_nForwardJumpTimeGap = 0;
	/**
	 * Returns the package-private field, which is 0 unless code in this package changes it.
	 */
	public int getForwardJumpTimeGap () { return m_nForwardJumpTimeGap; }
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// Backward Jump Time Gap 
	int m_nBackwardJumpTimeGap = 0;
	/**
	 * Returns the package-private field, which is 0 unless code in this package changes it.
	 */
	public int getBackwardJumpTimeGap () { return m_nBackwardJumpTimeGap; }
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// Virtual Remote Controller 
	boolean m_bIsVirtualRemoteControlEnabled = false;
	public boolean isVirtualRemoteControlEnabled () { return m_bIsVirtualRemoteControlEnabled; }

	// I-O DATA QR connection 
	boolean m_bIsIoDataQrConnectEnabled = false;
	public boolean isIoDataQrConnectEnabled() { return m_bIsIoDataQrConnectEnabled; }
	/////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////
	// Google CardBoard Support
	boolean m_bIsCardboardDisplayEnabled = false;
	public boolean isCardboardDisplayEnabled () { return m_bIsCardboardDisplayEnabled; }
	/////////////////////////////////////////////////////////////////////////////


	/////////////////////////////////////////////////////////////////////////////
	// Direct Play
	public static boolean m_bIsDirectPlay = false;
	public boolean checkServerVersion() { return true; }
	/////////////////////////////////////////////////////////////////////////////

	public boolean allowHandleBattery() { return false; }
	/**
	 * These capability flags return constants, and a subclass changes them by overriding the
	 * methods.
	 */
	public boolean allowAudioExInfo () { return true; }
	public boolean allowSubtitleExInfo () { return true; }
	public boolean allowWifiServer () { return true; }
	public boolean allowUSBDevice () { return false; }
}
