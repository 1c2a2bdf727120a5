/*
 * Stores printer settings in the shared preferences file "ConfFile" and turns them into control
 * strings that go before and after the printed text. These settings are the font choice, an
 * enlarged-text flag, a paper-cut flag, a custom control-byte string and the text encoding. One
 * lazily created instance holds the application context. Every getter reads the preferences afresh
 * and every setter commits at once, so a new value is seen by the next read. getControlCodesPrefix
 * gives custom codes priority over the font settings, while getControlCodesSuffix depends only on
 * the cut flag.
 */
package cz.caltara.print;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;

public class PosCodes {
	
	public final static int FONT_DEFAULT = 0, FONT_A = 1, FONT_B = 2, FONT_C = 3;
	
	/**
	 * Created on the first getInstance call and reused from then on, whatever context later
	 * callers pass.
	 */
	private static PosCodes instance;
	
	Context ctx;
	
	private PosCodes(Context ctx) {
		this.ctx = ctx; 
	}

	public static PosCodes getInstance(Context ctx) {
		if (instance != null) return instance;
		// The application context is kept instead of the caller's, so the singleton does not hold
		// a shorter-lived Activity.
		instance = new PosCodes(ctx.getApplicationContext());
		return instance;
	}

	public int getFontType() {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		return settings.getInt("fontType", FONT_DEFAULT);
	}
	
	public void setFontType(int type) {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("fontType", type);
		edit.commit();
	}

	public boolean isBigFont() {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		return settings.getBoolean("", false);
	}

	public void setBigFont(boolean isBigFont) {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("", isBigFont);
		edit.commit();
	}
	
	public boolean isCutPaper() {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		return settings.getBoolean("cutPaper", false);
	}

	public void setCutPaper(boolean isCutPaper) {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("cutPaper", isCutPaper);
		edit.commit();
	}

	public void setCode(String code) {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("code", code);
		edit.commit();
	}

	public String getCode() {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		return settings.getString("code", "");
	}

	public void setEncoding(String encoding) {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("encoding", encoding);
		edit.commit();
	}

	public String getEncoding() {
		SharedPreferences settings = ctx.getSharedPreferences("ConfFile", 0);
		return settings.getString("encoding", "UTF-8");
	}

	public String getControlCodesPrefix() {

		int font = getFontType();
		
		StringBuffer sb = new StringBuffer();
		
		// user-defined codes: hex bytes separated by ';'
		if (!getCode().trim().isEmpty()) {
			// Each ';'-separated piece is parsed as hex, and a piece that fails to parse becomes
			// 0, e.g. "A;ff;zz" gives the bytes 10, -1 (0xff cast to byte) and 0.
			String[] bytes = getCode().split(";");
			byte[] prefixCommand = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				try {
					prefixCommand[i] = (byte) Integer.parseInt(bytes[i], 16);
				} catch (NumberFormatException e) {
					prefixCommand[i] = 0;
				}
			}
			// Decoded with the configured charset, the same one SendService uses later to encode
			// the whole message back to bytes.
			sb.append(new String(prefixCommand, Charset.forName(getEncoding())));
			return sb.toString();
		}

		// With the default font and both flags off the prefix is empty, so no control bytes are
		// sent at all.
		if (font == FONT_DEFAULT && !isBigFont() && !isCutPaper()) return sb.toString();
		
		// Unlike the custom branch, these strings are built with the platform default charset.
		sb.append(new String(new byte[] {0x1b, 0x40}));
        // Only one of these can match, since font holds a single value, and an out-of-range value
        // adds nothing here.
        if (font == FONT_A) sb.append(new String(new byte[] {0x1b, 0x4d, 0x00}));
        if (font == FONT_B) sb.append(new String(new byte[] {0x1b, 0x4d, 0x01}));
        if (font == FONT_C) sb.append(new String(new byte[] {0x1b, 0x4d, 0x02}));

        if (isBigFont()) sb.append(new String(new byte[] {0x1d, 0x21, 0x11}));
		
		return sb.toString();
	}
	
	/**
	 * The suffix is empty unless the cut flag is set, and it does not depend on custom codes.
	 */
	public String getControlCodesSuffix() {
		String suffix = "";
		
		if (isCutPaper()) suffix = new String(new byte[] {0x1d, 0x56, 0x42, 0x00});
		
		return suffix;
	}

}
